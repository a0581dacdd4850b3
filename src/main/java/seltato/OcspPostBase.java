package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * One HTTP request to a server such as an OCSP responder: a POST of the body with its content type, or a GET without
 * a body.
 */
public class OcspPostBase {

    private final URL url;
    private final int timeoutSeconds;
    private final String authorization;
    private final byte[] body;
    private final String contentType;
    private final Proxy proxy;

    /**
     * @param authorization the value of the Authorization header, may be null
     * @param body the body to post, null for a GET
     * @param proxy the proxy, null for a direct connection
     */
    public OcspPostBase(String url, int timeoutSeconds, String authorization, byte[] body, String contentType, Proxy proxy)
            throws MalformedURLException, IOException, ServiceException {
        this.url = new URL(url);
        if (!this.url.getProtocol().startsWith("http")) {
            throw new ServiceException("Only HTTP and HTTPS URLs can be requested: " + url);
        }
        this.timeoutSeconds = timeoutSeconds;
        this.authorization = authorization;
        this.body = body;
        this.contentType = contentType;
        this.proxy = proxy;
    }

    /**
     * Sends the request and returns the body of the answer.
     *
     * @param acceptErrorStatus whether an answer with a status of 400 or more is returned rather than refused
     * @throws ServiceException if the server answers with an error status that is not accepted
     */
    public byte[] send(boolean acceptErrorStatus) throws IOException, ServiceException {
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        try {
            con.setConnectTimeout(timeoutSeconds * 1000);
            con.setReadTimeout(timeoutSeconds * 1000);
            if (authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }
            if (contentType != null) {
                con.setRequestProperty(body == null ? "Accept" : "Content-Type", contentType);
            }
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = con.getResponseCode();
            if (status >= 400 && !acceptErrorStatus) {
                throw new ServiceException(status, "The server " + url.getHost() + " answered " + status + " " + con.getResponseMessage());
            }
            try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
                return in == null ? new byte[0] : in.readAllBytes();
            }
        } finally {
            con.disconnect();
        }
    }
}
