package com.fennevel.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds BluetoothLeDevice objects from a Parcel for Android's Parcelable mechanism.
 */
final class BluetoothLeDeviceCreator implements Parcelable.Creator
{
	@Override 
	public final Object createFromParcel(Parcel in) {return new BluetoothLeDevice(in);}

	@Override 
	public final Object[] newArray(int size) {return new BluetoothLeDevice[size];}
}
