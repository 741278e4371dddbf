/*
 * Runs the agent's settings screen and holds the static state that the rest of the agent reads.
 * onCreate records itself and the application context and creates the shared main-thread Handler
 * if the service has not. It then loads the stored settings into the static fields, shows them and
 * starts FenneVelService. User actions do not act directly: they post AgentMessage objects to
 * mainHandler (9 and 16 for the BLE box, 17 for connect), so the work runs on the main looper.
 * Settings go round through SharedPreferences: savePreferences writes the screen's values,
 * loadPreferences reads them into the statics, and updateControls puts the statics back into the
 * views.
 */
package com.fennevel.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The agent's screen: its settings, the BLE box and the status line. Its static members hold the
 * agent's state, shared by every class of the agent.
 */
public final class FenneVelActivity extends Activity {
	private static final String PREFERENCES="FenneVel";

	public static AgentServer connection=null;
	public static IntervalTimer aliveTimer=null;
	public static long startTime=0;
	public static long lastSentTime=0;
	public static long lastCheckTime=0;
	/**
	 * Whichever of this activity or FenneVelService runs onCreate first creates mainHandler; every
	 * post in this class assumes it is already set.
	 */
	public static Handler mainHandler=null;
	public static Context appContext=null;
	public static FenneVelService serviceInstance=null;
	public static LocationManager locationManager=null;
	/**
	 * Null while no screen exists; updateControls and AgentServer.reportError check it before
	 * touching views.
	 */
	public static FenneVelActivity instance=null;
	public static boolean running=false;
	public static boolean bleEnabled=false;
	public static boolean bleScanning=false;
	public static boolean useSsl=false;
	public static int port=0;
	public static String serverAddress="";
	public static String userName="";
	public static String userPassword="";
	public static String yourName="";
	public static String statusMessage="";
	public static Thread toastThread=null;
	public static CheckBox bleCheckBox=null;

	private EditText serverAddressText, portText, userNameText, userPasswordText, yourNameText;
	private CheckBox useSslBox;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		appContext=getApplicationContext();
		if (mainHandler==null)
			mainHandler=new Handler(Looper.getMainLooper());
		setContentView(R.layout.main);
		serverAddressText=findViewById(R.id.serverAddress);
		portText=findViewById(R.id.port);
		userNameText=findViewById(R.id.userName);
		userPasswordText=findViewById(R.id.userPassword);
		yourNameText=findViewById(R.id.yourName);
		useSslBox=findViewById(R.id.useSsl);
		statusText=findViewById(R.id.status);
		bleCheckBox=findViewById(R.id.bleEnabled);
		// Must run before updateControls and setChecked, otherwise the views would show the
		// initial defaults instead of the stored settings.
		loadPreferences();
		updateControls();
		// The box is set before the listener is attached, so restoring the saved state neither
		// posts a message nor saves again.
		bleCheckBox.setChecked(bleEnabled);
		bleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton box, boolean isChecked) {
				bleEnabled=isChecked;
				if (isChecked) {
					// Scanning is requested with message 9 only when initBluetooth returns true,
					// but bleEnabled follows the box either way.
					if (SensorDevice.initBluetooth())
						mainHandler.post(new AgentMessage(9, null, null, 0));
				} else
					mainHandler.post(new AgentMessage(16, null, null, 0));
				savePreferences();
			}
		});
		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores the typed values first; message 17 is handled later on the main looper,
				// after this click returns.
				savePreferences();
				mainHandler.post(new AgentMessage(17, null, null, 0));
			}
		});
		startService(new Intent(this, FenneVelService.class));
	}

	/**
	 * Any touch stops the repeating toast.
	 */
	@Override
	public void onUserInteraction() {
		// Clearing toastThread is the only action taken here to stop the repeating toast; onPause
		// does the same.
		toastThread=null;
	}

	@Override
	protected void onPause() {
		toastThread=null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		instance=null;
		super.onDestroy();
	}

	/**
	 * Reads the settings that savePreferences stored into the static fields.
	 */
	public static void loadPreferences() {
		// Needs appContext, which onCreate here or in the service sets; called before that, this
		// throws a NullPointerException.
		SharedPreferences preferences=appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		serverAddress=preferences.getString("serverAddress", "");
		port=preferences.getInt("port", 0);
		userName=preferences.getString("userName", "");
		userPassword=preferences.getString("userPassword", "");
		// When no name was ever saved, the device model is used.
		yourName=preferences.getString("yourName", Build.MODEL);
		useSsl=preferences.getBoolean("useSsl", false);
		bleEnabled=preferences.getBoolean("bleEnabled", false);
	}

	/**
	 * Stores the settings shown on the screen.
	 */
	public void savePreferences() {
		// An unparsable port keeps the current static value: typing "abc" while port is 8080
		// stores 8080 again.
		int portNumber=port;
		try {
			portNumber=Integer.parseInt(portText.getText().toString().trim());
		} catch (NumberFormatException ex) {
			System.out.println("Port is not a number: "+portText.getText());
		}
		// Only the preferences change here; the static fields keep their old values until
		// loadPreferences runs again, and apply() writes asynchronously.
		getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("serverAddress", serverAddressText.getText().toString().trim())
				.putInt("port", portNumber)
				.putString("userName", userNameText.getText().toString())
				.putString("userPassword", userPasswordText.getText().toString())
				.putString("yourName", yourNameText.getText().toString())
				.putBoolean("useSsl", useSslBox.isChecked())
				.putBoolean("bleEnabled", bleCheckBox.isChecked())
				.apply();
	}

	/**
	 * Shows statusMessage and the settings on the screen, when there is one.
	 */
	public static void updateControls() {
		// Does nothing while no activity exists, so the service and connection code can call it at
		// any time.
		if (instance==null)
			return;
		instance.statusText.setText(statusMessage);
		instance.serverAddressText.setText(serverAddress);
		instance.portText.setText(String.valueOf(port));
		instance.userNameText.setText(userName);
		instance.userPasswordText.setText(userPassword);
		instance.yourNameText.setText(yourName);
		instance.useSslBox.setChecked(useSsl);
	}

	public static void showToast(String message) {
		new RepeatingToast(message);
	}

	public static void postToast(String message) {
		// Both helpers hand their work to the main looper, so threads other than the UI thread can
		// ask for a toast or a refresh.
		mainHandler.post(new AgentMessage(5, message, null, 0));
	}

	public static void postRefresh() {
		mainHandler.post(new AgentMessage(4, null, null, 0));
	}
}
