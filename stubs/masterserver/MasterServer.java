// Stand-in for the game's master server (not rebuilt): an HTTP server on loopback that answers
// every request with the room address it was given.
package masterserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class MasterServer {
	private final HttpServer _server;
	private final AtomicInteger _requests = new AtomicInteger();

	public MasterServer(String room) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", exchange -> {
			_requests.incrementAndGet();
			byte[] body = room.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		_server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public int requests() {
		return _requests.get();
	}

	public void stop() {
		_server.stop(0);
	}
}
