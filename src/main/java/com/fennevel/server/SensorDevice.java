package com.fennevel.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class SensorDevice {
	public static BluetoothManager bluetoothManager = null;
	public static List devices = null;
	public static BluetoothAdapter bluetoothAdapter = null;
	public static boolean bleSupported = false;
	public static boolean paused = false;
	public static boolean stopped = false;
	public static boolean scanning = false;
	public static BluetoothAdapter.LeScanCallback scanCallback = null;

    public static boolean containsAddress(String address) {
    	// Check if SensorDevice already exists for the nearby DeviceId
    	boolean found = false;
		for(int i=0;i<SensorDevice.devices.size();i++)
		{
			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
			if (temp.getDevice().getAddress().equals(address))
			{ 
				found = true;
				break;
			}
		}
    	return found;
    }
    
    /**
     * Does nothing unless initBluetooth succeeded. enable() only asks the adapter to turn on and
     * returns before it is on; if startLeScan then returns false, scanning stays false and the
     * branch below runs.
     */
    public static void startScan() {
    	if(SensorDevice.bleSupported)
    	{
			if (!SensorDevice.bluetoothAdapter.isEnabled()) {
				SensorDevice.bluetoothAdapter.enable();  
			}
			if(!SensorDevice.scanning) 
			{
				// The flag takes startLeScan's own result, so it is true only when a scan really
				// began, and no second scan is started with the same callback.
				SensorDevice.scanning = SensorDevice.bluetoothAdapter.startLeScan(SensorDevice.scanCallback);
				if(!SensorDevice.scanning){
					// Scan could not be started: switch the adapter off and notify
					SensorDevice.bluetoothAdapter.disable();
					FenneVelActivity.mainHandler.post(new AgentMessage(9, null, null, 0));
					}
			}
    	}
    }

    /**
     * Clears the flag before stopping so a later startScan can begin again; no-op when no scan is
     * recorded as running.
     */
    public static void stopScan() {
    	// Stop the scan for devices
    	if(SensorDevice.bleSupported)
    	{
				if(SensorDevice.scanning){
					SensorDevice.scanning = false;
					SensorDevice.bluetoothAdapter.stopLeScan(SensorDevice.scanCallback);
				}
    	}
    }
    
	/**
	 * connected is cleared even for devices that have no GATT session.
	 */
	public static void disconnectAll() {
    	if(SensorDevice.bleSupported){
    		// Disconnect all sensor from BluetoothGatt implementation.
    		for(int i=0;i<SensorDevice.devices.size();i++)
    		{
    			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
    			temp.connected = false;
    			if (temp.gatt != null) 
    			{
        			temp.gatt.disconnect();
        			// Nulling gatt after close() makes connect() call connectGatt again instead of
        			// reusing the closed session.
        			temp.gatt.close();
        			temp.gatt = null;
    			}
    		}
    	}
    }
	
	/*
	 * Poll all the sensors for values
	 */
    public static void pollSensors() {
    	// The scan is stopped and message 9 posted after the loop on every call, even when BLE is
    	// unsupported.
    	if(SensorDevice.bleSupported){
    		for(int i=0;i<SensorDevice.devices.size();i++)
    		{
    			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
		 		// A connected beacon not seen for more than 60000 ms (one minute) is dropped; a
		 		// timestamp 70 s old gives 70000 > 60000.
		 		if ((temp.connected && temp.inRange)
						|| 
						(temp.beacon != null && temp.connected && ((System.currentTimeMillis() - temp.beacon.getTimestamp()) > 60000L))
					)
    			{ 
    				// Cleared before posting so the next poll does not post message 11 again for
    				// the same device.
    				temp.connected = false;
    				FenneVelActivity.mainHandler.post(new AgentMessage(11, temp, null, 0));
    			}
    			else {
    				// Poll for data
	    			if(temp.connected && temp.gatt != null) 
	    			{
	    				// Only devices whose name starts with PebbleBee are polled; RSSI arrives
	    				// in onReadRemoteRssi and battery level in onCharacteristicRead.
	    				if(temp.name.startsWith("PebbleBee"))
	    				{
	    					// Tell Bluetooth GATT library to read RSSI for the device. 
    						temp.gatt.readRemoteRssi();
    						
	    					// Set only by cacheServices when the battery service exists.
	    					if(temp.batteryCharacteristic != null)
		    					temp.readCharacteristic(temp.batteryCharacteristic);
	    				}
	    			}
    			}    			
    		}
    	}
		SensorDevice.stopScan();
		FenneVelActivity.mainHandler.post(new AgentMessage(9, null, null, 0));

    }

    
	/**
	 * Always shows a sign and two decimals: 1.5 gives "+1.50", -0.25 gives "-0.25".
	 */
	private DecimalFormat valueFormat = new DecimalFormat("+0.00;-0.00");
	BluetoothGatt gatt = null;
	/**
	 * connect() reuses the session only when asked for this same address.
	 */
	String connectedAddress = null;	// MAC address in use for this gatt session

	private BluetoothDevice device = null;
    public int rssi = 0;
    /**
     * Stays -1 until a battery level has been read.
     */
    public int pebbleLevel = -1;

	private List readingTypes = new ArrayList();
	private BluetoothGattService controlService = null;
	private BluetoothGattService dataService = null;
    /**
     * True until the first magnetometer or barometer notification, which is then kept as the
     * reference value.
     */
    private boolean magnetometerPending = true;
    private boolean barometerPending = true;
    boolean isSensorTag2 = false;

	public String firmwareVersion = "1.5";
	
    // Sensor BLE services and Characteristics
    public List services = new ArrayList();
    String name;
    
    public String status = "unknown: sensor was never connected";
    
    public boolean connected = false;	// BleDevice found
    public boolean inRange = false;	// BleDevice is within range for connection
    
    BluetoothLeDevice leDevice = null;
    IBeaconDevice beacon = null;
    boolean beaconSeen = false;
    String uniqueId = null;
    
    // 0x1803 - Link Loss
    BluetoothGattCharacteristic alertCharacteristic = null;
    
    // 0x1802 - Immediate Alert
    BluetoothGattCharacteristic buzzerCharacteristic = null;
    
    // 0x1804 - TX Power
    BluetoothGattCharacteristic txPowerCharacteristic = null;
    
    // 0x180F - Battery Level
    BluetoothGattCharacteristic batteryCharacteristic = null;
    
    private BluetoothGattCallback gattCallback = new SensorGattCallback(this);

    /**
     * name must not be null; it is compared here and by startsWith later. BleScanCallback passes
     * the address when the device has no name.
     */
    public SensorDevice(BluetoothDevice device, int rssi, String name) {
		this.device = device;
		this.rssi = rssi;
		this.name = name;
		this.isSensorTag2 = this.name.equals("SensorTag2");
	}
    
    /*
     * Find an existing SensorDevice by BluetoothDevice instance
     */
    public static SensorDevice findByDevice(BluetoothDevice device) {
		// Returns the first entry with the same address, or null when none matches.
		for(int i=0;i<SensorDevice.devices.size();i++)
		{
			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
			if (temp.getDevice().getAddress().equals(device.getAddress()))
				return temp;
		}
		return null;
    }

    /*
     * Find an existing SensorDevice by unique Id
     */
    public static SensorDevice findByUniqueId(String uniqueId) {
		for(int i=0;i<SensorDevice.devices.size();i++)
		{
			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
 		   	// Every entry needs uniqueId set; BleScanCallback sets it right after construction.
 		   	if(temp.uniqueId.equals(uniqueId))
				return temp;
		}
		return null;
    }

    /*
     * Find an existing SensorDevice by address
     */
    public static SensorDevice findByAddress(String address) {
		for(int i=0;i<SensorDevice.devices.size();i++)
		{
			SensorDevice temp = (SensorDevice) SensorDevice.devices.get(i);
 		   	if(temp.device.getAddress().equals(address))
				return temp;
		}
		return null;
    }

	/**
	 * No-op without a session; the value arrives later in onCharacteristicRead.
	 */
	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (this.gatt != null)
			this.gatt.readCharacteristic(characteristic);
	}

	/**
	 * Returns false when there is no session or the write could not be started.
	 */
	private boolean writeByte(BluetoothGattCharacteristic characteristic, byte byteValue) {
		boolean result = false;
		if (this.gatt != null) {
			byte[] data = {byteValue};
			characteristic.setValue(data);
			result = this.gatt.writeCharacteristic(characteristic);
		}
		return result;
	}
	
	// Initialize the Bluetooth adapter library
	public static boolean initBluetooth() {
  		try {
			// Use this check to determine whether BLE is supported on the device.
			if (FenneVelActivity.bleEnabled && !SensorDevice.bleSupported
					&& FenneVelActivity.serviceInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		      	// Get a reference to the BluetoothAdapter through BluetoothManager.
				SensorDevice.bluetoothManager =
						(BluetoothManager) FenneVelActivity.serviceInstance.getSystemService(Context.BLUETOOTH_SERVICE);
				SensorDevice.bluetoothAdapter = SensorDevice.bluetoothManager.getAdapter();
				if(SensorDevice.bluetoothAdapter != null)
				{
					// Set up LeScan callback to listen for nearby BlueToothDevices 
					SensorDevice.scanCallback = new BleScanCallback();
	    			SensorDevice.bleSupported = true;
			     	// Array to hold Sensor devices Server has discovered while running.
					SensorDevice.devices = new ArrayList();
	    		}
		    }
	    } catch (Exception ex) { 
	    	SensorDevice.bleSupported = false;
	    }
		if(!SensorDevice.bleSupported) {
			// On failure the preference is switched off; the checkbox and saved preferences are
			// updated only when the activity exists.
			if(FenneVelActivity.instance != null && FenneVelActivity.bleEnabled) {
				FenneVelActivity.bleEnabled = false;
				FenneVelActivity.bleCheckBox.setChecked(false);
				FenneVelActivity.instance.savePreferences();
			}
			else
				FenneVelActivity.bleEnabled = false;
		}
	    return SensorDevice.bleSupported;
	}
	

    
    public final void pulseBuzzer() {
    	// Write alert level 1, wait one second, then switch the alert off
    	if(this.buzzerCharacteristic != null)
    	{
        	writeByte(this.buzzerCharacteristic,(byte)0x01);
        	// Blocks the calling thread for one second between the two writes.
        	try{Thread.sleep(1000);}catch(Exception e){}
			writeByte(this.buzzerCharacteristic,(byte)0x00);
    	}
    }
    
    public final void pulseAlarm() {
    	// Write alert level 2, wait one second, then switch the alert off
    	if(this.buzzerCharacteristic != null)
    	{
        	writeByte(this.buzzerCharacteristic,(byte)0x02);
        	try{Thread.sleep(1000);}catch(Exception e){}
			writeByte(this.buzzerCharacteristic,(byte)0x00);
    	}
    }

    public final void discoverServices(BluetoothGatt gatt) {
    	// The list is cleared only when discovery actually started; it is refilled from the gatt
    	// by cacheServices or enableNotifications.
    	if(gatt.discoverServices())
    		// Empty Sensor device List of BLE services
    		this.services.clear();
    }
    
    /**
     * Either field stays null when its service is missing; the loop stops once both are found.
     */
    public final void findServices() {
    	this.controlService = null;
    	this.dataService = null;
    	for(int j=0;j<this.services.size();j++)
    	{
    		BluetoothGattService service = (BluetoothGattService) this.services.get(j);
    		if(service.getUuid().equals(GattUuids.keysService))
    			this.controlService = service;
    		if(service.getUuid().equals(GattUuids.irService))
    			this.dataService = service;
    		if(this.controlService != null && this.dataService != null)
    			break;
    	}
    }
    
    public final void fillReadingTypes() {
    	// Fill array list with the sensor types that should generate notifications.
       	this.readingTypes.clear();
    	SensorType temp = null;	    	
    	for(int i=0;i<SensorType.SENSOR_LIST.length;i++)
    	{
    		temp = SensorType.SENSOR_LIST[i];
    		// Only these two types from SENSOR_LIST are kept, in list order.
    		if(temp == SensorType.SIMPLE_KEYS || temp == SensorType.IR_TEMPERATURE)
    		{
    			this.readingTypes.add(temp);	    					
    		}
    	}
    }
    
    /**
     * Two passes: first each sensor's config characteristic gets its enable code, then
     * notifications are switched on through the client config descriptor.
     */
    public final void enableNotifications(BluetoothGatt gatt) {
    	// Enable notifications
    	// First configure sensors
    	Iterator it = this.readingTypes.iterator();
        while(it.hasNext()) {
    		SensorType type = (SensorType) it.next();
    		UUID service = type.getService();
        	UUID config = type.getConfig();
        	// A type without a config UUID ends the first pass; the types after it are not
        	// configured.
        	if(config == null) break;

			// Activate the sensor
        	if(!isSensorTag2)
        	{
    			// Only on the older tag: the barometer is configured and its calibration read
    			// before the regular enable write.
    			if(config.equals(SensorUuids.BAROMETER_CONFIG) && !this.isSensorTag2)
    			{
    				UUID barometerService = SensorType.BAROMETER.getService();
    				UUID barometerConfig = SensorType.BAROMETER.getConfig();
    				BluetoothGattService barometerGattService = this.gatt.getService(barometerService);
    				BluetoothGattCharacteristic configCharacteristic = barometerGattService.getCharacteristic(barometerConfig);
    				// Write 2 to the barometer configuration
    				writeByte(configCharacteristic,(byte)2);
    				// Read the calibration values
    				BluetoothGattCharacteristic calibration = barometerGattService.getCharacteristic(SensorUuids.BAROMETER_CALIBRATION);
    				// Parsed in onCharacteristicRead into BarometerSensor entries when exactly 16
    				// bytes arrive.
    				readCharacteristic(calibration);
    			}    			
        	}
    		BluetoothGattService gattService = gatt.getService(service);
			if(gattService != null) {
				BluetoothGattCharacteristic charac = gattService.getCharacteristic(config);
				writeByte(charac, type.getEnableCode());
			}
    	}
    	
    	/*
    	 * Everything is in place. Enable the notifications.
    	 */

    	List<BluetoothGattService> services = gatt.getServices();
    	this.services = services;
    	
    	it = this.readingTypes.iterator();
       while(it.hasNext()) {
    		SensorType type = (SensorType) it.next();
    		UUID service = type.getService();
        	UUID data = type.getData();
        	
        	BluetoothGattService gattService = gatt.getService(service);
        	if(gattService != null)
        	{
        		BluetoothGattCharacteristic charac = gattService.getCharacteristic(data);
        		// setCharacteristicNotification only enables delivery on the phone; the descriptor
        		// write is what makes the sensor send.
        		if (gatt.setCharacteristicNotification(charac, true))
				{
					BluetoothGattDescriptor desc = charac.getDescriptor(GattUuids.clientConfigDescriptor);
					if(desc != null)
					{
	        			desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(desc);
					}
				}
        	}
    	}
    }
    
    /**
     * Each characteristic field keeps its previous value when its service is absent.
     */
    public final void cacheServices(BluetoothGatt gatt) {
    	/**
    	 * Cache data for there important services.
    	 */
    	this.services = gatt.getServices();
    	BluetoothGattService currentService;
    	Iterator it = this.services.iterator();
    	while(it.hasNext()) {
    		currentService = (BluetoothGattService) it.next();
    		// Battery
    		if(currentService.getUuid().equals(GattUuids.batteryService)) {
    			this.batteryCharacteristic = currentService.getCharacteristic(GattUuids.batteryLevelCharacteristic);
    		}
    		else if(currentService.getUuid().equals(GattUuids.txPowerService)) {
    			this.txPowerCharacteristic = currentService.getCharacteristic(GattUuids.txPowerLevelCharacteristic);
    		}
    		else if(currentService.getUuid().equals(GattUuids.immediateAlertService)) {
    			this.buzzerCharacteristic = currentService.getCharacteristic(GattUuids.alertLevelCharacteristic);
    		}
    		else if(currentService.getUuid().equals(GattUuids.linkLossService)) {
    			// Link loss and immediate alert share the alert level characteristic UUID; the
    			// service it came from decides the field.
    			this.alertCharacteristic = currentService.getCharacteristic(GattUuids.alertLevelCharacteristic);
    			if(this.alertCharacteristic != null)
    			{
    				this.alertCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    				// Write AA in hex to the link loss alert level and enable its notifications
    				this.alertCharacteristic.setValue(170, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
    				if(gatt != null)
    				{
    					gatt.writeCharacteristic(this.alertCharacteristic);
    					gatt.setCharacteristicNotification(this.alertCharacteristic, true);
    				}
    			}
    		}
       }
    }


    /**
     * Returns true at once when already connected, and false without an adapter or address.
     */
    public final boolean connect(String address) {
    	/*
    	 * Connect to Gatt server. Initialize if needed.
    	 */
    	if(this.connected) return true;
    	if (bluetoothAdapter == null || address == null) {
    		Log.w("FenneVelBLE", "BluetoothAdapter not initialized or unspecified address.");
    		return false;
    	}
    	if (this.device == null) {
    		// Create instance of this Bluetooth device
    		this.device = bluetoothAdapter.getRemoteDevice(address);
    	}

    	if (this.gatt == null) {
    		// Start connection with device
    		this.connectedAddress = address;
    		// autoConnect false: a direct connection attempt; the result arrives in
    		// onConnectionStateChange.
    		this.gatt = this.device.connectGatt(FenneVelActivity.serviceInstance, false, this.gattCallback);
    	}

    	// Also reached right after connectGatt above, so a first call runs gatt.connect() too. For
    	// a different address the existing session is kept and true is returned.
    	if ((this.connectedAddress != null)  
    			&& address.equals(this.connectedAddress) && (this.gatt != null)) {
        	// Previously connected device. Try to reconnect.
    		Log.d("FenneVelBLE", "Re-use GATT connection" );
    		if (!gatt.connect()) {
    			Log.w("FenneVelBLE", "GATT re-connect failed.");
    			return false;				// Connection failed. Try again.
    		}
    		return true;

    	}
        return true;
    }

    
    public final BluetoothDevice getDevice() {return this.device;}
    
    /**
     * PebbleBee notifications only post message 13 with argument 1.
     */
    public final void handleValueChanged(String characteristicId, byte[] value, SensorDevice sensorDevice, BluetoothGattCharacteristic characteristic){
    	/*
    	 * Handles value changed event for the Sensors.
    	 */
    	if(sensorDevice.name.startsWith("PebbleBee")) {
    		// We are receiving Battery Level Indication
    		int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    		FenneVelActivity.mainHandler.post(new AgentMessage(13, this, null, 1));
    	}
    	else if(this.magnetometerPending && characteristicId.equals(SensorUuids.MAGNETOMETER_DATA.toString()))
        {
        	// The first magnetometer reading is kept as the zero offset.
        	Point3D temp = SensorType.MAGNETOMETER.convert(value, sensorDevice);
			OriginHolder.INSTANCE.origin = temp;
			this.magnetometerPending = false;
        }
    	if(this.barometerPending && characteristicId.equals(SensorUuids.BAROMETER_DATA.toString()))
    	{
            // The first barometer reading is kept as the reference.
    		Point3D temp = SensorType.BAROMETER.convert(value, sensorDevice);
        	BarometerSensor.INSTANCE.referencePressure = temp.x;
            this.barometerPending = false;
    	}

    	if(characteristicId.equals(SensorUuids.ACCELEROMETER_DATA.toString()))
    	{
        	String output = "";
        	Point3D temp = SensorType.ACCELEROMETER.convert(value, sensorDevice);
            output += valueFormat.format(temp.x)+"\n"+ valueFormat.format(temp.y)+"\n"+ valueFormat.format(temp.z) + "\n";
    	}

    	if(characteristicId.equals(SensorUuids.MAGNETOMETER_DATA.toString()))
    	{
        	String output = "";
        	Point3D temp = SensorType.MAGNETOMETER.convert(value, sensorDevice);
    		output += valueFormat.format(temp.x)+"\n"+valueFormat.format(temp.y)+"\n"+valueFormat.format(temp.z) + "\n";
    	}

    	if(characteristicId.equals(SensorUuids.LUXOMETER_DATA.toString()))
    	{
        	String output = "";
        	Point3D temp = SensorType.LUXOMETER.convert(value, sensorDevice);
    		output += valueFormat.format(temp.x)+"\n";
    	}
    	
    	if(characteristicId.equals(SensorUuids.GYROSCOPE_DATA.toString()))
    	{
        	String output = "";
        	Point3D temp = SensorType.GYROSCOPE.convert(value, sensorDevice);
    		output += valueFormat.format(temp.x)+"\n"+valueFormat.format(temp.y)+"\n"+valueFormat.format(temp.z)+"\n";
    	}

    	if(characteristicId.equals(SensorUuids.IR_TEMPERATURE_DATA.toString()))
    	{
        	Point3D temp = SensorType.IR_TEMPERATURE.convert(value, sensorDevice);
    		// Of these readings only IR temperature is stored, e.g. "Amb=+23.50,Obj=+19.25".
    		this.status = "Amb=" + valueFormat.format(temp.x) + ",Obj=" + valueFormat.format(temp.y);
    	}

    	if(characteristicId.equals(SensorUuids.HUMIDITY_DATA.toString()))
    	{
        	String output = "";
        	Point3D temp = SensorType.HUMIDITY.convert(value, sensorDevice);
    		output += valueFormat.format(temp.x)+"\n";
    	}
    	
    	if (characteristicId.equals(SensorUuids.BAROMETER_DATA.toString()))  {
    		String output = "";
        	Point3D temp = SensorType.BAROMETER.convert(value, sensorDevice);
			// Difference to the first barometer reading, divided by 12 and negated: 101200 against
			// 101224 gives -24, so height 2.0.
			double height = temp.x - BarometerSensor.INSTANCE.referencePressure;
			height = -(height/12.0);
			height = Math.round(height*10.0)/10.0;	// rounded to one decimal
        	output += valueFormat.format(temp.x/100.0) + "\n" + height;
    	}
		
    	if(characteristicId.equals(SensorUuids.SIMPLE_KEYS_DATA.toString()))
    	{	
			// Only the low two bits go to convertKeys, but the message carries the whole byte;
			// bytes 0x80 to 0xFF are negative as Java bytes and post nothing.
			byte keys = value[0];
			// Mask off the key state bits so we don't set reserved bits
			SensorToggle simpleKeys = SensorType.SIMPLE_KEYS.convertKeys((byte) (keys & 0x03), sensorDevice);
	       	switch (simpleKeys) {

	       	case OFF_ON:
	       	case ON_OFF:
	       	case ON_ON:
        		break;
	       	case OFF_OFF:
	       	default:
	       		break;
	        }
			
			if(keys > 0)
			FenneVelActivity.mainHandler.post(new AgentMessage(13, this, null, keys));
    	}
     }

    public final String getDistanceDescription() {
    	// Distance to the beacon with its proximity, e.g. "1.20 m,NEAR"
    	String description = "Not Supported";
    	// Without a beacon the result is "Not Supported". The distance uses the default locale, so
    	// its separators follow it.
    	if(this.beacon != null)
    	{
    		double accuracy = this.beacon.getAccuracy();
    		String distance = String.format("%1$,.2f", accuracy);
    		ProximityZone proximity = BeaconUtils.toProximityZone(accuracy);
    		if(proximity == ProximityZone.IMMEDIATE)
    			description = distance + " m,IMMEDIATE";
    		else if(proximity == ProximityZone.NEAR)
    			description = distance + " m,NEAR";
    		else if(proximity == ProximityZone.FAR)
    			description = distance + " m,FAR";
    		else
    			description = distance + " m,UNKNOWN";
    	}
    	return description;
    }

}
