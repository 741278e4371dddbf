package com.fennevel.server;

import java.io.File;

public final class FileUtils {
	/**
	 * Stops at the first child that fails to delete and returns false; the directory itself is
	 * then kept.
	 */
	static boolean deleteRecursive(File fileOrDirectory) {
	    boolean delStatus = false;   // and default return status    
	    if (fileOrDirectory.isDirectory())
	    for (File child : fileOrDirectory.listFiles()) {
	        delStatus = deleteRecursive(child);
	        if (!delStatus) return delStatus;
	    }
	    delStatus = fileOrDirectory.delete();
	    return delStatus;
	}
}
