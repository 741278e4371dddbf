package com.fennevel.server;

/***
 * Posts a task to the main handler every given number of seconds
 * while the agent is running.
 */
final class IntervalTimer extends Thread {
	AgentMessage task;
	int intervalMillis;
	boolean running=true;
	
	/**
	 * seconds is the interval. The thread starts here, so the first post comes one interval later.
	 */
	public IntervalTimer(int seconds, AgentMessage task) {
		intervalMillis= seconds * 1000;
		this.task = task;
		start();
	}
	
	@Override
	public final void run() {
		while (FenneVelActivity.running && running) {
			try {
				sleep(intervalMillis);
				FenneVelActivity.mainHandler.post(task);
			} catch (Exception ie)
			{System.out.println("Uncaught exception insire Intervaltimer ");}
		}
	}
}
