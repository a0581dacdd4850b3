package seltato;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The server sockets the process listens on, each with the thread that registered it and the name
 * of its server, for the server information page.
 */
public final class ServerSocketRegistry {

	private static final List<ServerSocket> sockets = new ArrayList<>();
	private static final List<String> threads = new ArrayList<>();
	private static final List<String> names = new ArrayList<>();

	private ServerSocketRegistry() {
	}

	public static void register(ServerSocket socket) {
		registerNamed(socket, Thread.currentThread().getName());
	}

	public static synchronized void registerNamed(ServerSocket socket, String serverName) {
		sockets.add(socket);
		threads.add(Thread.currentThread().getName());
		names.add(serverName);
	}

	public static synchronized int count() {
		return sockets.size();
	}

	public static synchronized Iterator<ServerSocket> sockets() {
		return new ArrayList<>(sockets).iterator();
	}

	public static synchronized String getThread(int index) {
		return threads.get(index);
	}

	public static synchronized String getServerName(int index) {
		return names.get(index);
	}

	/** The thread that registered the socket, or null for a socket not registered. */
	public static synchronized String getThread(ServerSocket socket) {
		int index = sockets.indexOf(socket);
		return index < 0 ? null : threads.get(index);
	}

	/** The name of the socket's server, or null for a socket not registered. */
	public static synchronized String getServerName(ServerSocket socket) {
		int index = sockets.indexOf(socket);
		return index < 0 ? null : names.get(index);
	}
}
