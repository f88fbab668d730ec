package io.wings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MasterConnection {
	// The master server's address; the system property "wings.master" points it elsewhere.
	private static final String MASTER_ADDRESS = "http://arcade.example/master";

	static volatile String roomAddress;
	static volatile boolean addressReceived = false;

	// Asks the master server for a room off the main thread; the answer's body is the room address.
	public static void fetchServer(Runnable callback) {
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wings.master", MASTER_ADDRESS)).openConnection();
				try (InputStream in = connection.getInputStream()) {
					roomAddress = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				} finally {
					connection.disconnect();
				}
				addressReceived = true;
				callback.run();
			} catch (Exception e) {
				// The next fetch asks again.
			}
		}).start();
	}
}
