package com.fennevel.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The agent's link to its server: the command connection, which carries the agent's reports, and
 * the GUI connection, on which the server's GUI sends requests. Each logs in with its first line,
 * LOGIN, the connection's kind (COMMAND or GUI), the user, the password and the agent's name,
 * separated by tabs; the server answers OK, or refuses with any other line.
 */
final class AgentServer {
	private static final int TIMEOUT_MILLIS=5000;

	public boolean connected=false;
	public boolean guiConnected=false;
	public boolean closing=false;
	public BufferedReader reader=null;
	public BufferedReader guiReader=null;
	public Writer guiWriter=null;
	public Socket guiSocket=null;
	private Socket socket=null;
	private Writer writer=null;

	/**
	 * Connects and logs in both connections, then starts the ConnectionReader. Never throws: on any
	 * failure connected stays false.
	 */
	public AgentServer(int port, String userName, String userPassword, boolean useSsl, String serverAddress, String yourName) {
		try {
			socket=open(serverAddress, port, useSsl);
			reader=new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			writer=new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!login(socket, reader, writer, "COMMAND", userName, userPassword, yourName)) {
				shutdown(false);
				return;
			}
			guiSocket=open(serverAddress, port, useSsl);
			guiReader=new BufferedReader(new InputStreamReader(guiSocket.getInputStream(), StandardCharsets.UTF_8));
			guiWriter=new BufferedWriter(new OutputStreamWriter(guiSocket.getOutputStream(), StandardCharsets.UTF_8));
			if (!login(guiSocket, guiReader, guiWriter, "GUI", userName, userPassword, yourName)) {
				shutdown(false);
				return;
			}
			connected=true;
			guiConnected=true;
			System.out.println("Agent logged in to "+serverAddress+":"+port+" as "+yourName);
			new ConnectionReader(this);
		} catch (Exception ex) {
			reportError(ex);
			shutdown(false);
		}
	}

	/**
	 * With useSsl a TLS connection whose host name AllHostsVerifier must accept.
	 */
	private static Socket open(String serverAddress, int port, boolean useSsl) throws IOException {
		if (serverAddress==null || serverAddress.length()==0)
			throw new UnknownHostException("no server address");
		Socket plain=new Socket();
		plain.connect(new InetSocketAddress(serverAddress, port), TIMEOUT_MILLIS);
		if (!useSsl)
			return plain;
		SSLSocket secure=(SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, serverAddress, port, true);
		secure.startHandshake();
		if (!new AllHostsVerifier().verify(serverAddress, secure.getSession())) {
			secure.close();
			throw new SSLPeerUnverifiedException("server's certificate does not match "+serverAddress);
		}
		return secure;
	}

	private static boolean login(Socket connection, BufferedReader in, Writer out, String kind,
			String userName, String userPassword, String yourName) throws IOException {
		out.write("LOGIN\t"+kind+"\t"+userName+"\t"+userPassword+"\t"+yourName+"\n");
		out.flush();
		connection.setSoTimeout(TIMEOUT_MILLIS);
		String answer=in.readLine();
		connection.setSoTimeout(0);
		if ("OK".equals(answer))
			return true;
		System.out.println("Server refused the "+kind+" login: "+answer);
		return false;
	}

	/**
	 * Sends one line on the command connection; false when it could not be sent.
	 */
	public synchronized boolean sendCommand(String command) {
		if (writer==null || closing)
			return false;
		try {
			writer.write(command+"\n");
			writer.flush();
			System.out.println("Sent: "+command);
			return true;
		} catch (IOException ex) {
			reportError(ex);
			return false;
		}
	}

	/**
	 * Closes both connections; lost tells that the link broke while it was up, rather than being
	 * replaced or refused. A second call does nothing.
	 */
	public synchronized void shutdown(boolean lost) {
		if (closing)
			return;
		closing=true;
		connected=false;
		guiConnected=false;
		if (lost)
			System.out.println("Connection to the server lost; the next tick connects again");
		try {
			if (socket!=null)
				socket.close();
			if (guiSocket!=null)
				guiSocket.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Errors after shutdown, such as the reader's closed socket, are only printed.
	 */
	public void reportError(Exception ex) {
		System.out.println("Agent connection error: "+ex.getMessage());
		if (closing)
			return;
		FenneVelActivity.statusMessage="Connection error: "+ex.getMessage();
		if (FenneVelActivity.instance!=null)
			FenneVelActivity.postRefresh();
	}
}
