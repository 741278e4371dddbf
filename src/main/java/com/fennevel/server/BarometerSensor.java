package com.fennevel.server;

import java.util.ArrayList;
import java.util.List;

/** Singleton holding the barometer's reference pressure and calibration values. */
enum BarometerSensor {
	INSTANCE;
	/**
	 * The first pressure reading, in Pa; heights are measured from it.
	 */
	double referencePressure=0.0;
	/**
	 * The calibration values c1 to c8 of the SensorTag's barometer, as Integers.
	 */
	List entries=new ArrayList();
}
