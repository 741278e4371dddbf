/*
 * Runs one numbered command on the Android main thread, chosen by messageType. Some types chain by
 * posting new instances: the watchdog (6) posts shutdown (7), and a BLE disconnect (11) or an
 * iBeacon sighting (15) posts start-scan (9). The ALIVE tick (2) either rebuilds the AgentServer
 * connection or, when the server has been quiet for 30 s, sends an ALIVE line. The tick stamps
 * startTime and lastSentTime, and the watchdog checks those two values.
 */
package com.fennevel.server;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.Date;

/**
 * Runnable posted to FenneVelActivity.mainHandler. messageType picks the action, payload and
 * secondaryPayload carry its objects, and keyNumber is the key index for type 13. Exceptions
 * escaping a case are printed and dropped.
 */
public final class AgentMessage implements Runnable {
	Object secondaryPayload;
	int messageType;
	int keyNumber;
	/**
	 * Static, so the count is kept across all instances. It goes up each time a watchdog run gets
	 * past its first check, whether or not that run then ends the agent.
	 */
	public static int watchdogCount=0;
	Object payload, tertiaryPayload;
	/**
	 * Re-entry guard for the ALIVE tick (type 2): a tick that arrives while another is still
	 * marked busy returns at once. It is cleared after the inner try/catch, so an Exception thrown
	 * during the tick does not leave it stuck true.
	 */
	public static boolean busy=false;
	/**
	 * Set by the watchdog just before it posts the shutdown message, so it turns true only when an
	 * exit is on its way.
	 */
	public static boolean watchdogKilled=false;
	
	public AgentMessage(int messageType, Object payload, Object secondaryPayload, int keyNumber) {
		this.payload =payload;
		this.secondaryPayload=secondaryPayload;
		tertiaryPayload=null;
		this.keyNumber= keyNumber;
		this.messageType=messageType;								  
	}
	
	@Override
	public final void run() {
		// processes the messages posted to the main handler
		boolean hasTimedOut=false;
		try {
			switch (messageType) {
				case 4: // update controls
					FenneVelActivity.updateControls();
					break;
				case 5: // toast
					FenneVelActivity.showToast((String)payload);
					break;
				case 9: // start reading
					SensorDevice.startScan();
					break;
				case 16: // stop reading
					SensorDevice.stopScan();
					break;
				case 6:
					// watchdog: ends the agent when the server or the timer stopped responding
					if (!(FenneVelActivity.connection != null && FenneVelActivity.connection.connected)) {
						if (FenneVelActivity.aliveTimer == null)
							break;
						long ts = System.currentTimeMillis();
						// startTime is reset by every type 2 run, so this measures the time since
						// the ALIVE tick last ran. With an interval of 60000 ms the limit is
						// 180000 ms, so a gap of 190 s sets hasTimedOut.
						hasTimedOut = ts - FenneVelActivity.startTime > FenneVelActivity.aliveTimer.intervalMillis * 3;
						if (!hasTimedOut)
							break;
					}
					long tRef = new Date().getTime();
					watchdogCount++;
					// If not timed out, the agent ends only when lastSentTime is nonzero, aliveTimer
					// exists and lastSentTime is over three intervals old. Zero means nothing was
					// sent yet.
					if (!hasTimedOut && (FenneVelActivity.lastSentTime == 0
							|| FenneVelActivity.aliveTimer == null
							|| tRef - FenneVelActivity.lastSentTime <= FenneVelActivity.aliveTimer.intervalMillis * 3)) {
						break;
					}

					watchdogKilled=true;
					System.out.println("*************   Watchdog ends the agent, so it can be restarted ");
					// Shutdown is posted as its own message instead of exiting here, so type 7 can
					// first send AGENTCLOSE while a connection is still up.
					FenneVelActivity.mainHandler.post(new AgentMessage(7,null,null,0));
					break;
				case 18: // location refresh
					if (FenneVelActivity.connection != null && FenneVelActivity.connection.connected) {
						FenneVelActivity.connection.sendCommand("ALIVE:DSC="+ CommandDispatcher.geoLatitude +","+ CommandDispatcher.geoLongitude +":");
					}					
					break;
				case 7: // shutdown agent
					if (FenneVelActivity.connection != null && FenneVelActivity.connection.connected)
						FenneVelActivity.connection.sendCommand("ALIVE:DSC=AGENTCLOSE:");
					System.exit(0);
					break;	
				case 8: // restart location updates
					try {
						// Fetches a fresh LocationManager and registers a new listener. GPS is
						// preferred and network is the fallback; when neither is enabled, no
						// updates are requested. Updates come every 300000 ms (5 minutes) with no
						// minimum distance.
						FenneVelActivity.locationManager = (LocationManager) FenneVelActivity.appContext.getSystemService(Context.LOCATION_SERVICE);
			            LocationUpdateListener listener = new LocationUpdateListener();
			            if (FenneVelActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							FenneVelActivity.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 300000, 0, listener);
						else if (FenneVelActivity.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							FenneVelActivity.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 300000, 0, listener);
		            
					} catch (Exception ex2)
					{System.out.println("restarting problem with location? "+ex2.getMessage());}
					break;
				case 2:
					// ALIVE timer callback
					FenneVelActivity.startTime=System.currentTimeMillis();
					if (!FenneVelActivity.running || busy)
						return;
					busy =true;
					try {
						FenneVelActivity.lastSentTime=new Date().getTime();
						// Any one of these four conditions triggers a full reconnect: sensors are
						// dropped, the old connection is shut down, preferences are reloaded and a
						// new AgentServer is built.
						if (FenneVelActivity.connection ==null|| !FenneVelActivity.connection.connected
								|| !FenneVelActivity.connection.guiConnected || FenneVelActivity.connection.guiWriter == null) {
							SensorDevice.disconnectAll();
							if (FenneVelActivity.connection != null)
								FenneVelActivity.connection.shutdown(false);
						
							FenneVelActivity.appContext = FenneVelActivity.serviceInstance.getApplicationContext();
							FenneVelActivity.loadPreferences();
							if (FenneVelActivity.bleScanning)
								System.out.println("*** debug: trying to establish new connection with the server");
							FenneVelActivity.connection = new AgentServer(FenneVelActivity.port,
									FenneVelActivity.userName,FenneVelActivity.userPassword,
									FenneVelActivity.useSsl,FenneVelActivity.serverAddress, FenneVelActivity.yourName );
							if (FenneVelActivity.connection.connected) {
								FenneVelActivity.statusMessage="Agent connected to "+FenneVelActivity.serverAddress
										+":"+FenneVelActivity.port;
								if (FenneVelActivity.instance !=null)
									FenneVelActivity.postToast("Agent successfully connected");
								SensorDevice.startScan();

							} else {
								SensorDevice.stopScan();
								FenneVelActivity.statusMessage="Could not connect: server is down or wrong credentials";
								// The failed connection is shut down but stays in
								// FenneVelActivity.connection, so the next tick sees connected
								// false and tries again.
								FenneVelActivity.connection.shutdown(false);
								if (FenneVelActivity.instance != null)
									FenneVelActivity.postToast("Agent could not connect");

							}

							if (FenneVelActivity.instance != null)
								FenneVelActivity.postRefresh();
						} else {
							// Connection alive: do ALIVE.
							SensorDevice.pollSensors();

							// ConnectionReader moves lastCheckTime forward for each line it
							// receives, so ALIVE goes out only after 30 s without server input.
							// With a line at t=0 and ticks every 20 s, the tick at 40 s sends.
							if ((System.currentTimeMillis() - FenneVelActivity.lastCheckTime > 30000))
							{
								CommandDispatcher.sentLatitude= CommandDispatcher.geoLatitude;
								CommandDispatcher.sentLongitude= CommandDispatcher.geoLongitude;
								boolean aliveOk=FenneVelActivity.connection.sendCommand("ALIVE:DSC="+
										CommandDispatcher.geoLatitude +","+ CommandDispatcher.geoLongitude +":DLG="+FenneVelActivity.yourName+":");
								if (FenneVelActivity.bleScanning)
									System.out.println("debug result of ALIVE="+ aliveOk+ "(toptimized withOUT new connection");
								// A failed send shuts the connection and clears connected, so the
								// next tick takes the reconnect branch.
								if (!aliveOk) {
									FenneVelActivity.connection.shutdown(true);
									FenneVelActivity.connection.connected=false;
								}
							}

						} 
					} catch (Exception eex)
					{System.out.println("Uncauth exeption inside ID_TIMER="+eex.getMessage());}
					busy=false;
					break;
				case 10:
					// BLE scan found a device
					SensorDevice.stopScan();		// stop scan while connecting
					SensorDevice foundDevice =(SensorDevice)payload;
					String address = foundDevice.getDevice().getAddress();
					// Only an unknown address adds the device to the list; connect runs on the
					// newly found object either way.
					SensorDevice existing=SensorDevice.findByAddress(address);
					if (existing == null)
						SensorDevice.devices.add(foundDevice);
					foundDevice.connect(address);
					break;
				case 12:
					// GATT connected: kick off service discovery
					SensorDevice connectedDevice=(SensorDevice)payload;
					BluetoothGatt newGatt=(BluetoothGatt)secondaryPayload;
					String connectedAddress = connectedDevice.getDevice().getAddress();
					// Events for addresses not in the device list are ignored. For known ones the
					// server gets a connected BLEEVENT with the rssi and the current device count
					// before discovery starts.
					if (SensorDevice.containsAddress(connectedAddress)) {
						SensorDevice.stopScan();
						FenneVelActivity.connection.sendCommand("ALIVE:DSC=BLEEVENT:DEV="+connectedDevice.uniqueId +":TYP="
								+connectedDevice.name +":DLG=connected:XCO="+connectedDevice.rssi + " DB:YCO="+ SensorDevice.devices.size()+":LND=VIASOMEOPER:");

						if (connectedDevice.name.startsWith("SensorTag"))
							connectedDevice.fillReadingTypes();
						connectedDevice.discoverServices(newGatt);
					}
					break;
				case 14:
					// services discovered
					SensorDevice sensorSource=(SensorDevice)payload;
					BluetoothGatt sourceGatt=(BluetoothGatt)secondaryPayload;
					if (sensorSource.name.startsWith("SensorTag")) {
						sensorSource.enableNotifications( sourceGatt);
						sensorSource.findServices();
					} else if (sensorSource.name.startsWith("PebbleBee")) {
						sensorSource.cacheServices(sourceGatt);
					}
					break;
				case 11:
					// disconnect ends the session; restart scanning
					SensorDevice disconnectedDevice=(SensorDevice)payload;
					String disconnectReport="ALIVE:DSC=BLEEVENT:DEV="+disconnectedDevice.uniqueId+":TYP="+disconnectedDevice.name
					+":DLG=disconnec:XCO="+disconnectedDevice.rssi+":YCO="+ SensorDevice.devices.size()+":";
					FenneVelActivity.connection.sendCommand(disconnectReport);
					if (disconnectedDevice.gatt != null) {
						disconnectedDevice.gatt.disconnect();
						disconnectedDevice.gatt.close();
						disconnectedDevice.gatt = null;
					}
					SensorDevice.stopScan();
					// Scanning is stopped here and restarted through a new type 9 message, so the
					// restart runs after this message finishes.
					FenneVelActivity.mainHandler.post(new AgentMessage(9,null,null,0));
					break;
				case 15:
					// iBeacon found: report it once, then restart scanning
					SensorDevice iBeacon=(SensorDevice)payload;
					SensorDevice found=SensorDevice.findByUniqueId(iBeacon.uniqueId);
					if (found == null)
						SensorDevice.devices.add(iBeacon);
					// The payload's connected flag records that the beacon was reported. With no
					// live connection the flag stays false, so the report can still happen on a
					// later sighting.
					if (!iBeacon.connected && FenneVelActivity.connection != null && FenneVelActivity.connection.connected) {
						iBeacon.connected=true;
						String dataStr=iBeacon.getDistanceDescription();
						String beaconInfo="ALIVE:DSC=BLEEVENT:DEV="+iBeacon.uniqueId+":TYP=ibeacon:DLG=connected:XCO="+dataStr+
						" m:YCO="+SensorDevice.devices.size()+":LND=none:";
						FenneVelActivity.connection.sendCommand(beaconInfo);
					}
					SensorDevice.stopScan();
					FenneVelActivity.mainHandler.post(new AgentMessage(9,null,null,0));
					break;
				case 17: // reconnect agent
					if (FenneVelActivity.connection != null)
						FenneVelActivity.connection.connected=false;
					// Clearing connected makes the next ALIVE tick take the reconnect branch; the
					// service is also started again.
					FenneVelActivity.appContext.startService(new Intent(FenneVelActivity.appContext, FenneVelService .class));
					break;
				case 13:
					// sensor key press report
					SensorDevice sender=(SensorDevice)payload;
					// keyNumber goes into the DLG text, and the sensor's status is sent as
					// TEMPERATURE.
					FenneVelActivity.connection.sendCommand("ALIVE:DSC=BLEEVENT:DEV="+ sender.uniqueId +
							":TYP="+ sender.name +":DLG=key"+keyNumber+" pressed,TEMPERATURE="+sender.status+":XCO="+sender.rssi+":YCO="+ SensorDevice.devices.size()+"::");
					break;
				default:
					break;
			}
		} catch (Exception ex)
		{System.out.println("Exception in MyMessage Run="+ex.getMessage());}
	}
}
