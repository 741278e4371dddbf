/*
 * Robolectric tests drive the agent's screen and service against a StandInServer on a loopback
 * socket, using the start, tick, idle and expect helpers imported from AgentHarness. A test sets
 * fields and check boxes, then triggers a login with the connect button or a timer tick, and reads
 * the lines the server recorded. The agent keeps its state in static fields of FenneVelActivity,
 * SensorDevice and AgentMessage. Tests therefore read those fields directly, and overwrite times
 * such as lastCheckTime and startTime to reach time-dependent branches without waiting. The
 * harness fields socket and server are reassigned when a test needs the server down, restarted or
 * on TLS.
 */
package com.fennevel.server;

import static com.fennevel.server.AgentHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.fennevel.stubs.StandInServer;

/**
 * The agent's start, settings, link to the server and screen (jobs 1 to 9 and 16).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
	/**
	 * Holds the key store that keytool writes in the TLS test; JUnit deletes the folder after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit needs a public rule field; the static helpers and fields of the same class are
	 * imported above.
	 */
	@Rule
	public final AgentHarness harness = new AgentHarness();

	@Test
	public void startShowsTheScreenAndStartsTheServiceWithItsTimers() {
		FenneVelActivity activity = start("127.0.0.1", socket.getLocalPort(), PASSWORD, false);
		assertNotNull(activity.findViewById(R.id.serverAddress));
		// The agent keeps its activity, service, running flag and alive timer in static fields, so
		// these asserts read them off the class.
		assertSame(activity, FenneVelActivity.instance);
		assertNotNull(FenneVelActivity.serviceInstance);
		assertTrue(FenneVelActivity.running);
		assertEquals(FenneVelService.TICK_SECONDS * 1000, FenneVelActivity.aliveTimer.intervalMillis);
		assertTrue(FenneVelActivity.aliveTimer.isAlive());
	}

	@Test
	public void settingsAreSavedFromTheScreenAndLoadedBack() {
		start("example.test", 4711, "pw", false);
		// Clearing the field first proves that loadPreferences brings the address back from what
		// was saved, not from the value start left behind.
		FenneVelActivity.serverAddress = "";
		FenneVelActivity.loadPreferences();
		assertEquals("example.test", FenneVelActivity.serverAddress);
		assertEquals(4711, FenneVelActivity.port);
		assertEquals(USER, FenneVelActivity.userName);
		assertEquals("pw", FenneVelActivity.userPassword);
		// Every test here uses the agent name phone, as the server lines "GUI phone" and "COMMAND
		// phone" show.
		assertEquals("phone", FenneVelActivity.yourName);
		assertFalse(FenneVelActivity.useSsl);
	}

	@Test
	public void connectsLogsInAndStartsTheScan() {
		startConnected();
		// Idling lets the main-looper work posted after the login run before the status and the
		// toast are read.
		idle();
		assertEquals("Agent connected to 127.0.0.1:" + socket.getLocalPort(), FenneVelActivity.statusMessage);
		assertTrue(ShadowToast.showedToast("Agent successfully connected"));
		assertTrue(SensorDevice.scanning);
	}

	@Test
	public void wrongPasswordEmptyAddressOrNoServerCannotConnect() throws Exception {
		start("127.0.0.1", socket.getLocalPort(), "wrong", false);
		expect("login refused: COMMAND phone");
		assertEquals("Could not connect: server is down or wrong credentials", FenneVelActivity.statusMessage);
		assertTrue(ShadowToast.showedToast("Agent could not connect"));
		assertFalse(FenneVelActivity.connection.connected);

		((EditText) FenneVelActivity.instance.findViewById(R.id.serverAddress)).setText("");
		FenneVelActivity.instance.savePreferences();
		tick();
		assertEquals("Could not connect: server is down or wrong credentials", FenneVelActivity.statusMessage);
	}

	@Test
	public void connectsOnALaterTickOnceTheServerIsUp() throws Exception {
		// The port is kept before the server is closed so that the new ServerSocket can bind the
		// same one the agent's settings point to.
		int port = socket.getLocalPort();
		server.close();
		start("127.0.0.1", port, PASSWORD, false);
		assertEquals("Could not connect: server is down or wrong credentials", FenneVelActivity.statusMessage);
		// Backlog 50, bound to loopback only; the first tick after start failed, and only this
		// later tick reaches the new server.
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server = new StandInServer(socket, USER, PASSWORD);
		tick();
		expect("login accepted: GUI phone");
		assertTrue(FenneVelActivity.connection.connected);
	}

	@Test
	public void logsInOverTlsAndChecksTheHostName() throws Exception {
		String store = folder.getRoot() + "/server.p12";
		// The keytool of the running JDK makes an RSA key pair in a PKCS12 store for the name
		// localhost, as both CN and DNS SAN, valid for two days; inheritIO puts its output in the
		// test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Makes the store the default SSLContext's trust, so the agent's TLS connection accepts
		// this self-signed certificate.
		AgentLauncher.trust(store, "changeit");
		server.close();
		// Port 0 lets the system pick a free port, which start reads back through getLocalPort.
		socket = StandInServer.tls(0, store, "changeit");
		server = new StandInServer(socket, USER, PASSWORD);
		// The agent starts without SSL; checking the box and reconnecting switches it to TLS.
		FenneVelActivity activity = start("localhost", socket.getLocalPort(), PASSWORD, false);
		((CheckBox) activity.findViewById(R.id.useSsl)).setChecked(true);
		reconnect(activity);
		expect("login accepted: GUI phone");
		assertTrue(FenneVelActivity.useSsl);
		assertTrue(FenneVelActivity.connection.connected);

		// The certificate names localhost only
		((EditText) activity.findViewById(R.id.serverAddress)).setText("127.0.0.1");
		reconnect(activity);
		// The same trusted certificate is refused for the IP address, so the agent checks the host
		// name and not only the chain.
		assertEquals("Could not connect: server is down or wrong credentials", FenneVelActivity.statusMessage);
	}

	/**
	 * Click, then idle so the posted click work runs, then start the services it asked for, since
	 * Robolectric only records startService calls, then tick so the new connection is made.
	 */
	private static void reconnect(FenneVelActivity activity) {
		activity.findViewById(R.id.connect).performClick();
		idle();
		AgentLauncher.runStartedServices();
		tick();
	}

	@Test
	public void keepAliveIsSentAfterThirtySecondsOfSilence() {
		startConnected();
		// A check time of now means no silence, so the tick must not send ALIVE; 30001 ms back is
		// one past thirty seconds and the next tick must send it.
		FenneVelActivity.lastCheckTime = System.currentTimeMillis();
		tick();
		expectNone("COMMAND phone: ALIVE:DSC=0.0,0.0:DLG=phone:");
		FenneVelActivity.lastCheckTime = System.currentTimeMillis() - 30001;
		tick();
		expect("COMMAND phone: ALIVE:DSC=0.0,0.0:DLG=phone:");
	}

	@Test
	public void serverRequestsAreRunAndAnswered() throws Exception {
		startConnected();
		assertTrue(SensorDevice.scanning);
		// Each request is answered with OK or UNKNOWN and the request text; the scan flag only
		// changes after idle runs the posted work.
		server.sendToGui("stop reading");
		expect("GUI phone: OK;stop reading");
		idle();
		assertFalse(SensorDevice.scanning);
		server.sendToGui("start reading");
		expect("GUI phone: OK;start reading");
		idle();
		assertTrue(SensorDevice.scanning);
		server.sendToGui("fly away");
		expect("GUI phone: UNKNOWN;fly away");
		assertTrue(FenneVelActivity.connection.connected);
	}

	@Test
	public void badEndsTheSessionAndTheNextTickLogsInAgain() throws Exception {
		startConnected();
		// Kept to prove that the tick after BAD builds a new connection object rather than
		// reviving this one.
		AgentServer first = FenneVelActivity.connection;
		server.sendToGui("BAD");
		expect("COMMAND connection of phone closed");
		assertFalse(first.connected);
		tick();
		expect("login accepted: GUI phone");
		assertNotSame(first, FenneVelActivity.connection);
	}

	@Test
	public void locationUpdatesAreSent() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before start so that the agent's location listener receives the
		// simulated fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startConnected();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		shadowOf(locations).simulateLocation(location);
		expect("COMMAND phone: ALIVE:DSC=52.5,13.25:");
		// With GPS off, the agent reports position 0.0,0.0 again.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		expect("COMMAND phone: ALIVE:DSC=0.0,0.0:");
	}

	@Test
	public void shutdownSendsAgentCloseAndEndsTheProcess() throws Exception {
		startConnected();
		server.sendToGui("shutdown agent");
		expect("COMMAND phone: ALIVE:DSC=AGENTCLOSE:");
		// exitStatus holds the status the agent exited with after sending AGENTCLOSE.
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	@Test
	public void watchdogEndsTheAgentWhenTicksStop() {
		start("127.0.0.1", socket.getLocalPort(), "wrong", false);
		// Posted while startTime is still recent, this check must leave the agent running.
		FenneVelActivity.mainHandler.post(new AgentMessage(6, null, null, 0));
		idle();
		assertNull(exitStatus);
		// One millisecond past three alive-timer intervals, so the same check counts the ticks as
		// stopped, sets watchdogKilled and exits with 0.
		FenneVelActivity.startTime = System.currentTimeMillis() - 3 * FenneVelActivity.aliveTimer.intervalMillis - 1;
		FenneVelActivity.mainHandler.post(new AgentMessage(6, null, null, 0));
		idle();
		assertTrue(AgentMessage.watchdogKilled);
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	@Test
	public void connectActionReconnectsWithChangedSettings() {
		FenneVelActivity activity = startConnected();
		AgentServer first = FenneVelActivity.connection;
		((EditText) activity.findViewById(R.id.yourName)).setText("tablet");
		// Changing the name and reconnecting must close the first connection and log in again as
		// tablet.
		reconnect(activity);
		assertFalse(first.connected);
		expect("login accepted: GUI tablet");
	}

	@Test
	public void toastRepeatsUntilTouchedAndRefreshShowsTheStatus() throws Exception {
		FenneVelActivity activity = start("127.0.0.1", socket.getLocalPort(), "wrong", false);
		FenneVelActivity.postToast("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// A second postToast replaces the repeating thread: the old one must end within three
		// seconds while the new one keeps going, until a user interaction stops it and nulls the
		// field.
		Thread first = FenneVelActivity.toastThread;
		FenneVelActivity.postToast("again");
		idle();
		first.join(3000);
		assertFalse(first.isAlive());
		assertTrue(FenneVelActivity.toastThread.isAlive());
		activity.onUserInteraction();
		assertNull(FenneVelActivity.toastThread);
		FenneVelActivity.statusMessage = "new status";
		// The status view only changes after idle runs the refresh that copies statusMessage into
		// it.
		FenneVelActivity.postRefresh();
		idle();
		assertEquals("new status", ((TextView) activity.findViewById(R.id.status)).getText().toString());
	}
}
