package com.fennevel.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Every handler finds the device by the gatt's address, so events for devices not in the list are
 * dropped.
 */
final class SensorGattCallback extends BluetoothGattCallback {
	/*
	 * Implements callback methods for GATT events that the app cares about. For example,
	 * connection change, services discovered, and value read or changed.
	 */
 	final SensorDevice sensor;
 	SensorGattCallback(SensorDevice sensorDevice){sensor = sensorDevice;}

	@Override 
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Events that arrive before connect() stored the session are only logged.
		if(this.sensor.gatt == null)
		{
			Log.e("FenneVelBLE", "mBluetoothGatt not created!");
		}
		else {
    		BluetoothDevice device = gatt.getDevice();
    		String address = device.getAddress();
        	SensorDevice sensorDevice = SensorDevice.findByDevice(device);
        	if(sensorDevice != null) {
    			Log.d("FenneVelBLE", "onConnectionStateChange (" + address + ") " + newState + " status: " + status);
         		try {
        			switch (newState) {
        			case BluetoothProfile.STATE_CONNECTED:
        				// The connected flag makes each transition post once: message 12 on
        				// connect, message 11 on disconnect.
        				if(!sensorDevice.connected)
        				{
	    					sensorDevice.connected = true;
	        				FenneVelActivity.mainHandler.post(new AgentMessage(12, sensorDevice, gatt, 0));
        				}
        				break;
        			case BluetoothProfile.STATE_DISCONNECTED:
        				if(sensorDevice.connected)
        				{
	   	      				sensorDevice.status = "unknown,sensor disconnected" ; 
	        				sensorDevice.connected = false;
	        				FenneVelActivity.mainHandler.post(new AgentMessage(11, sensorDevice, null, 0));
        				}
        				break;
        			default:
        				Log.e("FenneVelBLE", "New state not processed: " + newState);
        				break;
	        		}
         		}
         		catch(NullPointerException e) {
         			e.printStackTrace();
         		}
    		}
		}
	}

	@Override 
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothDevice device = gatt.getDevice();
    	SensorDevice sensorDevice = SensorDevice.findByDevice(device);
    	if(sensorDevice != null)
    		FenneVelActivity.mainHandler.post(new AgentMessage(14, sensorDevice, gatt, status));
	}
	
	@Override 
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
    	SensorDevice sensorDevice = SensorDevice.findByDevice(gatt.getDevice());
    	if(sensorDevice != null) {
        	String characteristicId = characteristic.getUuid().toString();
        	
    		byte[] data = characteristic.getValue();
        	if(sensorDevice.name.startsWith("PebbleBee")) {
        		// We are receiving Battery Level Indication
        		if(characteristicId.equalsIgnoreCase(GattUuids.batteryLevelCharacteristic.toString()))
        		{
        			// One unsigned byte at offset 0, so pebbleLevel ends up between 0 and 255.
        			int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					sensorDevice.pebbleLevel = value;
        		}
        	}
        	else {
		        if(characteristicId.equals(SensorUuids.FIRMWARE_REVISION.toString()))
		        {
		        	// The first three bytes as text in the platform charset, e.g. "1.5"; needs at
		        	// least three bytes.
		        	sensor.firmwareVersion = new String(data,0,3);
		        }
		        if(!sensorDevice.isSensorTag2 && characteristicId.equals(SensorUuids.BAROMETER_CALIBRATION.toString()))
		        {
		        	// Eight little-endian 16-bit calibration values.
		        	if(data.length == 16)
		        	{
		        		List entries = new ArrayList();
			        	// The first four are unsigned: bytes 0x10, 0x80 give 0x8010 = 32784.
			        	for(int i=0;i<8;i += 2)
			        	{
			        		int result = data[i]&0xFF;
			        		int temp = data[i+1]&0xFF;
			        		temp = temp << 8;
			        		result += temp;
			        		entries.add(result);
			        	}
			        	// The upper four values use a signed high byte
			        	for(int i=8;i<16;i += 2)
			        	{
			        		int result = data[i]&0xFF;
			        		// No mask, so the high byte keeps its sign: bytes 0x10, 0x80 give
			        		// -32752.
			        		int temp = data[i+1];
			        		temp = temp << 8; 
			        		result += temp;
			        		entries.add(result);
			        	}
			        	BarometerSensor.INSTANCE.entries = entries;
		        	}
		        }   	    	 
        	}
    	}
 	}
	
	@Override 
	public final void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}
	
	@Override 
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
    	SensorDevice sensorDevice = SensorDevice.findByDevice(gatt.getDevice());
    	if(sensorDevice != null) {
        	String characteristicId = characteristic.getUuid().toString();
    		byte[] data = characteristic.getValue();
    		sensorDevice.handleValueChanged(characteristicId, data, sensorDevice, characteristic);
    	}
	}
	
	@Override 
	public final void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
	}
	
	@Override 
    public final void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
    	Log.i("FenneVelBLE", "onDescriptorWrite: " + descriptor.getUuid().toString());
  	}
	
	@Override 
	public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		SensorDevice sensorDevice = SensorDevice.findByDevice(gatt.getDevice());
		if(sensorDevice != null)
		{
			// RSSI is kept only from successful reads.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.d("FenneVelBLE", String.format("BluetoothGatt ReadRssi[%d]", rssi));
				sensorDevice.rssi = rssi;
			}
		}
	}
	
}
