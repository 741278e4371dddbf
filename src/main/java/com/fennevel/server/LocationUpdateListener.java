/*
 * Receives location callbacks and stores latitude and longitude in CommandDispatcher's static
 * fields. It then posts message type 18, so AgentMessage sends the coordinates to the server right
 * away.
 */
package com.fennevel.server;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Stores GPS/network location updates in CommandDispatcher and posts a location refresh.
 */
final class LocationUpdateListener implements LocationListener {
	
	@Override
	public final void onLocationChanged(Location location) {
		if (location != null)
			try {
				CommandDispatcher.geoLatitude =location.getLatitude();
				CommandDispatcher.geoLongitude=location.getLongitude();
				// 18: location refresh
				FenneVelActivity.mainHandler.post(new AgentMessage(18, null, null, 0));
			} catch (Exception ex) {
				/* do nothing */
			}
	}
	
	@Override
	public final void onProviderDisabled(String provider) {
		// A disabled provider resets both coordinates to 0.0 and still posts a refresh, so the
		// server receives 0.0,0.0.
		CommandDispatcher.geoLatitude = 0.0;
		CommandDispatcher.geoLongitude= 0.0;
		FenneVelActivity.mainHandler.post(new AgentMessage(18,null,null,0));
	}
	
	@Override
	public final void onProviderEnabled(String provider) {
		/* no-op */
	}
	
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		/* no-op */
	}
}
