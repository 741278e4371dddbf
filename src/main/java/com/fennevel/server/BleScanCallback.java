package com.fennevel.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Names starting with SensorTag or PebbleBee become sensor devices; every other device is checked
 * as an iBeacon.
 */
final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
	@Override
	public final void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord){
		String deviceName = bluetoothDevice.getName();
		String address = bluetoothDevice.getAddress();
		/*
		 * Create unique ID from deviceName and address, since SensorTag have same name
		 */
		String uniqueID = deviceName != null ? deviceName : address;
		// Name plus the address without colons, so tags sharing a name stay distinct; without a
		// name the address appears twice.
		uniqueID = uniqueID.replace(":", "") + "-" + address.replace(":", "");
		if(deviceName == null) deviceName = address;
		
		if(deviceName.startsWith("SensorTag") || deviceName.startsWith("PebbleBee")) { 
			SensorDevice sensorDevice = SensorDevice.findByAddress(address); 
			// A device already connected or in range only gets its RSSI refreshed; otherwise
			// message 10 is posted, even for a device not yet in the list.
			if(sensorDevice != null && (sensorDevice.connected || sensorDevice.inRange)) {
				sensorDevice.rssi = rssi;
			
			} else {
				// Sensor SensorTag not already connected
				if(sensorDevice == null) {
					// New SensorTag
					sensorDevice = new SensorDevice(bluetoothDevice, rssi, deviceName);
					sensorDevice.uniqueId = uniqueID;
				}
				else
					sensorDevice.rssi = rssi;
				FenneVelActivity.mainHandler.post(new AgentMessage(10, sensorDevice, null, 0));
			}
		}
		else
		{
			/*
			 * check for iBeacon devices
			 */
			
			final BluetoothLeDevice bleDevice = new BluetoothLeDevice(bluetoothDevice, rssi, scanRecord, System.currentTimeMillis());
			if(BeaconUtils.isIBeacon(bleDevice)) {
				if(deviceName.equals(address))
				{	
					deviceName = "ibeacon";
					uniqueID = deviceName;
					uniqueID = uniqueID + "-" + address.replace(":", "");
				}
				
				IBeaconDevice beacon = new IBeaconDevice(bleDevice);
				String idUUID = beacon.getUUID();
				int major = beacon.getMajor();
				int minor = beacon.getMinor();
				// Key is beacon UUID, major, minor, then name and address, so a changed major or
				// minor counts as a new device.
				uniqueID = idUUID + "-" + major + "-" + minor + "-" + uniqueID;
				/*
				 * Look up the SensorDevice by beacon UUID, major and minor
				 */
				SensorDevice sensorDevice = SensorDevice.findByUniqueId(uniqueID);
				if(sensorDevice == null) {
					// Detected a new beacon
					sensorDevice = new SensorDevice(bluetoothDevice, rssi, deviceName);
					sensorDevice.uniqueId = uniqueID;
				}
				else
					sensorDevice.rssi = rssi;
				sensorDevice.leDevice = bleDevice;
				sensorDevice.beaconSeen = true;
				sensorDevice.beacon = beacon;
				// Message 15 is posted on every sighting until inRange is set.
				if(!sensorDevice.inRange)
				{
					// Device out of range set in SensorDevice.pollSensors. Timeout is 1 min.
					FenneVelActivity.mainHandler.post(new AgentMessage(15, sensorDevice, null, 0));
				}
			}
		}
	} 
}
