package com.fennevel.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs the agent: its ALIVE timer, the watchdog and the location updates.
 */
public final class FenneVelService extends Service {
	/**
	 * Seconds between type-2 ticks, and between watchdog checks: over three ticks.
	 */
	static final int TICK_SECONDS=10;
	static final int WATCHDOG_SECONDS=40;

	@Override
	public void onCreate() {
		super.onCreate();
		FenneVelActivity.serviceInstance=this;
		FenneVelActivity.appContext=getApplicationContext();
		if (FenneVelActivity.mainHandler==null)
			FenneVelActivity.mainHandler=new Handler(Looper.getMainLooper());
		FenneVelActivity.loadPreferences();
		FenneVelActivity.running=true;
		if (FenneVelActivity.bleEnabled)
			SensorDevice.initBluetooth();
	}

	/**
	 * The timers start once, however often the service is started; again only after they ended
	 * with a destroyed service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (FenneVelActivity.aliveTimer==null || !FenneVelActivity.aliveTimer.isAlive()) {
			FenneVelActivity.startTime=System.currentTimeMillis();
			FenneVelActivity.aliveTimer=new IntervalTimer(TICK_SECONDS, new AgentMessage(2, null, null, 0));
			new IntervalTimer(WATCHDOG_SECONDS, new AgentMessage(6, null, null, 0));
			FenneVelActivity.mainHandler.post(new AgentMessage(8, null, null, 0));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		FenneVelActivity.running=false;
		super.onDestroy();
	}
}
