/*
 * SecSign ID connection for the portal server: each new request gets a
 * SecSignPortalRequestContext, and the description names the portal server.
 */
package seltato;

import java.net.Socket;

public class SecSignPortalConnection extends SecSignIdConnection {
  public SecSignPortalConnection(SecSignIdServer server, Socket socket) {
    super(server, socket);
  }

  @Override
  protected HttpRequestContext newRequest() {
    return new SecSignPortalRequestContext(this);
  }
  
  @Override
  public String getConnectionDescription() {
    return "SecSign Portal Server Connection";
  }
}
