package com.fennevel.server;

import android.widget.Toast;

/**
 * Re-shows a Toast once a second while the activity keeps a reference to this thread.
 */
final class RepeatingToast extends Thread {
	String message;
	Toast toast;
	
	public RepeatingToast(String message) {
		this.message=message;
		// Set before the null checks, so toastThread changes even when no thread starts.
		FenneVelActivity.toastThread=this;
		if (FenneVelActivity.appContext ==null || this.message==null)
			return;
		try {
			toast=Toast.makeText(FenneVelActivity.appContext, this.message, Toast.LENGTH_SHORT);
			if (toast==null) return;
			toast.show();
		} catch (Exception ex) {System.out.println("exception maling toast="+message+" "+ex.getMessage()); return;}
		start();
		
	}
	
	@Override
	public final void run() {
		// Shows while this is the activity's toastThread; a newer toast or a touch ends it.
		while (FenneVelActivity.toastThread == this) {
			try {
				sleep(1000);
				toast.show();
			} catch (InterruptedException ex) {/* do nothing */}
		}
	}
}
