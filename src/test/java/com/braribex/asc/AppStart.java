package com.braribex.asc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.os.Looper;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import com.braribex.asc.controller.Constants;
import com.braribex.asc.standin.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app (README): Robolectric is the host and does only the host's part (location
 * permission, network location provider, the module's Wi-Fi, starting the service); the module
 * stand-in answers on this machine. Prints what the screens show and saves each as a PNG in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ModuleStandIn module = new ModuleStandIn("1234");
        module.start(Constants.PORT);
        try {
            Host.reset();
            Host.phone();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.pump();
            show(activity, "first screen", "start-usage-warning.png");

            activity.findViewById(R.id.button_accept).performClick();
            Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED);
            activity.findViewById(R.id.button_settings).performClick();
            // Both views appearing marks the Settings page's queries as answered, so the
            // screenshot shows the loaded page.
            Host.waitUntil(() -> activity.findViewById(R.id.ln_option).getVisibility() == View.VISIBLE
                    && activity.findViewById(R.id.switch_option3).getVisibility() == View.VISIBLE);
            show(activity, "Settings page, connected", "start-settings.png");
        } finally {
            Host.reset();
            module.stop();
        }
    }

    private static void show(MainActivity activity, String title, String png) throws Exception {
        // One second of main-looper time lets delayed posts settle before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.pump();
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        System.out.println("== " + title + " ==");
        print(root);
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist there.
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file.getPath() + ")");
    }

    /**
     * Prints the texts that are on screen: shown, inside the visible part of the window, and not
     * under an overlay (a later child with a background).
     */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof android.widget.CompoundButton) {
                text += ((android.widget.CompoundButton) view).isChecked() ? " [on]" : " [off]";
            }
            System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int first = 0;
            // Only a FrameLayout stacks its children, so for any other group the loop never runs
            // and printing starts at child 0.
            for (int i = 0; view instanceof FrameLayout && i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // For a group child its first child is checked, so a container whose content
                // carries the background still counts as an overlay.
                View top = child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                        ? ((ViewGroup) child).getChildAt(0) : child;
                // The last such child wins: with pages at index 0 and a shown warning with a
                // background at index 1, first becomes 1 and only the warning's texts are printed;
                // index 0 never counts because of i > 0.
                if (child.isShown() && top.isShown() && top.getBackground() != null && i > 0) {
                    first = i;
                }
            }
            for (int i = first; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
