/*
 * Keeps one TCP connection from the Android app to a module at Constants.IP_ADDRESS and
 * Constants.PORT, and turns the app's requests into commands on it. Callers use the static
 * helpers, which send local broadcasts that eventReceiver turns into commands; connect instead
 * starts the service with ACTION_CONNECT. onStartCommand then runs performConnect in the
 * background: it opens the socket, sends the PIN, loads firmware, limits, profiles, car profiles
 * and speed bypass with retries, then starts the alive timer and moves the service to the
 * foreground. Front and rear values are held as signed numbers from -128 to 127 and sent as
 * unsigned bytes from 0 to 255. Results go back to the UI as local broadcasts, and the socket and
 * value fields are shared by the main thread, AsyncTask threads and the Timer thread.
 */
package com.braribex.asc.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.CarProfiles;
import com.braribex.asc.ConnectionStatus;
import com.braribex.asc.MainActivity;
import com.braribex.asc.R;
import com.braribex.asc.UserProfile;
import com.braribex.asc.UserProfiles;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The static members are the API used by other classes. The instance fields only hold meaning
 * while a connection is open, and they are reset by performDisconnect or by
 * processCommunicationException.
 */
public class ControllerService extends Service {

  public static final String FLAG_ONSTART = "onstart";
  private static final String PREF_CONNECTED_CAR = "connected_car";
  private static final String PREF_CONNECTED_FIRMWARE = "connected_firmware";

  /**
   * Values put under EXTRA_REASON in ACTION_CONNECTING_FAILED. connect() sets the three Wi-Fi
   * reasons before the service starts. onConnectingFailed(true) sets the invalid-PIN reason. Other
   * failures send no reason at all.
   */
  public static final String REASON_INVALID_PIN = "invalid_pin";

  public static final String REASON_WIFI_DISABLED = "wifi_disabled";

  public static final String REASON_WIFI_NO_CONNECTION = "wifi_connecting";

  public static final String REASON_WRONG_WIFI = "wifi_wrong";

  /**
   * EXTRA_STATUS values, used both in requests to the service and in its status broadcasts.
   * STATUS_DISABLED is reported for show mode and options when the module's status field is
   * missing or not recognised.
   */
  public static final String STATUS_ON = "on";
  public static final String STATUS_OFF = "off";
  public static final String STATUS_DISABLED = "disabled";
  public static final String STATUS_ENABLED = "enabled";

  /**
   * Several keys carry different types depending on the action. EXTRA_NEW_VALUE holds an int for
   * speed, option index, axis value and bypass status, a String for option names, and a boolean
   * for the show-mode rejection flag. EXTRA_STATUS holds a boolean in ACTION_EDIT_PROFILE.
   */
  public static final String EXTRA_STATUS = "extra_status";
  public static final String EXTRA_COMMAND = "extra_command";
  public static final String EXTRA_PROFILE_ID = "extra_profile_id";
  public static final String EXTRA_NEW_VALUE = "extra_new_value";
  public static final String EXTRA_REASON = "extra_reason";
  /**
   * Sent under EXTRA_COMMAND in ACTION_OPTION_STATUS when the module's reply to an option write
   * does not confirm the requested state, so the UI can undo its switch.
   */
  public static final String COMMAND_ROLLBACK = "rollback";
  /**
   * Signed-byte bounds. They are the starting limits until fetchLimits replaces them, and they
   * stay a hard bound in the increase and decrease checks.
   */
  private static final Integer MAX_RIDERHEIGHT = 127;
  private static final Integer MIN_RIDERHEIGHT = -128;
  /**
   * Request actions. Each one except ACTION_CONNECT is registered in onCreate's filter.
   * ACTION_CONNECT reaches the service only through startService and onStartCommand.
   */
  private static final String ACTION_CONNECT = "action_connect";
  private static final String ACTION_DISCONNECT = "action_disconnect";
  private static final String ACTION_INCREASE = "action_increase";
  private static final String ACTION_DECREASE = "action_decrease";
  private static final String ACTION_TRANSMIT = "action_transmit";
  private static final String ACTION_EDIT_PROFILE = "action_edit_profile";
  private static final String ACTION_SAVE_PROFILE = "action_save_profile";
  private static final String ACTION_TRANSMIT_PROFILE_VALUES = "action_transmit_profile_values";
  private static final String ACTION_STOP_EDITING_PROFILE = "action_stop_editing_profile";
  private static final String ACTION_CHANGE_PASSWORD = "action_change_password";
  private static final String ACTION_QUERY_SHOWMODE = "action_query_showmode";
  private static final String ACTION_SET_SHOWMODE = "action_set_showmode";
  private static final String ACTION_QUERY_MISALIGNMENT = "action_query_misalignment";
  private static final String ACTION_SAVE_MISALIGNMENT = "action_save_misalignment";
  private static final String ACTION_SET_BYPASS = "action_set_bypass";
  private static final String ACTION_SET_SPEED_BYPASS = "action_set_speed_bypass";
  private static final String ACTION_QUERY_OPTIONS = "action_query_options";
  private static final String ACTION_SET_OPTION = "action_set_option";
  private static final String ACTION_SET_CARPROFILE = "action_set_carprofile";
  /**
   * Actions the service broadcasts for the UI; none of them is in the service's own filter.
   */
  public static final String ACTION_PROFILE_SAVED = "action_profile_saved";
  public static final String ACTION_SHOWMODE_STATUS = "action_showmode_status";
  public static final String ACTION_SHOWMODE_CHANGE_REQUEST_IGNORED =
      "action_showmode_change_request_ignored";
  public static final String ACTION_SAVE_MISALIGNMENT_STATUS = "action_save_misalignment_status";
  public static final String ACTION_BYPASS_STATUS = "action_bypass_status";
  public static final String ACTION_SPEED_BYPASS_STATUS = "action_speed_bypass_status";
  public static final String ACTION_OPTION_STATUS = "action_option_status";
  public static final String ACTION_CARPROFILE_STATUS = "action_carprofile_status";

  /**
   * Sent after each accepted increase or decrease step, and twice when editing stops. It carries
   * EXTRA_AXIS and the new int value under EXTRA_NEW_VALUE.
   */
  public static final String ACTION_AXIS_VALUE_CHANGED = "action_axis_value_changed";
  public static final String EXTRA_AXIS = "extra_axis";
  public static final String EXTRA_VALUE_H_MISALIGNMENT = "extra_value_h_misalignment";
  public static final String EXTRA_VALUE_V_MISALIGNMENT = "extra_value_v_misalignment";
  public static final String EXTRA_VALUE_H = "extra_value_h";
  public static final String EXTRA_VALUE_V = "extra_value_v";
  public static final String EXTRA_FLAG = "extra_flag";

  /**
   * Connection outcome broadcasts. Success is sent only after all initial data has loaded.
   */
  public static final String ACTION_CONNECTING_FAILED = "action_connecting_failed";
  public static final String ACTION_CONNECTING_SUCCESSFUL = "action_connection_successful";
  /**
   * Carries the PIN for both the connect request and the password change.
   */
  private static final String EXTRA_PIN = "extra_pin";
  /**
   * Milliseconds between alive commands. It is shorter than the 4500 ms socket timeout set in
   * openSocket.
   */
  private static final long ALIVE_INTERVAL = 1900;
  /**
   * Static so the UI can read it without binding. onStartCommand sets it; connectingFailed,
   * onConnectingFailed, performDisconnect and processCommunicationException clear it.
   */
  public static boolean connectionAttemptOngoing;
  /**
   * Created by scheduleAliveSignal and set to null by cancelAliveTimer, so a non-null value means
   * alive commands are being scheduled.
   */
  private Timer aliveTimer;
  /**
   * A non-null value means edit mode. In edit mode, increase, decrease and transmit work on the
   * edited values instead of the current ones.
   */
  private UserProfile editedProfile = null;
  /**
   * Starts true, so the first transmit after a connect sends a bypass-off command before the
   * values. Alive replies, setBypass and the transmit paths rewrite it.
   */
  private boolean bypassEnabled = true;
  /**
   * Stores the first field of each alive reply as a raw number.
   */
  private int bypassValue = 0;
  /**
   * Filled from the module by fetchSpeedBypassMode during connect and overwritten by
   * sendSpeedBypass before it sends.
   */
  private boolean speedBypassEnabled = true;
  private int speedBypassValue = 0;

  /**
   * Chooses the store for loading and saving (CarProfiles or UserProfiles) and the save id offset.
   * It also forces a save even when the values are unchanged.
   */
  private boolean editingCarProfile = false;

  /**
   * Working copies changed by increase and decrease. They are copied into the profile only by
   * saveProfileValues.
   */
  private int editedProfileFrontValue;
  private int editedProfileRearValue;
  // The initial value of the edited profile
  private int initialEditedProfileFrontValue;
  /**
   * saveProfileValues compares against these to skip a save with no change, and moves them up
   * after a save that sends without error.
   */
  private int initialEditedProfileRearValue;
  /**
   * Values used outside edit mode. They are seeded from profile 0 on connect and set to 0 on
   * disconnect.
   */
  private int currentFrontValue = 0;
  private int currentRearValue = 0;
  /**
   * Signed limits. fetchLimits replaces them, and the same values are handed to every profile
   * built by fetchProfiles and fetchCarProfiles.
   */
  private Integer maxFrontLimit = MAX_RIDERHEIGHT;
  private Integer minFrontLimit = MIN_RIDERHEIGHT;
  private Integer maxRearLimit = MAX_RIDERHEIGHT;
  private Integer minRearLimit = MIN_RIDERHEIGHT;
  /**
   * Opened by openSocket and set to null by closeSocket. Some tasks use the field directly; others
   * go through getSocket, which throws IOException when it is null or not connected.
   */
  private Socket socket = null;
  /**
   * Runs the system ping for one packet and blocks until the process exits. It returns the exit
   * code, which by the ping convention is 0 when a reply came back.
   */
  public static int pingHost(String host) throws IOException, InterruptedException {
    String cmd = "ping -c 1 " + host;
    Process proc = Runtime.getRuntime().exec(cmd);
    proc.waitFor();
    return proc.exitValue();
  }
  /**
   * Registered with LocalBroadcastManager in onCreate, so onReceive runs on the main thread. Every
   * branch that talks to the module hands the network work to an AsyncTask.
   */
  private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.d("ASC", "BroadCastReceiver received ACTION: " + action);
      if (ACTION_DISCONNECT.equals(action)) {
        performDisconnect();
      } else if (ACTION_INCREASE.equals(action)) {
        // Axis is an enum sent as a Serializable extra. It must be present, because the switch in
        // performIncrease and performDecrease cannot take null.
        Axis axis = (Axis) intent.getSerializableExtra(EXTRA_AXIS);
        performIncrease(axis);
      } else if (ACTION_DECREASE.equals(action)) {
        Axis axis = (Axis) intent.getSerializableExtra(EXTRA_AXIS);
        performDecrease(axis);
      } else if (ACTION_TRANSMIT.equals(action)) {
        transmit();
      } else if (ACTION_EDIT_PROFILE.equals(action)) {
        performEditProfile(intent);
      } else if (ACTION_SAVE_PROFILE.equals(action)) {
        saveProfileValues();
      } else if (ACTION_TRANSMIT_PROFILE_VALUES.equals(action)) {
        transmitProfileValues();
      } else if (ACTION_STOP_EDITING_PROFILE.equals(action)) {
        performStopEditingProfile();
      } else if (ACTION_CHANGE_PASSWORD.equals(action)) {
        performChangePassword(intent);
      } else if (ACTION_QUERY_SHOWMODE.equals(action)) {
        queryShowmode();
      } else if (ACTION_QUERY_MISALIGNMENT.equals(action)) {
        queryMisalignment();
      } else if (ACTION_QUERY_OPTIONS.equals(action)) {
        queryOptions();
      } else if (ACTION_SET_SHOWMODE.equals(action)) {
        // Front comes from EXTRA_VALUE_V and rear from EXTRA_VALUE_H, as written by the static
        // setShowmode helper. A missing value defaults to 0.
        String status = intent.getStringExtra(EXTRA_STATUS);
        int front = intent.getIntExtra(EXTRA_VALUE_V, 0);
        int rear = intent.getIntExtra(EXTRA_VALUE_H, 0);
        setShowmode(STATUS_ON.equals(status), front, rear);
      } else if (ACTION_SAVE_MISALIGNMENT.equals(action)) {
        int front = intent.getIntExtra(EXTRA_VALUE_V_MISALIGNMENT, 0);
        int rear = intent.getIntExtra(EXTRA_VALUE_H_MISALIGNMENT, 0);
        saveMisalignment(front, rear);
      } else if (ACTION_SET_BYPASS.equals(action)) {
        String status = intent.getStringExtra(EXTRA_STATUS);
        setBypass(STATUS_ON.equals(status));
      } else if (ACTION_SET_SPEED_BYPASS.equals(action)) {
        String status = intent.getStringExtra(EXTRA_STATUS);
        int speed = intent.getIntExtra(EXTRA_NEW_VALUE, 0);
        // The speed comes from EXTRA_NEW_VALUE, which the static helper always writes next to the
        // on/off status.
        sendSpeedBypass(STATUS_ON.equals(status), speed);
      } else if (ACTION_SET_OPTION.equals(action)) {
        String status = intent.getStringExtra(EXTRA_STATUS);
        int option = intent.getIntExtra(EXTRA_NEW_VALUE, 0);
        // Calling equalsIgnoreCase on the status needs it to be non-null. The static setOption and
        // setCarProfileStatus helpers always put one.
        sendOption(status.equalsIgnoreCase(STATUS_ON), option);
      } else if (ACTION_SET_CARPROFILE.equals(action)) {
        String status = intent.getStringExtra(EXTRA_STATUS);
        sendCarProfile(status.equalsIgnoreCase(STATUS_ON));
      }
    }

    // Does nothing unless ConnectionStatus reports CONNECTED. In the background it reads the
    // current show-mode status first, and only then sends the write, so a locked state never gets
    // a write.
    private void setShowmode(boolean enabled, int front, int rear) {
      if (ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            try {
              final Response response =
                  Sender.send(socket, CommandFactory.getCommandSmRead());

              // Showmode can only be changed when the current status (the reply's first field) is
              // not "2". A status of "2" or a missing reply is reported as ignored, without
              // sending a write.
              if (response == null || "2".equals(String.valueOf(response.getParameter()).split(",")[0])) {
                // Cant change Showmode in this state
                Log.d("ASC", "Ignoring showmode change request");
                Intent intent = new Intent(ACTION_SHOWMODE_CHANGE_REQUEST_IGNORED);
                LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
                return null;
              }
              // The write command takes "1" to switch on and "0" to switch off.
              String status = enabled ? "1" : "0";

              Log.d("ASC", "Changing showmode to " + status + "... (current=" + response.getParameter() + ")");

              // The heights are negated before the byte conversion, and queryShowmode negates them
              // back. For example, front 5 becomes -5 and then 251; rear -3 becomes 3 and is sent
              // as 3.
              Command command = CommandFactory.getCommandSmWrite(status, prepareValueForTransfer(-front),
                  prepareValueForTransfer(-rear));
              final Response writeResponse = Sender.send(socket, command);
              Log.d("ASC", "Show mode response " + writeResponse);
              if (!writeResponse.isOK()) {
                Log.d("ASC", String.valueOf(writeResponse.interpretError()));
                Intent intent = new Intent(ACTION_SHOWMODE_STATUS);
                intent.putExtra(EXTRA_STATUS, STATUS_OFF);
                intent.putExtra(EXTRA_VALUE_V, front);
                intent.putExtra(EXTRA_VALUE_H, rear);
                // This broadcast is sent only when the write is rejected. It reports "off", and
                // the true EXTRA_NEW_VALUE marks it as the answer to a change request. front goes
                // under EXTRA_VALUE_V and rear under EXTRA_VALUE_H, as in the incoming intent.
                intent.putExtra(EXTRA_NEW_VALUE, true);
                LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
              }
            } catch (IOException e) {
              // Any IOException, on the read or on the write, ends the connection through
              // processCommunicationException. The read command is logged in both cases.
              processCommunicationException(e, CommandFactory.getCommandSmRead());
            }
            return null;
          }
        }.execute();
      }
    }

    // Unlike show mode, the levels are converted without negation: front -2 is sent as 254 and
    // rear 3 as 3. Does nothing unless ConnectionStatus reports CONNECTED.
    private void saveMisalignment(int front, int rear) {
      if (ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            try {
              Command command = CommandFactory.getCommandLevelWrite(prepareValueForTransfer(front),
                  prepareValueForTransfer(rear));
              final Response response = Sender.send(socket, command);
              Log.d("MISALIGNMENT", "Show mode response " + response);
              if (!response.isOK()) {
                Log.d("MISALIGNMENT", String.valueOf(response.interpretError()));
                // When the module rejects the values, it rebroadcasts the values it asked for
                // under the same extras that queryMisalignment uses.
                Intent intent = new Intent(ACTION_SAVE_MISALIGNMENT_STATUS);
                intent.putExtra(EXTRA_VALUE_V_MISALIGNMENT, front);
                intent.putExtra(EXTRA_VALUE_H_MISALIGNMENT, rear);
                LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
              }

              // The toast tells whether the module took the values. Toasts have to be shown on the
              // main looper.
              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                public void run() {
                  Toast toast = Toast
                      .makeText(ControllerService.this, getString(response.isOK() ? R.string.alert_save_misalignment_success : R.string.alert_save_misalignment_fail), Toast.LENGTH_LONG);

                  TextView v = toast.getView().findViewById(android.R.id.message);
                  if (v != null) v.setGravity(Gravity.CENTER);

                  toast.show();
                }
              });
            } catch (IOException e) {
              // A communication error ends the connection first. A failure toast is still posted
              // on the main looper, since this code runs on a background thread.
              processCommunicationException(e, CommandFactory.getCommandLevelRead());

              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                public void run() {
                  Toast toast = Toast
                      .makeText(ControllerService.this, getString(R.string.alert_save_misalignment_fail), Toast.LENGTH_LONG);

                  TextView v = toast.getView().findViewById(android.R.id.message);
                  if (v != null) v.setGravity(Gravity.CENTER);

                  toast.show();
                }
              });
            }
            return null;
          }
        }.execute();
      }
    }

    // There is no connection check here. The flag changes only when the send returns without an
    // IOException; the reply itself is not checked.
    private void setBypass(final boolean enable) {
      Log.d("ASC", "setBypass() -> " + enable);
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Sender.send(socket, CommandFactory.getCommandByPass(enable));
            bypassEnabled = enable;
          } catch (IOException e) {
            processCommunicationException(e, CommandFactory.getCommandByPass(enable));
          }
          return null;
        }
      }.execute();
    }

    // The local state is updated before sending, so it holds the requested values even if the send
    // then fails and the connection is closed.
    private void sendSpeedBypass(final boolean enable, final int speed) {
      Log.d("ASC", "sendSpeedBypass() -> " + enable + ", speed=" + speed);
      speedBypassEnabled = enable;
      speedBypassValue = speed;
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Sender.send(socket, CommandFactory.getCommandWriteSpeedBypassMode(enable, speed));
          } catch (IOException e) {
            processCommunicationException(e, CommandFactory.getCommandWriteSpeedBypassMode(enable, speed));
          }
          return null;
        }
      }.execute();
    }

    // option is the module's option number, starting at 1, as queryOptions reads it. The rollback
    // broadcast gives option - 1 because the UI ids start at 0: for example, option 2 reports id
    // 1.
    private void sendOption(final boolean status, final int option) {
      Log.d("ASC", "sendOption() -> " + status + ", index=" + option);
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Response response = Sender.send(socket, CommandFactory.getCommandOptionWrite(option, status));

            if (response != null) {
              String param = response.getParameter();
              if (param != null) {
                Log.d("ASC", "Received Option Write Response " + response);
                String[] split = param.split(",");
                // The reply's second field must equal 1 for a switch-on request or 0 for a
                // switch-off request. Any other number triggers the rollback. A reply with fewer
                // fields, or with a non-number, is only logged.
                if (split.length > 1) {
                  String optionsStatus = split[1];
                  int change = status ? 1 : 0;
                  try {
                    int confirmedStatus = Integer.parseInt(optionsStatus);
                    if (confirmedStatus != change) {
                      Log.d("ASC", "Change option not allowed - rolling back");
                      Intent intent = new Intent(ACTION_OPTION_STATUS);
                      intent.putExtra(EXTRA_PROFILE_ID, option - 1);
                      intent.putExtra(EXTRA_COMMAND, COMMAND_ROLLBACK);
                      LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
                    }
                  } catch (NumberFormatException e) {
                    e.printStackTrace();
                  }
                }
              }
            }

          } catch (IOException e) {
            processCommunicationException(e, CommandFactory.getCommandOptionWrite(option, status));
          }
          return null;
        }
      }.execute();
    }


    // Sends the car-profile switch without reading the reply. The result later shows up in the
    // alive replies as ACTION_CARPROFILE_STATUS.
    private void sendCarProfile(final boolean status) {
      Log.d("ASC", "sendCarProfile() -> " + status);
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Sender.send(socket, CommandFactory.getCommandCarProfileWrite(status));
          } catch (IOException e) {
            processCommunicationException(e, CommandFactory.getCommandCarProfileWrite(status));
          }
          return null;
        }
      }.execute();
    }

    // Only a PIN of exactly four characters is sent; any other length is dropped silently. A null
    // or rejected reply is turned into an IOException that is only printed, so the connection
    // stays up and no broadcast is sent.
    private void performChangePassword(Intent intent) {
      Log.d("ASC", "performnChangePassword()");
      final String newPin = intent.getStringExtra(EXTRA_PIN);
      if (newPin != null && newPin.length() == 4) {
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            Log.d("NEW PIN", "pwch init");
            try {
              Response response = Sender.send(getSocket(), CommandFactory.getCommandChPw(newPin));
              if (response != null && response.isOK()) {
                Log.d("NEW PIN", "pwch ok");
              } else {
                Log.d("NEW PIN", "pwch error");
                throw new IOException();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
            return null;
          }
        }.execute();
      }
    }

    // Leaves edit mode and throws away unsaved changes. Because editedProfile is null by the time
    // the two broadcasts are built, they report the current values, which puts the UI back on
    // them.
    private void performStopEditingProfile() {
      editedProfile = null;
      editedProfileFrontValue = 0;
      editedProfileRearValue = 0;
      sendAxisValueChangedBroadcast(Axis.FRONT);
      sendAxisValueChangedBroadcast(Axis.REAR);
    }

    // A profile id of -1 is the default for a missing extra and is ignored. Here EXTRA_STATUS is
    // read as a boolean that marks a car profile.
    private void performEditProfile(final Intent intent) {
      int profileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
      boolean carProfile = intent.getBooleanExtra(EXTRA_STATUS, false);
      if (profileId != -1) {
        startProfileEditing(profileId, carProfile);
      }
    }

    // In edit mode the edited values go to the module; otherwise the current values do.
    private void transmit() {
      if (editingProfile()) {
        transmitProfileValues();
      } else {
        performTransmit();
      }
    }
  };


  /**
   * Returns the parameter of the PIN reply saved by persistConnectedCar, or null before the first
   * successful connect.
   */
  public static String getConnectedCar(Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getString(PREF_CONNECTED_CAR, null);
  }

  /**
   * Returns the version reply saved during the initial load, or null before it.
   */
  public static String getConnectedFirmware(Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getString(PREF_CONNECTED_FIRMWARE, null);
  }

  public static boolean wifiEnabled(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    return wifiManager.isWifiEnabled();
  }

  /**
   * Looks at the Wi-Fi network only, so a mobile data connection does not count.
   */
  public static boolean connectedWithWiFiNetwork(final Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return networkInfo.isConnected();
  }

  /**
   * getSSID returns the name wrapped in quotes, which does not matter for a substring test. Any
   * network whose name contains "ASC" is accepted.
   */
  public static boolean validWiFi(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    String ssid = wifiInfo.getSSID();
    Log.d("ASC", "Current WiFi Network (" + ssid + ")");
    return ssid.contains("ASC");
  }

  /**
   * Checks Wi-Fi on, then Wi-Fi connected, then network name, in that order. The service is
   * started only when all three pass. Each failed check broadcasts its reason. A toast is shown
   * only for the disabled and wrong-network cases, and only when showWarningToast is true.
   */
  public static void connect(Context context, String pin, boolean showWarningToast) {
    System.out.println("CONNECT PIN: <hidden>");
    if (wifiEnabled(context)) {
      if(connectedWithWiFiNetwork(context)) {
        if (validWiFi(context)) {
          Intent intent = new Intent(context, ControllerService.class);
          intent.setAction(ACTION_CONNECT);
          intent.putExtra(EXTRA_PIN, pin);
          context.startService(intent);
        } else {
          Log.d("ASC","WRONG WIFI NETWORK ");
          Intent intent = new Intent(ControllerService.ACTION_CONNECTING_FAILED);
          intent.putExtra(EXTRA_REASON, REASON_WRONG_WIFI);
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          if(showWarningToast) {
            Toast.makeText(context, context.getString(R.string.wrong_wifi), Toast.LENGTH_SHORT).show();
          }
        }
      } else {
        Log.d("ASC","WiFi is not connected yet ");
        Intent intent = new Intent(ControllerService.ACTION_CONNECTING_FAILED);
        intent.putExtra(EXTRA_REASON, REASON_WIFI_NO_CONNECTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
     } else {
      Log.d("ASC", "WIFI IS DISABLED");
      Intent intent = new Intent(ControllerService.ACTION_CONNECTING_FAILED);
      intent.putExtra(EXTRA_REASON, REASON_WIFI_DISABLED);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      if (showWarningToast) {
        Toast.makeText(context, context.getString(R.string.no_wifi), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * This and the helpers below only send local broadcasts. If the service is not running, its
   * receiver is not registered and the request is lost without any error.
   */
  public static void disconnect(Context context) {
    Intent intent = new Intent(ACTION_DISCONNECT);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void increase(Context context, Axis axis) {
    Intent intent = new Intent(ACTION_INCREASE);
    intent.putExtra(EXTRA_AXIS, axis);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void decrease(Context context, Axis axis) {
    Intent intent = new Intent(ACTION_DECREASE);
    intent.putExtra(EXTRA_AXIS, axis);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void transmit(Context context) {
    Intent intent = new Intent(ACTION_TRANSMIT);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * EXTRA_STATUS carries a boolean here, which performEditProfile reads with getBooleanExtra.
   */
  public static void editProfile(Context context, int profileId, boolean carProfile) {
    Intent intent = new Intent(ACTION_EDIT_PROFILE);
    intent.putExtra(EXTRA_PROFILE_ID, profileId);
    intent.putExtra(EXTRA_STATUS, carProfile);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void saveProfile(Context context) {
    Intent intent = new Intent(ACTION_SAVE_PROFILE);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void transmitProfileValues(Context context) {
    Intent intent = new Intent(ACTION_TRANSMIT_PROFILE_VALUES);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void endProfileEditing(Context context) {
    Intent intent = new Intent(ACTION_STOP_EDITING_PROFILE);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void changePassword(Context context, String newPin) {
    Intent intent = new Intent(ACTION_CHANGE_PASSWORD);
    intent.putExtra(EXTRA_PIN, newPin);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void queryShowmodeStatus(Context context) {
    Intent intent = new Intent(ACTION_QUERY_SHOWMODE);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void querySaveMisalignmentStatus(Context context) {
    Intent intent = new Intent(ACTION_QUERY_MISALIGNMENT);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void queryOptionsStatus(Context context) {
    Intent intent = new Intent(ACTION_QUERY_OPTIONS);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * front and rear are given with their UI sign; the receiving side negates them before sending.
   */
  public static void setShowmode(Context context, boolean enabled, int front, int rear) {
    Intent intent = new Intent(ACTION_SET_SHOWMODE);
    intent.putExtra(EXTRA_STATUS, enabled ? STATUS_ON : STATUS_OFF);
    intent.putExtra(EXTRA_VALUE_V, front);
    intent.putExtra(EXTRA_VALUE_H, rear);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void saveMisalignment(Context context, int frontValue, int rearValue) {
    Intent intent = new Intent(ACTION_SAVE_MISALIGNMENT);
    intent.putExtra(EXTRA_VALUE_V_MISALIGNMENT, frontValue);
    intent.putExtra(EXTRA_VALUE_H_MISALIGNMENT, rearValue);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void setBypass(Context context, boolean enabled) {
    Intent intent = new Intent(ACTION_SET_BYPASS);
    intent.putExtra(EXTRA_STATUS, enabled ? STATUS_ON : STATUS_OFF);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void setSpeedBypass(Context context, boolean enabled, int speed) {
    Intent intent = new Intent(ACTION_SET_SPEED_BYPASS);
    intent.putExtra(EXTRA_STATUS, enabled ? STATUS_ON : STATUS_OFF);
    intent.putExtra(EXTRA_NEW_VALUE, speed);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * option is passed to the module as is, so it must use the module's numbering, which starts at
   * 1.
   */
  public static void setOption(Context context, int option, boolean status) {
    Intent intent = new Intent(ACTION_SET_OPTION);
    intent.putExtra(EXTRA_STATUS, status ? STATUS_ON : STATUS_OFF);
    intent.putExtra(EXTRA_NEW_VALUE, option);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }


  public static void setCarProfileStatus(Context context, boolean status) {
    Intent intent = new Intent(ACTION_SET_CARPROFILE);
    intent.putExtra(EXTRA_STATUS, status ? STATUS_ON : STATUS_OFF);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Turns a signed value into its unsigned byte form: -1 gives 255, -128 gives 128, and 5 stays 5.
   * Only values from -128 to 127 give a result from 0 to 255. It is the inverse of
   * convertTransmittedValue.
   */
  public static int prepareValueForTransfer(int value) {
    if (value < 0) {
      value = 256 + value;
    }
    return value;
  }


  /**
   * Registers the request receiver locally and the screen-off receiver with the system, so
   * switching the screen off ends the connection.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    String[] actions = new String[]{
        ACTION_DISCONNECT,
        ACTION_INCREASE,
        ACTION_DECREASE,
        ACTION_TRANSMIT,
        ACTION_EDIT_PROFILE,
        ACTION_SAVE_PROFILE,
        ACTION_TRANSMIT_PROFILE_VALUES,
        ACTION_STOP_EDITING_PROFILE,
        ACTION_CHANGE_PASSWORD,
        ACTION_QUERY_SHOWMODE,
        ACTION_SET_SHOWMODE,
        ACTION_QUERY_MISALIGNMENT,
        ACTION_SAVE_MISALIGNMENT,
        ACTION_SET_BYPASS,
        ACTION_SET_SPEED_BYPASS,
        ACTION_QUERY_OPTIONS,
        ACTION_SET_OPTION,
        ACTION_SET_CARPROFILE};
    IntentFilter eventFilter = new IntentFilter();
    for (int i = 0; i < actions.length; i++) {
      eventFilter.addAction(actions[i]);
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, eventFilter);
    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    Log.d("ASC","ControllerService.onCreate Process=" + android.os.Process.myTid());
  }

  private boolean editingProfile() {
    return editedProfile != null;
  }

  /**
   * Only an ACTION_CONNECT intent starts a connection. Any other intent, including the null intent
   * that START_STICKY delivers when the system restarts the service, stops it with
   * START_NOT_STICKY.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
        Log.d("ASC", "onStartCommand()");
        connectionAttemptOngoing = true;
        // use this to start and trigger a service
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

          @Override
          protected Boolean doInBackground(Void... voids) {
            // Blocking socket work must stay off the main thread; only onPostExecute goes back to
            // it.
            return performConnect(intent);
          }

          @Override
          protected void onPostExecute(Boolean success) {
            // On failure the service has already been stopped through connectingFailed or
            // performDisconnect. stopSelf covers the remaining paths.
            if (success) {
              startForeground();
            } else {
              stopSelf();
            }
          }

          // Builds an ongoing notification that opens MainActivity when tapped. On Android O and
          // later a channel must exist first, and its id must match the one given to the builder.
          private void startForeground() {
            Context context = ControllerService.this;
            Resources res = context.getResources();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(ControllerService.this, MainActivity.class), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ControllerService.this, "My Background Service")
                .setContentText(res.getText(R.string.module_connected));
            builder.setContentTitle(res.getText(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher);
            Notification notification = builder.setContentIntent(pendingIntent). setOngoing(true).build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
              NotificationChannel channel = new NotificationChannel("My Background Service", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
              notificationManager.createNotificationChannel(channel);
            }

            // The notification id must be non-zero for startForeground.
            ControllerService.this.startForeground(1, notification);
          }
        };
        task.execute();
    } else {
       stopSelf();
       return START_NOT_STICKY;
    }
    // START_STICKY asks the system to recreate the service after it is killed. The recreated
    // service gets a null intent and stops itself again.
    return START_STICKY;
  }

  /**
   * Opens the socket and sends the PIN. An OK reply goes on to onConnectionEtablished, error code
   * "4" is reported as an invalid PIN, and any other reply or IOException is a general failure. It
   * returns true only when the initial data has loaded.
   */
  private boolean performConnect(Intent intent) {
    Log.d("ASC","Connecting");
    boolean success = false;
    try {
      openSocket();
      String pin = intent.getStringExtra(EXTRA_PIN);
      Command command = CommandFactory.getCommandPw(pin);
      Response response = Sender.send(getSocket(), command);

      Log.d("ASC","Connect command returned " + response.getParameter());

      if (response != null && response.isOK()) {
        success = onConnectionEtablished(pin, response);
      } else {
        if (response == null || !response.getErrorCode().equals("4")) {
          connectingFailed(false);
        } else {
          // Error code 4 -> invalid pin
          connectingFailed(true);
        }
      }
    } catch (IOException e) {
      Log.d("ASC","Error while connecting");
      e.printStackTrace();
      connectingFailed(false);
    }
    return success;
  }

  /**
   * Sends the disconnect command without needing it to succeed, closes the socket in finally, and
   * stops the service. It uses the thread pool because the default serial executor would make this
   * task wait until the running connect task ends. The failure broadcast is sent from
   * onPostExecute.
   */
  private void connectingFailed(boolean invalidPin) {
    Log.d("ASC", "Disconnecting before reconnect");
    connectionAttemptOngoing = false;
     new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
          try {
            Command command = CommandFactory.getCommandDisc();
            Sender.send(getSocket(), command);
          } catch (IOException ignored) {

          } finally {
            closeSocket();
          }
        Intent intent = new Intent(ControllerService.this, ControllerService.class);
        stopService(intent);
          return null;
      }
      @Override
      protected void onPostExecute(Void param) {
        onConnectingFailed(invalidPin);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Each step runs only while its flag is false, and the flags are passed on by recursion, so a
   * later pass repeats only the failed steps. With maxRetries 2 there are at most three passes.
   * For example, if limits fail in pass 1 and succeed in pass 2, pass 2 sends only the limit
   * command. Only IOException is caught.
   */
  private boolean loadInitialDataWithRetry(int maxRetries, boolean firmwareLoaded, boolean limitsLoaded, boolean profilesLoaded, boolean carProfilesLoaded, boolean speedByPass) {
    Log.d("ASC", "Loading initial data. Retry count =  " + maxRetries);
    if (!firmwareLoaded) {
      try {
        Response response = Sender.send(getSocket(), CommandFactory.getCommandVersion());
        persistFirmwareVersion(response.getParameter());
        firmwareLoaded = true;
        Log.d("ASC", "Loaded: LOCAL_FW_LOADED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!limitsLoaded) {
      try {
        // Limits load before both profile kinds because the profiles are built with the limit
        // fields.
        fetchLimits();
        limitsLoaded = true;
        Log.d("ASC", "Loaded: LOCAL_LIMITS_LOADED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!profilesLoaded) {
      try {
        fetchProfiles();
        profilesLoaded = true;
        Log.d("ASC", "Loaded: LOCAL_PROFILES_LOADED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!carProfilesLoaded) {
      try {
        fetchCarProfiles();
        carProfilesLoaded = true;
        Log.d("ASC", "Loaded: LOCAL_CARPROFILES_LOADED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!speedByPass) {
      try {
        fetchSpeedBypassMode();
        speedByPass = true;
        Log.d("ASC", "Loaded: LOCAL_SPEEDBYPASS_LOADED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // All five flags must be true; a single step still failing after the last pass fails the whole
    // load.
    if (firmwareLoaded && limitsLoaded && profilesLoaded && carProfilesLoaded && speedByPass) {
      Log.d("ASC", "Loaded: SUCCESS!");
      return true;
    } else if (maxRetries > 0) {
      return loadInitialDataWithRetry(--maxRetries, firmwareLoaded, limitsLoaded, profilesLoaded, carProfilesLoaded, speedByPass);
    } else {
      Log.d("ASC", "Loaded: TOTAL FAILURE");
      return false;
    }
  }

  /**
   * Saves the PIN and the PIN reply parameter, then loads the initial data. On success it seeds
   * the current values from profile 0, tells ConnectionStatus, broadcasts success and starts the
   * alive timer. On failure it disconnects and sends a failure broadcast with no reason.
   */
  private boolean onConnectionEtablished(String pin, Response response) {
    System.out.println("XXXXXXXXX: <hidden>");
    persistPinCode(this, pin);
    String car = response.getParameter();
    persistConnectedCar(car);
    boolean success = loadInitialDataWithRetry(2, false, false, false, false, false);
    if (success) {
      // Start from the values of profile 0
      UserProfile userProfile = UserProfiles.INSTANCE.getProfileById(0);
      currentFrontValue = userProfile.getFrontValue();
      currentRearValue = userProfile.getRearValue();
      ConnectionStatus.onConnected(this, currentFrontValue, currentRearValue);
      Intent intent = new Intent(ACTION_CONNECTING_SUCCESSFUL);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      Log.d("ASC", "Connection etablished");
      scheduleAliveSignal();
    } else {
      performDisconnect();
      onConnectingFailed(false);
    }
    return success;
  }

  /**
   * Expects a reply like "OK20,236,30,226" in the order front max, front min, rear max, rear min.
   * That example converts to 20, -20, 30, -30. A reply that does not match leaves the old limits
   * in place; an IOException is passed up so the loader retries.
   */
  private void fetchLimits() throws IOException {
    // Send Limit command, parse result and update limits
    Log.d("ASC", "Fetching limits...");
    Response maxResponse = Sender.send(getSocket(), CommandFactory.getCommandMax());
    Pattern pattern = Pattern.compile("OK([0-9]+),([0-9]+),([0-9]+),([0-9]+)");
    Log.d("ASC", "MaxResponse:");
    Log.d("ASC", maxResponse.toString().trim());
    Matcher matcher = pattern.matcher(maxResponse.toString().trim());
    if (matcher.matches()) {
      String frontMax = matcher.group(1);
      String frontMin = matcher.group(2);
      String rearMax = matcher.group(3);
      String rearMin = matcher.group(4);
      Log.d("ASC", "Raw limits: " + frontMax + " " + frontMin + "; " + rearMax + " " + rearMin);
      maxFrontLimit = convertTransmittedValue(frontMax);
      minFrontLimit = convertTransmittedValue(frontMin);
      maxRearLimit = convertTransmittedValue(rearMax);
      minRearLimit = convertTransmittedValue(rearMin);
      Log.d("ASC", "Converted limits: " + maxFrontLimit + " " + minFrontLimit + "; " + maxRearLimit + " " + minRearLimit);
    }
  }

  private void fetchSpeedBypassMode() throws IOException {
    Log.d("ASC", "Fetching SpeedByPass Mode ...");
    int status = 0;
    int speed = 0;
    try {
      Response response = Sender.send(getSocket(), CommandFactory.getCommandReadSpeedBypassMode());
      if (response!= null) {
        String param = response.getParameter();
        if (param != null) {
          Log.d("ASC", "SpeedBypassMode Response Param:" + param);
          String[] split = param.split(",");
          // The reply fields are speed first, then status. A missing or bad field leaves it at 0.
          // A failed read is passed on, so the load is tried again and nothing is broadcast.
          if (split.length > 0) {
            try {
              speed = Integer.parseInt(split[0]);
            } catch (NumberFormatException ignored) {
            }
          }
          if (split.length > 1) {
            try {
              status = Integer.parseInt(split[1]);
            } catch (NumberFormatException ignored) {
            }
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    // Any status above 0 means enabled. For example, the reply "80,1" gives enabled with speed 80,
    // and "80" alone gives disabled with speed 80.
    speedBypassEnabled = status > 0;
    speedBypassValue = speed;
    Log.d("ASC", "Sending SpeedByPass Status Broadcast");
    Intent intent = new Intent(ACTION_SPEED_BYPASS_STATUS);
    intent.putExtra(EXTRA_STATUS, speedBypassEnabled ? STATUS_ON : STATUS_OFF);
    intent.putExtra(EXTRA_NEW_VALUE, speedBypassValue);
    LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
  }

  /**
   * The reply fields are status, front and rear. front and rear are negated after conversion to
   * undo the negation done on write. For example, "1,251,3" gives on, front 5 and rear -3.
   */
  private void queryShowmode() {

    new AsyncTask<Void, Void, Object>() {
      int front, rear;
      @Override
      protected Object doInBackground(Void... params) {
        String showMode = null;
        try {
          Command command = CommandFactory.getCommandSmRead();
          final Response response = Sender.send(socket, command);
          if (response != null) {
            String param = response.getParameter();
            String[] split = param.split(",");
            if (split.length > 1) {
              try {
                // convertTransmittedValue returns null for a field that is not a number, and
                // unboxing that null into the int field throws NullPointerException, which is
                // caught and turned into 0.
                front = -convertTransmittedValue(split[1]);
              } catch (NullPointerException ignored) {
                front = 0;
              }
            }
            if (split.length > 2) {
              try {
                rear = -convertTransmittedValue(split[2]);
              } catch (NullPointerException ignored) {
                rear = 0;
              }
            }
            Log.d("ASC", "ShowMode param " + param);
            Log.d("ASC", "ShowMode param " + front + " " + rear);
            if (split.length > 0) {
              showMode = split[0];
            }
          }

        } catch (IOException e) {
          e.printStackTrace();
          // Return the exception itself, treated as "off" afterwards
          return e;
        }


        return showMode;
      }

      // A null result (no reply) or a returned exception falls back to "0", so it is reported as
      // off. An unrecognised status string is reported as disabled. front and rear stay 0 unless
      // they were parsed.
      @Override
      protected void onPostExecute(Object obj) {
        String showMode = "0";
        if (obj instanceof String) {
          showMode = (String) obj;
        }
        Intent intent = new Intent(ACTION_SHOWMODE_STATUS);
        intent.putExtra(EXTRA_STATUS, showModeStatusFromString(showMode));
        intent.putExtra(EXTRA_VALUE_H, rear);
        intent.putExtra(EXTRA_VALUE_V, front);
        LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
      }
    }.execute();
  }

  /**
   * The reply fields are front and rear, with no negation. For example, "254,3" gives -2 and 3.
   * The status broadcast is always sent, with 0 for any field that is missing or could not be
   * read.
   */
  private void queryMisalignment() {

    new AsyncTask<Void, Void, Object>() {
      int front, rear;
      @Override
      protected Object doInBackground(Void... params) {
        String result = null;
        try {
          Command command = CommandFactory.getCommandLevelRead();
          final Response response = Sender.send(socket, command);
          if (response != null &&  response.getParameter() != null) {


            String param = response.getParameter();
            String[] split = param.split(",");
            if (split.length > 0) {
              try {
                front = convertTransmittedValue(split[0]);
              } catch (NullPointerException ignored) {
                front = 0;
              }
            }
            if (split.length > 1) {
              try {
                rear = convertTransmittedValue(split[1]);
              } catch (NullPointerException ignored) {
                rear = 0;
              }
            }
            Log.d("MISALIGNMENT", "Misalignment param " + param);
            Log.d("MISALIGNMENT", "Misalignment param " + front + " " + rear);
            if (split.length > 0) {
              result = split[0];
            }
          }

        } catch (IOException e) {
          e.printStackTrace();
          // Overwrite value to be returned
          result = String.valueOf(e);
        }


        return result;
      }

      @Override
      protected void onPostExecute(Object obj) {
        Intent intent = new Intent(ACTION_SAVE_MISALIGNMENT_STATUS);
        intent.putExtra(EXTRA_VALUE_H_MISALIGNMENT, rear);
        intent.putExtra(EXTRA_VALUE_V_MISALIGNMENT, front);
        LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
      }
    }.execute();
  }

  /**
   * "1" and "2" both count as on, and "0" as off. Anything else, null included, is disabled.
   * setShowmode separately treats "2" as a state in which the mode cannot be changed.
   */
  String showModeStatusFromString(String showModeStatus) {
    String status = STATUS_DISABLED;
    if ("1".equals(showModeStatus) || "2".equals(showModeStatus)) {
      status = STATUS_ON;
      Log.d("ASC", "Queried showmode, is on");
    } else if ("0".equals(showModeStatus)) {
      status = STATUS_OFF;
      Log.d("ASC", "Queried showmode, is off");
    } else {
      Log.d("ASC", "Queried showmode, is disabled");
    }
    return status;
  }

  /**
   * Reads options 1 to 3 and broadcasts each one with ids 0 to 2. The status starts at 2 for each
   * option, so a reply with no status field reports disabled, and a status that is not a number
   * reports off. An IOException stops the loop, so later options are not broadcast, and the
   * connection is left open.
   */
  private void queryOptions() {
    new AsyncTask<Void, Void, Object>() {

      @Override
      protected Object doInBackground(Void... params) {
        String name = "";
        int status;
        for (int i = 0; i < 3; i++) {
          try {
            final Response response = Sender.send(getSocket(), CommandFactory.getCommandOptionRead(i + 1));
            status = 2;
            name = "";
            if (response!=null) {
              String param = response.getParameter();
              if (param != null) {
                Log.d("ASC", "Received Option Parameters " + param);
                String[] split = param.split(",");
                if (split.length > 0) {
                  name = split[0];
                }
                if (split.length > 1) {
                  String optionsStatus = split[1];
                  try {
                    status = Integer.parseInt(optionsStatus);
                  } catch (NumberFormatException ignored) {
                    status = 0;
                  }
                  Log.d("ASC", "OptionStatus " + status);
                }
              }
            }

            Log.d("ASC", "Received Option " + i);

            Intent intent = new Intent(ACTION_OPTION_STATUS);
            intent.putExtra(EXTRA_STATUS, status == 0 ? STATUS_OFF : (status == 1 ? STATUS_ON : STATUS_DISABLED));
            intent.putExtra(EXTRA_NEW_VALUE, name);
            intent.putExtra(EXTRA_PROFILE_ID, i);
            LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
          } catch (IOException e) {
            e.printStackTrace();
            break;
          }
        }
        return null;
      }

    }.execute();
  }

  /**
   * Car profile ids start at 1, so the store index is id - 1; user profile ids are used directly.
   * If the lookup finds nothing, edit mode is not entered, but editingCarProfile keeps the new
   * flag.
   */
  private void startProfileEditing(int profileId, boolean carProfile) {
    Log.d("ASC", "Started editing profile " + profileId + "(" + (carProfile?"CAR":"USER") + ")");
    this.editingCarProfile = carProfile;
    if (editingCarProfile) {
      editedProfile = CarProfiles.getInstance().getProfileById(profileId-1);
    } else {
      editedProfile = UserProfiles.INSTANCE.getProfileById(profileId);
    }
    Log.e("ASC", "startProfileEditing" + (editedProfile != null ? editedProfile.getName() : null));
    if (editedProfile != null) {
      editedProfileFrontValue = editedProfile.getFrontValue();
      editedProfileRearValue = editedProfile.getRearValue();
      initialEditedProfileFrontValue = editedProfileFrontValue;
      initialEditedProfileRearValue = editedProfileRearValue;
    }
  }

  /**
   * Outside edit mode it does nothing. Null current values are passed because edited values are
   * not the live ones.
   */
  private void transmitProfileValues() {
    if (!editingProfile()) {
      return;
    }
    Log.d("ASC", "Transmitting edited profile values");
    final int rawFront = prepareValueForTransfer(editedProfileFrontValue);
    final int rawRear = prepareValueForTransfer(editedProfileRearValue);
    // The set command is started only from onPostExecute, after the bypass-off send has finished,
    // so the module gets bypass off first. The flag and the UI broadcast change at once. A failed
    // bypass send is only printed, and the values are still sent.
    if (bypassEnabled) {
      // Switch bypass off before transmitting the values
      bypassEnabled = false;
      Intent intentStatus =
              new Intent(ACTION_BYPASS_STATUS);
      intentStatus.putExtra(EXTRA_STATUS, STATUS_OFF);
      LocalBroadcastManager.getInstance(this)
              .sendBroadcast(intentStatus);

      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Sender.send(socket, CommandFactory.getCommandByPass(false));
          } catch (IOException e) {
            e.printStackTrace();
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void param) {
          transmitRawValues(rawFront, rawRear, null, null);
        }
      }.execute();

    }  else {
      transmitRawValues(rawFront, rawRear, null, null);
    }
  }
  
  /**
   * A car profile is always saved; a user profile is saved only when a value differs from its
   * starting value. The module id is the user id, or the car id plus 3: user 1 is sent as "1" and
   * car profile 2 as "5".
   */
  private void saveProfileValues() {
    Log.d("ASC", "Saving edited profile...");
    if (!editingProfile()) {
        Log.d("ASC", "...no. Not in editing mode");
      return;
    }
    if (editingCarProfile || editedProfileFrontValue != initialEditedProfileFrontValue || editedProfileRearValue != initialEditedProfileRearValue) {
      // The setters run on the main thread before the send, so the profile object holds the new
      // values whether or not the send succeeds.
      editedProfile.setFrontValue(editedProfileFrontValue);
      editedProfile.setRearValue(editedProfileRearValue);
      // Ending the editing on the main thread clears editedProfile, so the task keeps its own.
      final UserProfile profile = editedProfile;
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          Command command = CommandFactory.getCommandSave(String.valueOf(profile.getId() + (editingCarProfile?3:0)), profile.getFrontValue(), profile.getRearValue());
          try {
            Sender.send(socket, command);
            Log.d("ASC", "at+save SENT");
            // The store is updated only after the send returns without IOException; the reply is
            // not checked. A car profile is stored at index id - 1, matching fetchCarProfiles.
            if (!editingCarProfile) {
              UserProfiles.INSTANCE.setProfileAtId(profile.getId(), profile);
            } else {
              CarProfiles.getInstance().setProfileAtId(profile.getId()-1, profile);
            }
            Log.d("ASC", "ACTION_PROFILE_SAVED");
            initialEditedProfileFrontValue = editedProfileFrontValue;
            initialEditedProfileRearValue = editedProfileRearValue;
            Intent intent = new Intent(ACTION_PROFILE_SAVED);
            LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
          } catch (IOException e) {
            e.printStackTrace();
            Log.d("ASC", "Transmitting profile values failed");
          }
          return null;
        }
      }.execute();
    } else {
      Log.d("ASC", "Skipping profile values transfer, no actual value changes detected");
    }
  }
  
  /**
   * Clears the user store, then reads profiles 0 to 3. Each reply must look like
   * "OK<front>,<rear>". A slot whose reply is not OK, or does not match, stays empty. Names come
   * from local storage, not the module. An IOException leaves the store partly filled; the next
   * pass clears it again.
   */
  private void fetchProfiles() throws IOException {
      Pattern pattern = Pattern.compile("OK([0-9]+),([0-9]+)");
      UserProfiles.INSTANCE.clear();
      for (int i = 0; i < 4; i++) {
        Command command = CommandFactory.getCommandShow(String.valueOf(i));
        Response response = Sender.send(getSocket(), command);
        if (response.isOK()) {
          Matcher matcher = pattern.matcher(response.toString().trim());
          if (matcher.matches()) {
            String frontValue = matcher.group(1);
            String rearValue = matcher.group(2);
            Log.d("ASC", "Loaded raw profile " + i + ": " + frontValue + "; " + rearValue);
            int front = convertTransmittedValue(frontValue);
            int rear = convertTransmittedValue(rearValue);
            String name = UserProfiles.INSTANCE.getLocalNameForProfile(ControllerService.this, i);
            UserProfile profile = new UserProfile(i, front, rear, maxFrontLimit, minFrontLimit, maxRearLimit, minRearLimit);
            profile.setName(name);
            UserProfiles.INSTANCE.setProfileAtId(i, profile);
          }
        } else {
          Log.d("ASC", String.valueOf(response.interpretError()));
        }
      }
      // The store is marked valid even when some slots are empty.
      UserProfiles.INSTANCE.markValid();
    System.out.println();
  }

  /**
   * Reads car profiles 1 to 5 from the reply parameter, split into name, status, front and rear.
   * Profile id i+1 is stored at index i. Replies without exactly four fields are skipped, a status
   * that is not a number counts as enabled, and hidden profiles are not stored.
   */
  private void fetchCarProfiles() throws IOException {
    Pattern pattern = Pattern.compile("OK([A-Z]+),([0-9]+),([0-9]+),([0-9]+)/i");
    String name;
    int status;
    int frontValue;
    int rearValue;
    CarProfiles.getInstance().clear();
    for (int i = 0; i < 5; i++) {
      Command command = CommandFactory.getCommandCarProfileStatus(i + 1);
      Response response = Sender.send(getSocket(), command);
      Log.d("ASC", "Response " + response);
      if (response.isOK()) {
        String param = response.getParameter();
        String[] split = param.split(",");
        if (split.length == 4) {

          try {
            status = Integer.parseInt(split[1]);
          } catch (NumberFormatException ignored) {
            status = UserProfile.PROFILE_ENABLED;
          }

          String frontValueString = split[2];
          String rearValueString = split[3];
          Log.d("ASC", "Loaded car profile " + (i + 1) + ": " + frontValueString + "; "
              + rearValueString+ " status:"+status);
          frontValue = convertTransmittedValue(frontValueString);
          rearValue = convertTransmittedValue(rearValueString);
          name = split[0];
          UserProfile profile = new UserProfile(i+1, frontValue, rearValue, maxFrontLimit, minFrontLimit, maxRearLimit, minRearLimit);
          profile.setName(name);
          profile.setStatus(status);
          if (status != UserProfile.PROFILE_HIDDEN) {
            CarProfiles.getInstance().setProfileAtId(i, profile);
          }

        } else {
          Log.d("ASC", "Wrong Profile response " + response.getParameter());
        }
      } else {
        Log.d("ASC", String.valueOf(response.interpretError()));
      }
    }
    CarProfiles.getInstance().markValid();
    System.out.println();
  }

  /**
   * For values above 127 it subtracts 256: "200" gives -56, "128" gives -128, and "127" stays 127.
   * A null or non-numeric string gives null, and callers that unbox the result into an int then
   * throw NullPointerException.
   */
  private Integer convertTransmittedValue(String transmittedValue) {
    try {
      Integer result = Integer.valueOf(transmittedValue);
      if (result > 127) {
        result -= 256;
      }
      return result;

    } catch (NumberFormatException | NullPointerException e) {
      return null;
    }
  }

  /**
   * Runs from both main and background threads. Only an invalid PIN adds a reason extra.
   */
  private void onConnectingFailed(boolean invalidPin) {
    Intent intent = new Intent(ACTION_CONNECTING_FAILED);
    if (invalidPin) {
      intent.putExtra(EXTRA_REASON, REASON_INVALID_PIN);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    Log.d("ASC", "Connection attempt failed");
    connectionAttemptOngoing = false;
  }

  /**
   * Returns null because the service is only started and never bound.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    Log.d("ASC","ControllerService.onDestroy (Process = " + android.os.Process.myTid() + ")");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    unregisterReceiver(screenOffReceiver);
  }

  /**
   * Cancelling first keeps only one timer alive. The first alive command runs immediately, then
   * every ALIVE_INTERVAL ms at a fixed rate.
   */
  private void scheduleAliveSignal() {
    cancelAliveTimer();
    aliveTimer = new Timer();
    aliveTimer.scheduleAtFixedRate(new AliveTimerTask(), new Date(), ALIVE_INTERVAL);
  }

  /**
   * Clears both stores and both current values and stops the alive timer before sending the
   * disconnect command. The socket close and ConnectionStatus.onDisconnected are in finally, so
   * they run even when there is no socket. It uses the thread pool for the same reason as
   * connectingFailed.
   */
  private void performDisconnect() {
    Log.d("ASC","Disconnecting");
    connectionAttemptOngoing = false;
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            //Wipe user profiles and car profiles, currentValue -> 0, aliveTimer close
            UserProfiles.INSTANCE.clear();
            CarProfiles.getInstance().clear();
            currentFrontValue = 0;
            currentRearValue = 0;
            cancelAliveTimer();

            Command command = CommandFactory.getCommandDisc();
            Sender.send(getSocket(), command);
          } catch (IOException ignored) {

          } finally {
            closeSocket();
            ConnectionStatus.onDisconnected(ControllerService.this);
          }
          Intent intent = new Intent(ControllerService.this, ControllerService.class);
          stopService(intent);
          return null;
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Moves the edited value in edit mode, otherwise the current value, by one step. A step past the
   * limit is ignored with no broadcast. Nothing is sent to the module until transmit.
   */
  private void performIncrease(Axis axis) {
    Log.d("ASC", "Increase " + axis);
    Log.d("ASC", "Axis limit: " + (axis == Axis.FRONT? maxFrontLimit:maxRearLimit));

    switch (axis) {
      case FRONT:
        if (editingProfile()) {
          // Edit profile mode
          if (isWithinIncreaseLimits(editedProfileFrontValue, maxFrontLimit)) {
            editedProfileFrontValue++;
            sendAxisValueChangedBroadcast(axis);
            Log.d("ASC", "Increased front profile value in editing mode");
          }
        } else {
          // Value changing mode
          if (isWithinIncreaseLimits(currentFrontValue, maxFrontLimit)) {
            currentFrontValue++;
            sendAxisValueChangedBroadcast(axis);
          }
        }
        break;
      case REAR:
        if (editingProfile()) {
          // Edit profile mode
          if (isWithinIncreaseLimits(editedProfileRearValue, maxRearLimit)) {
            editedProfileRearValue++;
            sendAxisValueChangedBroadcast(axis);
            Log.d("ASC", "Increased rear profile value in editing mode");
          }
        } else {
          // Value changing mode
          if (isWithinIncreaseLimits(currentRearValue, maxRearLimit)) {
            currentRearValue++;
            sendAxisValueChangedBroadcast(axis);
          }
        }
        break;
    }
  }

  /**
   * The value must be below both 127 and the fetched limit. With a limit of 20, a value of 19 may
   * step to 20, and a value of 20 may not step further.
   */
  private boolean isWithinIncreaseLimits(int value, int limit) {
    return value < MAX_RIDERHEIGHT && value < limit;
  }

  /**
   * Works like performIncrease, one step down, with the lower limits.
   */
  private void performDecrease(Axis axis) {
    Log.d("ASC", "Decrease " + axis);
    switch (axis) {
      case FRONT:
        if (editingProfile()) {
          // Edit profile mode
          if (isWithinDecreaseLimits(editedProfileFrontValue, minFrontLimit, editedProfileRearValue)) {
            editedProfileFrontValue--;
            sendAxisValueChangedBroadcast(axis);
            Log.d("ASC", "Decreased front profile value in editing mode");
          }
        } else {
          // Value changing mode
          if (isWithinDecreaseLimits(currentFrontValue, minFrontLimit, currentRearValue)) {
            currentFrontValue--;
            sendAxisValueChangedBroadcast(axis);
          }
        }
        break;
      case REAR:
        if (editingProfile()) {
          // Edit profile mode
          if (isWithinDecreaseLimits(editedProfileRearValue, minRearLimit, editedProfileFrontValue)) {
            editedProfileRearValue--;
            sendAxisValueChangedBroadcast(axis);
            Log.d("ASC", "Decreased rear profile value in editing mode");
          }
        } else {
          // Value changing mode
          if (isWithinDecreaseLimits(currentRearValue, minRearLimit, currentFrontValue)) {
            currentRearValue--;
            sendAxisValueChangedBroadcast(axis);
          }
        }
        break;
    }
  }

  /**
   * The value must be above both -128 and the fetched minimum. With a minimum of -20, a value of
   * -19 may step to -20, and a value of -20 may not step further.
   */
  private boolean isWithinDecreaseLimits(int value, int limit, int otherAxisValue) {
    return value > MIN_RIDERHEIGHT && value > limit;
  }

  /**
   * Works like transmitProfileValues, but sends the current values. The value fields are read
   * again in onPostExecute, so a step made while the bypass command is in flight is included.
   */
  private void performTransmit() {
    final int rawFront = prepareValueForTransfer(currentFrontValue);
    final int rawRear = prepareValueForTransfer(currentRearValue);
    if (bypassEnabled) {
      // Switch bypass off before transmitting the values
      bypassEnabled = false;
      Intent intentStatus =
              new Intent(ACTION_BYPASS_STATUS);
      intentStatus.putExtra(EXTRA_STATUS, STATUS_OFF);
      LocalBroadcastManager.getInstance(this)
              .sendBroadcast(intentStatus);

      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          try {
            Sender.send(socket, CommandFactory.getCommandByPass(false));
          } catch (IOException e) {
            e.printStackTrace();
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void param) {
          transmitRawValues(rawFront, rawRear, currentFrontValue, currentRearValue);
        }
      }.execute();

    }  else {
      transmitRawValues(rawFront, rawRear, currentFrontValue, currentRearValue);
    }
  }

  /**
   * Raw values outside 0 to 256 throw a RuntimeException on the calling thread, which is the main
   * thread here. A success toast is shown when the send returns; a failed send is only printed and
   * leaves the connection open.
   */
  private void transmitRawValues(final int rawFront, final int rawRear, final Integer currentFrontValue, final Integer currentRearValue) {
    if(rawFront < 0 || rawFront > 256) {
      throw new RuntimeException("Can't transmit, front value out of allowed range");
    }
    if(rawRear < 0 || rawRear > 256) {
      throw new RuntimeException("Can't transmit, rear value out of allowed range");
    }
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        final Command command = CommandFactory.getCommandSet(rawFront, rawRear);
        try {
            Sender.send(socket, command);

          Log.d("ASC", "Transmit successful");
          return getString(R.string.transmit_successful);
        } catch (IOException e) {
          e.printStackTrace();
          
        }
        return null;
      }
      @Override
      protected void onPostExecute(String param) {
        if (param != null) {
          Toast.makeText(ControllerService.this, param, Toast.LENGTH_LONG).show();
        }
      }
    }.execute();
  }

  /**
   * Whether the edited value or the current value is reported depends on edit mode at the moment
   * of the call.
   */
  private void sendAxisValueChangedBroadcast(Axis axis) {
    Intent intentStatus = new Intent(ACTION_AXIS_VALUE_CHANGED);
    intentStatus.putExtra(EXTRA_AXIS, axis);
    if (axis == Axis.FRONT) {
      if(editingProfile()) {
        intentStatus.putExtra(EXTRA_NEW_VALUE, editedProfileFrontValue);
      } else {
        intentStatus.putExtra(EXTRA_NEW_VALUE, currentFrontValue);
      }
    } else if(axis == Axis.REAR) {
      if(editingProfile()) {
        intentStatus.putExtra(EXTRA_NEW_VALUE, editedProfileRearValue);
      } else {
        intentStatus.putExtra(EXTRA_NEW_VALUE, currentRearValue);
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentStatus);
  }

  /**
   * commit writes the preference synchronously before returning.
   */
  public static void persistPinCode(Context context, String pin) {
    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    prefsEditor.putString("pin",pin).commit();
  }

  private void persistConnectedCar(String car) {
    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    prefsEditor.putString(PREF_CONNECTED_CAR,car).commit();
  }

  private void persistFirmwareVersion(String firmwareVersion) {
    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    prefsEditor.putString(PREF_CONNECTED_FIRMWARE,firmwareVersion).commit();
  }

  private Socket getSocket() throws IOException {
    if(socket == null || !socket.isConnected()) {
      throw new IOException("Trying to use socket in disconnected state");
    }
    return socket;
  }

  /**
   * Sets a 4500 ms limit on the connection attempt and on every read, so a slow reply fails with
   * an IOException.
   */
  private void openSocket() throws IOException {
    Log.d("ASC", "Socket created");
    socket = new Socket();
    socket.connect(new InetSocketAddress(Constants.IP_ADDRESS, Constants.PORT), 4500);
    socket.setSoTimeout(4500);
  }

  /**
   * Shuts down both directions and then closes the socket. If that fails, it tries a plain close.
   * The field is always set to null. It then stops the service, so every path that closes the
   * socket also ends the service.
   */
  private void closeSocket() {
    try {
      if(socket != null) {
        socket.shutdownInput();
        socket.shutdownOutput();
        socket.close();
      }

    } catch (IOException e) {
      e.printStackTrace();
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    } finally {
      socket = null;
    }
    Intent intent = new Intent(this, ControllerService.class);
    stopService(intent);
    Log.d("ASC", "Socket closed");
  }

  private void cancelAliveTimer() {
    if(aliveTimer != null) {
      Log.d("ASC","Cancelling alive timer");
      aliveTimer.cancel();
      aliveTimer = null;
    }
  }

  /**
   * Treats the connection as lost: clears user profiles, tells ConnectionStatus, stops the alive
   * timer and closes the socket, which also stops the service. Car profiles are left as they were.
   */
  private void processCommunicationException(Exception e, Command command) {
    // Communication errors lead to the disconnected state
    e.printStackTrace();
    Log.d("ASC","Error while sending command " + command.toString());
    Log.d("ASC","Exception occured (" + e.getMessage() + ") - " + e.getClass().toString());
    UserProfiles.INSTANCE.clear();
    ConnectionStatus.onConnectionLost(this);
    connectionAttemptOngoing = false;
    cancelAliveTimer();
    closeSocket();
  }

  /**
   * Registered with the system in onCreate. Every screen-off event disconnects, whatever state the
   * connection is in.
   */
  private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      Log.d("ASC", "SCREEN_OFF received");
      performDisconnect();
    }
  };

  public enum Axis {
    FRONT,
    REAR
  }

  /**
   * Each timer tick starts an AsyncTask that sends one alive command. The reply fields are bypass
   * status, car-profile status and show-mode status; for example, "0,1,2" reports bypass off,
   * car-profile status 1 and show mode on. A field that is not a number counts as 0, and any
   * IOException ends the connection.
   */
  private class AliveTimerTask extends TimerTask {
    private Command aliveCommand = CommandFactory.getCommandAlive();
    private boolean isCancelled = false;

    @Override
    public void run() {
      if (isCancelled) {
        return;
      }
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          // The flag is checked again because the task may start after the tick that created it.
          if (isCancelled) {
            return null;
          }
          try {
            Response response = Sender.send(getSocket(), aliveCommand);
            Log.d("ASC", "Alive Response " + response.getParameter());
            if(response.getParameter() != null) {
              String[] split = response.getParameter().split(",");
              if (split.length > 0) {
                int status;
                try {
                    status = Integer.parseInt(split[0]);
                } catch (NumberFormatException ignored) {
                    status = 0;
                }
                bypassValue = status;
                // Any non-zero bypass status means enabled, and the raw number is also broadcast
                // under EXTRA_NEW_VALUE.
                bypassEnabled = status == 0?false:true;
                Intent intentStatus =
                    new Intent(ACTION_BYPASS_STATUS);
                intentStatus.putExtra(EXTRA_STATUS, bypassEnabled ? STATUS_ON : STATUS_OFF);
                intentStatus.putExtra(EXTRA_NEW_VALUE, status);
                LocalBroadcastManager.getInstance(ControllerService.this)
                    .sendBroadcast(intentStatus);
              }
              if (split.length > 1) {
                int status;
                try {
                  status = Integer.parseInt(split[1]);
                } catch (NumberFormatException ignored) {
                  status = 0;
                }

                Intent intent = new Intent(ACTION_CARPROFILE_STATUS);
                intent.putExtra(EXTRA_NEW_VALUE, status);
                LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
              }
              if (split.length > 2) {
                // This show-mode broadcast carries no height values, unlike the one from
                // queryShowmode.
                Intent intent = new Intent(ACTION_SHOWMODE_STATUS);
                intent.putExtra(EXTRA_STATUS, showModeStatusFromString(split[2]));
                LocalBroadcastManager.getInstance(ControllerService.this).sendBroadcast(intent);
              }
            }
          } catch (IOException e) {
            processCommunicationException(e, aliveCommand);
          }
          return null;
        }
      }.execute();
    }
  }
}
