package seltato;

import java.net.Socket;

/**
 * A connection of a client of the ID server's older web interface. HandlerFactory hands its
 * requests to a {@link LegacyHandler}; the servers of this program open none.
 */
public class LegacyConnection extends SecSignIdConnection {

	public LegacyConnection(SecSignIdServer server, Socket socket) {
		super(server, socket);
	}
}
