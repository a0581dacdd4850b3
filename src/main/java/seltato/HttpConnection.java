package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/** The client connection that a request is read from and its response written to. */
public interface HttpConnection {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	InetAddress getRemoteAddress();

	boolean isSocketClosed();
}
