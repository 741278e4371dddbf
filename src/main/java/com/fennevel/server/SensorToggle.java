package com.fennevel.server;

/**
 * State of the SensorTag's two keys, in the order of the key bits' value 0 to 3.
 */
enum SensorToggle {
	OFF_OFF, OFF_ON, ON_OFF, ON_ON;
}
