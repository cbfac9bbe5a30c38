/*
 * Lists either profiles kept in the app or profiles reported by the car in one ListView, depending
 * on a two-option selector, and talks to the rest of the app only through local broadcasts. Each
 * time it resumes, it registers a receiver and refreshes the list. An incoming car-profile status
 * broadcast sets the mode and the selected car profile id, and marks the state as initialized;
 * until that happens, refreshes do nothing. When the user flips the selector, the new mode is
 * stored through ControllerService and a selection or cancel broadcast goes out. The adapter reads
 * the same mode flag to choose its data source, and each row's edit button broadcasts an edit
 * request.
 */
package com.braribex.asc.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.CarProfiles;
import com.braribex.asc.ConnectionStatus;
import com.braribex.asc.R;
import com.braribex.asc.UserProfile;
import com.braribex.asc.UserProfiles;
import com.braribex.asc.controller.ControllerService;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.apache.commons.lang3.StringUtils;

public class PersonalFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

	public static final String FRAGMENT_TAG = "fragment_personal";
	
	/**
	 * These action strings are sent through LocalBroadcastManager, so receivers must match them
	 * exactly; EXTRA_PROFILE_ID carries an int id and EXTRA_STATUS carries the boolean car mode.
	 */
	public static final String ACTION_SELECT_PROFILE_CLICKED = "action_select_profile_clicked";
	public static final String ACTION_EDIT_PROFILE_CLICKED = "action_edit_profile_clicked";
	public static final String ACTION_CANCEL_PROFILE_EDITING = "action_cancel_profile_editing";
	public static final String EXTRA_PROFILE_ID = "extra_profile_id";
	public static final String EXTRA_STATUS = "extra_status";
	
	public static PersonalFragment newInstance() {
		return new PersonalFragment();
	}
	
	private ListView listView;
	private ListAdapter listAdapter;

	private SegmentedGroup profileSelector;
	private RadioButton optionAppProfiles=null;
	private RadioButton optionCarProfiles=null;
	
	/**
	 * Set while this code checks the radio buttons itself, so onCheckedChanged does not treat that
	 * as a user choice and send the status back to ControllerService.
	 */
	private boolean ignoreRadioButtonChange=false;
	/**
	 * Stays false until the first car-profile status broadcast arrives; reloadProfiles does
	 * nothing while it is false, and a disconnect resets it.
	 */
	private boolean carProfileStatusInitialized=false;
	private boolean carProfileStatus=false;
	/**
	 * -1 means no known selection; setSelectedCarProfile only broadcasts ids above 0.
	 */
	private int selectedCarProfileId=-1;
	
	public PersonalFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is created once here and attached to each new ListView in onViewCreated, so
		// it outlives view recreation.
		listAdapter = new ListAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = view.findViewById(R.id.list);
		listView.setAdapter(listAdapter);
		listView.setEmptyView(view.findViewById(R.id.empty_hint));
		
		profileSelector = view.findViewById(R.id.profileSelector);
		optionAppProfiles = view.findViewById(R.id.buttonAppProfiles);
		optionCarProfiles = view.findViewById(R.id.buttonDriveSelectProfiles);
		// Only the app-profile button has a listener, so onCheckedChanged reads its unchecked
		// state as car mode.
		optionAppProfiles.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!ignoreRadioButtonChange){
			// Car mode is the inverse of the app button's state: if tapping the car option
			// unchecks the app option, isChecked is false and carProfileStatus becomes true.
			carProfileStatus = !isChecked;
			
			ControllerService.setCarProfileStatus(getActivity(), carProfileStatus);
			reloadProfiles();
			setSelectedCarProfile();
			//close profile editing
			if(!carProfileStatus){
				Intent intent = new Intent(ACTION_CANCEL_PROFILE_EDITING);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());							
				lbm.sendBroadcast(intent);
			}
		}
	}
	
	private void setSelectedCarProfile() {
		// In car mode, a selection is sent only when the id is known; after a disconnect the id is
		// -1, so nothing is sent.
		if(carProfileStatus && selectedCarProfileId > 0){
			Intent intent = new Intent(ACTION_SELECT_PROFILE_CLICKED);
			intent.putExtra(EXTRA_PROFILE_ID, selectedCarProfileId);
			intent.putExtra(EXTRA_STATUS, carProfileStatus);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());							
			lbm.sendBroadcast(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_connection_successful");
		intentFilter.addAction("action_profile_saved");
		intentFilter.addAction("connection_status_changed");
		intentFilter.addAction("action_carprofile_status");
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		// The receiver is active only between onResume and onPause, so broadcasts sent while
		// paused are missed; the reload below catches up.
		lbm.registerReceiver(eventsReceiver, intentFilter);
		reloadProfiles();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.unregisterReceiver(eventsReceiver);
	}
	
	
	private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("action_carprofile_status".equals(action)){
				// A single value encodes both mode and selection: 0 means app profiles, and any
				// other value is the selected car profile id and switches car mode on. A value
				// equal to the current id is ignored.
				int newValue = intent.getIntExtra("extra_new_value", 0);
				if(selectedCarProfileId != newValue){
					if (optionAppProfiles != null && optionCarProfiles != null) {						
						optionAppProfiles.setEnabled(true);
						optionCarProfiles.setEnabled(true);							
						// Guards the programmatic checks below so that they do not write the
						// status back to ControllerService.
						ignoreRadioButtonChange=true;
						optionAppProfiles.setChecked(newValue == 0);					
						optionCarProfiles.setChecked(newValue != 0);
						ignoreRadioButtonChange=false;
					}				
					carProfileStatus = newValue != 0;
					selectedCarProfileId = newValue;
					carProfileStatusInitialized = true;
					reloadProfiles();
					setSelectedCarProfile();
				}
			} else if ("connection_status_changed".equals(action)) {

				ConnectionStatus.Status connectionStatus = ConnectionStatus.getStatus();

				// On disconnect, the selection and the initialized flag are cleared, both options
				// are disabled and the list is hidden; nothing is shown again until the next
				// status broadcast.
				if (ConnectionStatus.Status.DISCONNECTED == connectionStatus) {                    
					carProfileStatusInitialized = false;	
					selectedCarProfileId=-1;
					if (optionAppProfiles != null && optionCarProfiles != null) {
						ignoreRadioButtonChange=true;
						optionAppProfiles.setEnabled(false);
						optionCarProfiles.setEnabled(false);
						ignoreRadioButtonChange=false;				
					}
					listView.setVisibility(View.GONE);
				} else {
					// For any other status the list is refreshed, but that is still a no-op unless
					// the state has been initialized.
					reloadProfiles(); 
				}
			} else if ("action_profile_saved".equals(action)) {
				reloadProfiles();
			}
		}
	};
	
	private void reloadProfiles() {		
		if(carProfileStatusInitialized){
			// The mode decides which source must report valid data; notifyDataSetChanged makes the
			// adapter re-read its count using the same mode flag.
			if(!carProfileStatus){
				//Show user profiles
				if(UserProfiles.INSTANCE.containsValidData()){	
					listView.setVisibility(View.VISIBLE);			
					listAdapter.notifyDataSetChanged();
					Log.d("ASC", "Show user profiles ");
				}else{
					listView.setVisibility(View.GONE);
				}
			}else{
				//Show car profiles
				if(CarProfiles.getInstance().containsValidData()){
					listView.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
					Log.d("ASC", "Show car profiles ");
				}else{
					listView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		public ListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The user list skips the first stored profile: the count is reduced by one and
			// getItem adds one to the index. For example, five user profiles give four rows, and
			// row 0 shows index 1. Car profiles are listed in full from index 0.
			if(!carProfileStatus){
				return UserProfiles.INSTANCE.count()-1;
			}else{
				return CarProfiles.getInstance().count();
			}
		}

		@Override
		public Object getItem(int position) {
			if(!carProfileStatus){
				return UserProfiles.INSTANCE.getProfileByIndex(position+1);
			}else{
				return CarProfiles.getInstance().getProfileByIndex(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = inflateNewView(parent);
			} 
			
			// Items from both sources are cast to UserProfile; a null item leaves a recycled row
			// showing its old contents.
			UserProfile profile = (UserProfile) getItem(position);
			if (profile != null) {
				
				TextView labelProfileNumber = convertView.findViewById(R.id.label_profile_number);
				labelProfileNumber.setText(String.valueOf(profile.getId()));
				
				TextView labelProfileName = convertView.findViewById(R.id.label_profile_name);
				if(profile.getName()!=null && profile.getName().trim().length()>0){	
					// The name is trimmed, lowercased and its first letter capitalized, so "  MY
					// SETUP " becomes "My setup"; a blank or null name shows the placeholder
					// string.
					labelProfileName.setText(StringUtils.capitalize(profile.getName().toLowerCase().trim()));
				}else{
					labelProfileName.setText(R.string._no_name_);
				}
				// The profile id stored as a tag on the name label.
				labelProfileName.setTag(Integer.valueOf(profile.getId()));
				//bkg color depends on mode
				if(!carProfileStatus){
					labelProfileNumber.setBackgroundResource(R.drawable.border_grey_left);
				}else{
					// In car mode only the row whose id matches selectedCarProfileId gets the
					// orange border; in app mode every row is grey.
					if(profile.getId()==selectedCarProfileId){
						labelProfileNumber.setBackgroundResource(R.drawable.border_orange_left);
					}else{
						labelProfileNumber.setBackgroundResource(R.drawable.border_grey_left);
					}
				}

				TextView labelFrontValue = convertView.findViewById(R.id.label_front_tf);
				labelFrontValue.setText(String.valueOf(profile.getFrontValue()));
				
				TextView labelRearValue = convertView.findViewById(R.id.label_rear_tf);
				labelRearValue.setText(String.valueOf(profile.getRearValue()));
				
				//white font for active profile
				if(profile.getStatus()==UserProfile.PROFILE_ENABLED){
					labelProfileName.setTextColor(Color.parseColor("#ffffff"));
					labelFrontValue.setTextColor(Color.parseColor("#ffffff"));					
					labelRearValue.setTextColor(Color.parseColor("#ffffff"));
					labelProfileNumber.setTextColor(Color.parseColor("#ffffff"));
				}else{
					labelProfileName.setTextColor(Color.parseColor("#bababa"));
					labelFrontValue.setTextColor(Color.parseColor("#bababa"));					
					labelRearValue.setTextColor(Color.parseColor("#bababa"));
					labelProfileNumber.setTextColor(Color.parseColor("#bababa"));
				}
				
				View editProfileButon = convertView.findViewById(R.id.button_editprofile);
				if(editProfileButon!=null){
					// The tag carries the profile id to a single listener shared by all rows;
					// INVISIBLE hides the button for disabled profiles but keeps its space in the
					// layout.
					editProfileButon.setTag(Integer.valueOf(profile.getId()));
					editProfileButon.setOnClickListener(onEditProfileClickedListener);
					editProfileButon.setVisibility(profile.getStatus()==UserProfile.PROFILE_ENABLED?View.VISIBLE:View.INVISIBLE);
				}
			}
			
			return convertView;
		}
		
		private View inflateNewView(ViewGroup parent) {
			return this.inflater.inflate(R.layout.fragment_personal_listitem, parent, false);
		}
		
		private View.OnClickListener onEditProfileClickedListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The id is read back from the tag, and the current mode is added so the receiver
				// knows whether it refers to a user or a car profile.
				int pid = (Integer) v.getTag();
				Intent intent = new Intent(ACTION_EDIT_PROFILE_CLICKED);
				intent.putExtra(EXTRA_PROFILE_ID, pid);
				intent.putExtra(EXTRA_STATUS, carProfileStatus);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());							
				lbm.sendBroadcast(intent);
			}
		};		
	}	
}
