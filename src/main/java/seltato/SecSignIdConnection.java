package seltato;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Objects;

import welroren.secpki.api.SecPKIResponse;

public class SecSignIdConnection extends WebServerConnection {
  private byte[] responseBytes;
  
  public SecSignIdConnection(SecSignIdServer channel, Socket socket) {
    super(channel, socket);

    this.connectionName = "SecSignID-Conn-" + connectionCounter;

    this.setName(channel.getName() + ">" + this.getConnectionName());
  }

  @Override
  protected HttpRequestContext newRequest() {
    return new SecSignIdWebConnection(this);
  }
  
  public String getConnectionDescription() {
    return "SecSign ID Server Connection";
  }

  @Override
  public void sendApiResponse(SecPKIResponse response) throws ServiceException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      this.writeApiResponse(response, false, baos);
      this.responseBytes = baos.toByteArray();
    } catch (Exception ex) {
      Log.error(ex);
      throw new ServiceException("Could not write the SecPKI API response into a byte array for HTTP: " + ex.getMessage());
    }
  }
  
  public byte[] getResponseBytes() {
    return Objects.requireNonNull(this.responseBytes, "There is no SecPKI API response to sent via HTTP.");
  }
}
