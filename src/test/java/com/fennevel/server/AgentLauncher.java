package com.fennevel.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the agent in its host, Robolectric, as a phone with BLE would. It
 * types the settings into the screen, checks the BLE box, presses connect, starts each service the
 * agent starts, keeps the main looper running and prints the status line and the toasts as they
 * change, until the agent ends or the seconds are up.
 * Arguments: address port user password name seconds [truststore storepass]; with a trust store
 * the phone trusts the server's certificate from it and the SSL box is checked.
 */
@RunWith(RobolectricTestRunner.class)
public final class AgentLauncher {
	static ServiceController<FenneVelService> service;
	private static int startId;

	public static void main(String[] args) {
		if (args.length != 6 && args.length != 8) {
			System.out.println("arguments: address port user password name seconds [truststore storepass]");
			System.exit(2);
		}
		// The run happens in Robolectric's own class loader; the arguments go by a property.
		System.setProperty("agent.arguments", String.join("\t", args));
		Result result = new JUnitCore().run(AgentLauncher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("agent.arguments").split("\t", -1);
		boolean ssl = args.length == 8;
		if (ssl)
			trust(args[6], args[7]);
		enableBle();
		FenneVelActivity activity = Robolectric.buildActivity(FenneVelActivity.class).setup().get();
		runStartedServices();
		fillScreen(activity, args[0], args[1], args[2], args[3], args[4], ssl, true);
		activity.findViewById(R.id.connect).performClick();
		long end = System.currentTimeMillis() + Long.parseLong(args[5]) * 1000;
		CharSequence shown = null;
		Set<Toast> toasts = Collections.newSetFromMap(new IdentityHashMap<>());
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			CharSequence status = ((TextView) activity.findViewById(R.id.status)).getText();
			if (!status.toString().equals(String.valueOf(shown)))
				System.out.println("screen status: " + status);
			shown = status;
			// A repeating toast is shown again and again: each is printed once
			if (ShadowToast.getLatestToast() != null && toasts.add(ShadowToast.getLatestToast()))
				System.out.println("screen toast: " + ShadowToast.getTextOfLatestToast());
			Thread.sleep(100);
		}
	}

	/**
	 * The phone's part: it has BLE.
	 */
	static void enableBle() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * The phone's part: it trusts the server's certificate.
	 */
	static void trust(String trustStore, String storePass) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(trustStore)) {
			store.load(in, storePass.toCharArray());
		}
		TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusted.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trusted.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}

	/**
	 * The phone's part: each service the agent started gets created once and started.
	 */
	static void runStartedServices() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(FenneVelService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * What the user types and checks on the screen.
	 */
	static void fillScreen(FenneVelActivity activity, String address, String port, String user, String password,
			String name, boolean ssl, boolean ble) {
		((EditText) activity.findViewById(R.id.serverAddress)).setText(address);
		((EditText) activity.findViewById(R.id.port)).setText(port);
		((EditText) activity.findViewById(R.id.userName)).setText(user);
		((EditText) activity.findViewById(R.id.userPassword)).setText(password);
		((EditText) activity.findViewById(R.id.yourName)).setText(name);
		((CheckBox) activity.findViewById(R.id.useSsl)).setChecked(ssl);
		((CheckBox) activity.findViewById(R.id.bleEnabled)).setChecked(ble);
	}
}
