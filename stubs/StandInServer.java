/*
 * Stand-in for the agent's server, which commands other machines and is not rebuilt here. It
 * takes the agent's two connections, checks each login line (LOGIN, kind, user, password, name,
 * separated by tabs) against the user and password it was started with and answers OK or BAD,
 * prints every line the agent sends, sends each line typed on its standard input to the agent's
 * GUI connection, and prints the agent's answers.
 *
 * Start: java stubs/StandInServer.java PORT USER PASSWORD [KEYSTORE STOREPASS]
 * With a PKCS12 key store it speaks TLS.
 */
package com.fennevel.stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	private final ServerSocket server;
	private final String user;
	private final String password;
	private volatile Writer gui;
	/** Every line this server prints, for whoever watches it. */
	public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

	public StandInServer(ServerSocket server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
		Thread acceptor = new Thread(this::accept);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 5) {
			System.out.println("usage: java stubs/StandInServer.java PORT USER PASSWORD [KEYSTORE STOREPASS]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		StandInServer stub = new StandInServer(args.length == 5 ? tls(port, args[3], args[4]) : new ServerSocket(port), args[1], args[2]);
		stub.print("stand-in server on port " + port + (args.length == 5 ? " over TLS" : ""));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null; )
			stub.sendToGui(line);
		// No more input: keep serving until the process is ended.
		Thread.currentThread().join();
	}

	public static ServerSocket tls(int port, String keyStore, String storePass) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, storePass.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, storePass.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context.getServerSocketFactory().createServerSocket(port);
	}

	/** Sends one line to the agent's latest GUI connection. */
	public void sendToGui(String line) throws IOException {
		Writer out = gui;
		if (out == null) {
			print("no GUI connection to send to: " + line);
			return;
		}
		synchronized (out) {
			out.write(line + "\n");
			out.flush();
		}
		print("to GUI: " + line);
	}

	public void close() throws IOException {
		server.close();
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket));
				connection.setDaemon(true);
				connection.start();
			} catch (IOException ex) {
				if (!server.isClosed())
					print("accept failed: " + ex.getMessage());
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			String first = in.readLine();
			String[] login = first == null ? new String[0] : first.split("\t", -1);
			boolean accepted = login.length == 5 && login[0].equals("LOGIN") && login[2].equals(user) && login[3].equals(password);
			String kind = login.length > 1 ? login[1] : "?";
			String name = login.length > 4 ? login[4] : "?";
			print((accepted ? "login accepted: " : "login refused: ") + kind + " " + name);
			out.write(accepted ? "OK\n" : "BAD\n");
			out.flush();
			if (!accepted)
				return;
			if (kind.equals("GUI"))
				gui = out;
			for (String line; (line = in.readLine()) != null; )
				print(kind + " " + name + ": " + line);
			print(kind + " connection of " + name + " closed");
		} catch (IOException ex) {
			print("connection failed: " + ex.getMessage());
		}
	}
}
