package com.fennevel.server;

/**
 * Broad distance bucket for an iBeacon reading.
 */
enum ProximityZone {
	/**
	 * Listed nearest first; UNKNOWN is what BeaconUtils returns for a negative distance.
	 */
	IMMEDIATE,NEAR,FAR,UNKNOWN;
}
