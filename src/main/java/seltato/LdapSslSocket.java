package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * A TLS socket, as a plain Socket for the code that reads and writes it (the LDAP client, the web
 * server connection), that also gives the certificates the peer presented.
 */
public class LdapSslSocket extends Socket {

	private final SSLSocket ssl;

	/**
	 * Connects to host:port and completes the handshake, offering serverName by SNI. With
	 * verifyHostName set the server certificate must also name the host.
	 */
	public LdapSslSocket(KeyManager[] keyManagers, TrustManager[] trustManagers, String[] protocols, String host,
			int port, boolean verifyHostName, String serverName) throws IOException, GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, RequestContext.getSecureRandom());
		ssl = (SSLSocket) context.getSocketFactory().createSocket(host, port);
		try {
			if (protocols != null && protocols.length > 0)
				ssl.setEnabledProtocols(protocols);
			SSLParameters parameters = ssl.getSSLParameters();
			if (serverName != null)
				parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
			if (verifyHostName)
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
		} catch (IOException | RuntimeException e) {
			try {
				ssl.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	/** Wraps a TLS socket that a server socket accepted. */
	public LdapSslSocket(SSLSocket accepted) {
		ssl = accepted;
	}

	/** The certificates the peer presented, its own first, or null when it presented none. */
	public CertificateParser[] getPeerCertificates() throws ParseException {
		java.security.cert.Certificate[] chain;
		try {
			chain = ssl.getSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
		CertificateParser[] result = new CertificateParser[chain.length];
		for (int i = 0; i < chain.length; i++) {
			try {
				result[i] = new CertificateParser(((X509Certificate) chain[i]).getEncoded());
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}
		return result;
	}

	@Override public InputStream getInputStream() throws IOException { return ssl.getInputStream(); }
	@Override public OutputStream getOutputStream() throws IOException { return ssl.getOutputStream(); }
	@Override public synchronized void close() throws IOException { ssl.close(); }
	@Override public boolean isClosed() { return ssl.isClosed(); }
	@Override public boolean isConnected() { return ssl.isConnected(); }
	@Override public boolean isOutputShutdown() { return ssl.isOutputShutdown(); }
	@Override public boolean isInputShutdown() { return ssl.isInputShutdown(); }
	@Override public void shutdownOutput() throws IOException { ssl.shutdownOutput(); }
	@Override public InetAddress getInetAddress() { return ssl.getInetAddress(); }
	@Override public int getPort() { return ssl.getPort(); }
	@Override public synchronized void setSoTimeout(int timeout) throws SocketException { ssl.setSoTimeout(timeout); }
	@Override public synchronized int getSoTimeout() throws SocketException { return ssl.getSoTimeout(); }
}
