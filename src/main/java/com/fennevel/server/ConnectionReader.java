/*
 * Runs a background thread that reads lines from an AgentServer's GUI reader and starts a
 * RequestHandler with the GUI writer for each non-empty line. Each line also refreshes
 * FenneVelActivity.lastCheckTime. When the loop ends, the streams and socket are closed and
 * nulled, and the connection is shut down.
 */
package com.fennevel.server;

import java.io.IOException;

/**
 * Reads lines from the server's GUI connection and hands each to a RequestHandler.
 */
final class ConnectionReader extends Thread {
	
	public AgentServer connection;
	
	public ConnectionReader(AgentServer connection) {
		this.connection=connection;
		// The thread starts inside the constructor, so reading begins before the caller gets the
		// object back.
		start();
	}
	
	@Override
	public final void run() {
		try {
			while (!(connection.closing||connection.reader==null||connection.guiReader==null)) {
				String reading=connection.guiReader.readLine();
				if (reading==null) {
					connection.guiConnected=false;
					connection.reportError(new IOException("5: Server closed gui  connection"));
					break;
				}
				if (reading.startsWith("BAD") && reading.length()<=10) {
					// A short BAD reply closes only the connection that is currently active. On an
					// older connection the line falls through to the checks below.
					if (FenneVelActivity.connection==connection) {
						connection.guiConnected=false;
						connection.reportError(new IOException("99: Server send BAD,close connections!!!"));
						break;
					}
				}
				if (connection.closing||!(connection.connected && connection.guiConnected && !connection.closing
						  && ((FenneVelActivity.connection ==null || !FenneVelActivity.connection.closing))))
					break;
				else
					FenneVelActivity.lastCheckTime=System.currentTimeMillis();
				// Text from the first CR or LF onward is cut off.
				int lineEndIndex=StringUtils.indexOfAny(reading,"\r\n");
				if (lineEndIndex>=0)
					reading=reading.substring(0, lineEndIndex);
				if (reading.length()==0)
					continue;
				else
					new RequestHandler(connection, reading, connection.guiWriter);
			}
		} catch (IOException ex) {
			connection.reportError(ex);
		}
		try {
			if (connection.guiWriter!=null)
				connection.guiWriter.close();
			if (connection.guiReader!=null)
				connection.guiReader.close();
			if (connection.guiSocket!=null)
				connection.guiSocket.close();
		} catch (IOException ex) {
		}
		connection.guiConnected=false;
		connection.guiReader=null;
		connection.guiWriter=null;
		connection.guiSocket=null;
		try {
			connection.shutdown(true);
		} catch (Exception exx) {System.out.println(
				"Exception in ShutDownWinServer while ending RunAgentGuiProc");}
	}	
}
