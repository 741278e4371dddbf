package com.fennevel.server;

import java.io.IOException;
import java.io.Writer;

/**
 * Handles one request line from the server's GUI: CommandDispatcher runs it, and its answer goes
 * back as one line.
 */
final class RequestHandler {

	public RequestHandler(AgentServer connection, String request, Writer writer) {
		String answer=CommandDispatcher.dispatch(request);
		try {
			writer.write(answer+"\n");
			writer.flush();
		} catch (IOException ex) {
			connection.reportError(ex);
		}
	}
}
