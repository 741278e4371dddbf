package com.fennevel.server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennevel.stubs.StandInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Test rule: the stand-in server on a socket the test opens, the agent started through its
 * launcher's host steps, and the agent's static state put back between tests. System.exit is
 * refused while a test runs and its status kept.
 */
final class AgentHarness extends ExternalResource {
	static final String USER = "agent";
	static final String PASSWORD = "secret";
	static ServerSocket socket;
	static StandInServer server;
	static Integer exitStatus;

	@Override
	protected void before() throws IOException {
		FenneVelActivity.connection = null;
		FenneVelActivity.aliveTimer = null;
		FenneVelActivity.mainHandler = null;
		FenneVelActivity.serviceInstance = null;
		FenneVelActivity.instance = null;
		FenneVelActivity.toastThread = null;
		FenneVelActivity.lastCheckTime = 0;
		FenneVelActivity.statusMessage = "";
		SensorDevice.bleSupported = false;
		SensorDevice.scanning = false;
		SensorDevice.devices = null;
		AgentMessage.busy = false;
		AgentLauncher.service = null;
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server = new StandInServer(socket, USER, PASSWORD);
	}

	@Override
	protected void after() {
		FenneVelActivity.running = false;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof IntervalTimer)
				thread.interrupt();
		if (FenneVelActivity.connection != null)
			FenneVelActivity.connection.shutdown(false);
		try {
			server.close();
		} catch (IOException ex) {
			System.out.println("stand-in did not close: " + ex.getMessage());
		}
		System.setSecurityManager(null);
	}

	/**
	 * Opens the screen, types the settings, presses connect and runs the first tick.
	 */
	static FenneVelActivity start(String address, int port, String password, boolean ble) {
		if (ble)
			AgentLauncher.enableBle();
		FenneVelActivity activity = Robolectric.buildActivity(FenneVelActivity.class).setup().get();
		AgentLauncher.runStartedServices();
		AgentLauncher.fillScreen(activity, address, String.valueOf(port), USER, password, "phone", false, ble);
		activity.findViewById(R.id.connect).performClick();
		idle();
		AgentLauncher.runStartedServices();
		tick();
		return activity;
	}

	static FenneVelActivity startConnected() {
		FenneVelActivity activity = start("127.0.0.1", socket.getLocalPort(), PASSWORD, true);
		expect("login accepted: GUI phone");
		return activity;
	}

	static void tick() {
		FenneVelActivity.mainHandler.post(new AgentMessage(2, null, null, 0));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to five seconds, running the main looper, for a line the stand-in prints that
	 * starts with the text; the lines before it are passed over.
	 */
	static String expect(String start) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			String line = server.printed.poll();
			if (line == null)
				sleep(20);
			else if (line.startsWith(start))
				return line;
		}
		fail("the server saw no line starting " + start);
		return null;
	}

	/**
	 * Fails when a line starting with the text arrives within half a second.
	 */
	static void expectNone(String start) {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			idle();
			String line = server.printed.poll();
			if (line != null && line.startsWith(start))
				fail("the server saw " + line);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
