/*
 * A clickable text view that, once a long press is recognized, calls its listener at once and then
 * every 100 ms until the finger lifts, the gesture is cancelled or the view leaves the window.
 * onLongClick starts a Timer, onTouchEvent and onDetachedFromWindow stop it, and isLongPressed
 * records whether one is running.
 */
package com.braribex.asc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class HoldButton extends RobotoTextView implements View.OnLongClickListener {

	public interface OnLongPressedListener {
		void onLongPressedEvent();
	}

	/**
	 * Milliseconds between repeated listener calls while the button is held.
	 */
	private final long HOLD_EVENT_INTERVAL = 100;
	private boolean isLongPressed = false;
	private Timer longPressTimer = null;
	private TimerTask longPressTimerTask = null;
	private OnLongPressedListener listener;

	public HoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnLongClickListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
		}
		isLongPressed = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		// An up event, or a cancel when a parent takes the gesture, stops the repeat.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isLongPressed) {
				isLongPressed = false;
				longPressTimer.cancel();
				longPressTimer = null;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onLongClick(View v) {
		isLongPressed = true;
		// A new Timer is made per press; its task runs on the Timer's own thread, so the listener
		// is called from that thread.
		longPressTimer = new Timer();
		longPressTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLongPressedEvent();
				}
			}
		};
		// With zero initial delay, the first call happens as soon as the long press is recognized.
		longPressTimer.scheduleAtFixedRate(longPressTimerTask, 0, HOLD_EVENT_INTERVAL);

		return true; // stop other listeners on this view (onClick ie)
	}

	public void setOnLongPressedListener(OnLongPressedListener lstnr) {
		this.listener = lstnr;
	}

}
