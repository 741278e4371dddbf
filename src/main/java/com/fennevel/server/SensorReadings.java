/*
 * Holds process-wide static statistics for temperature, humidity, light and battery readings. The
 * class has no methods, so other code reads and updates the fields directly.
 */
package com.fennevel.server;

/**
 * Shared statistics of sensor readings.
 */
public final class SensorReadings {
	
	/**
	 * -1 for values and false for the Ready flags mean that no reading has been stored yet.
	 */
	public static float minTemperature=-1;
	public static float maxTemperature=-1;
	public static float avgTemperature=-1;
	public static float lastTemperature=-1;
	public static boolean temperatureReady=false;
	
	/**
	 * Each group pairs a timestamp with a count, and both stay zero until a reading arrives.
	 */
	public static long temperatureTime=0;
	public static int temperatureCount=0;
	
	public static float minHumidity=-1;
	public static float maxHumidity=-1;
	public static float avgHumidity=-1;
	public static boolean humidityReady=false;
	
	public static long humidityTime=0;
	public static int humidityCount=0;
	
	public static float minLight=-1;
	public static float maxLight=-1;
	public static float avgLight=-1;
	public static float lastLight=-1;
	public static float peakLight=-1;
	public static boolean lightReady=false;
	
	public static long lightTime=0;
	public static int lightCount=0;
	
	public static float minBattery=-1;
	public static boolean batteryReady=false;
	
	public static long batteryTime=0;
	public static int batteryCount=0;
	
	public static float lastBattery=-1;
}
