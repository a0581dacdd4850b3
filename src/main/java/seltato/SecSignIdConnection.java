package seltato;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Objects;

import welroren.secpki.api.SecPKIResponse;

public class SecSignIdConnection extends WebServerConnection {
  private byte[] responseBytes;
  
  public SecSignIdConnection(SecSignIdServer server, Socket socket) {
    super(server, socket);

    this.connectionName = "SecSignID-Conn-" + connectionCounter;

    this.setName(server.getName() + ">" + this.getConnectionName());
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
  // ----------------------------------------------------------------------------- SecPKI API session

  private welroren.secpki.api.SecPKIRequest apiRequest;

  /** Takes the SecPKI API request that this connection answers next. */
  public void beginRequest(welroren.secpki.api.SecPKIRequest request, boolean soap) {
    this.apiRequest = request;
    this.responseBytes = null;
  }

  /** The TLS client certificate that logs the API client in, or null. */
  public java.security.cert.X509Certificate getLoginCertificate() {
    return getClientCertificate();
  }

  /**
   * Whether the login certificate ends the request: it does, with an error response, when it logs
   * no user of the org (by its short name, else of any org) in.
   */
  public boolean checkLoginCertificate(String orgShortName, boolean isSecAppServer, java.sql.Connection con) throws ServiceException {
    try {
      Long orgId = orgShortName == null ? null : RequestContext.getInstance().getOrgIdByShortName(orgShortName, con);
      if (!isCertificateRejected(orgId, false, con))
        return false;
    } catch (java.sql.SQLException e) {
      throw new ServiceException("Cannot check the login certificate: " + e.getMessage(), e);
    }
    setErrorMessage("The login certificate logs no user in.");
    return true;
  }

  /** Answers the request with the error. */
  public void setErrorMessage(String message) throws ServiceException {
    sendApiResponse(apiRequest.getErrorResponse(1, message));
  }

  /**
   * Executes the request with the identity service and keeps its response: validating a SecSign
   * ID, requesting, querying and cancelling an authentication session. The org is the request's,
   * by short name or ID; an unknown short name is refused. A request that serves itself answers;
   * others, and failures, are answered with an error response.
   */
  public void finishRequest(java.sql.Connection con) throws ServiceException {
    SecPkiService service = RequestContext.getInstance().getAuthService();
    welroren.secpki.api.SecPKIRequest request = apiRequest;
    SecPKIResponse response;
    try {
      Long orgId = request.getOrgShortName() != null
          ? RequestContext.getInstance().getOrgIdByShortName(request.getOrgShortName(), con) : request.getOrgId();
      if (orgId == null && request.getOrgShortName() != null) {
        response = request.getErrorResponse(404, "The organisation does not exist.");
      } else if (request instanceof ValidateRequest) {
        FlagResponse flag = new FlagResponse();
        flag.setValid(service.findSecSignId(((ValidateRequest) request).getUserId(), orgId, false, con) != null);
        response = flag;
      } else if (request instanceof AuthSessionRequest) {
        AuthSessionRequest auth = (AuthSessionRequest) request;
        AuthSession session = service.createApiAuthSession(auth.getUserId(), orgId, auth.getDeviceId(),
            java.net.InetAddress.getByName(auth.getIpAddress()), auth.getClientName(), auth.getClientVersion(), null,
            auth.getAppName(), auth.getAppVersion(), auth.isRequireConfirmation(), false, false, null, 0, null, null, con);
        if (session.hasError())
          throw new SeltaToException(session.getErrorMessage(), session.getError() == null ? 1 : session.getError());
        AuthResponse auth2 = new AuthResponse();
        auth2.setAuthSessionId(session.getSessionData().getAuthSessionId());
        auth2.setTimeout((int) ((session.getSessionData().getExpirationTime() - System.currentTimeMillis()) / 1000));
        auth2.setPassIcons(session.getSessionData().getPassIcons());
        response = auth2;
      } else if (request instanceof SessionStateRequest) {
        response = service.querySessionState(((SessionStateRequest) request).getAuthSessionId(), orgId);
      } else if (request instanceof CancelRequest) {
        service.releaseAuthSession(((CancelRequest) request).getAuthSessionId(), getRemoteAddress(), null, orgId, con);
        response = new SecPKIResponse();
      } else if (request instanceof welroren.mobile.bo.ReqReplicateSecSignIDRequests) {
        // a fallback server keeps the requests that another server forwards (SecSignIdRequestForwarder)
        welroren.mobile.bo.ReqReplicateSecSignIDRequests batch = (welroren.mobile.bo.ReqReplicateSecSignIDRequests) request;
        ReplicateSecSignIdResponse replicated = new ReplicateSecSignIdResponse();
        replicated.setNextId(new SecSignReqQueueDao(RequestContext.getInstance(), null).replicate(batch.getRequests(), batch.getStartId(), con));
        response = replicated;
      } else if (request instanceof welroren.mobile.bo.ReqGetSecSignIDSessionCommand) {
        // a portal server's long poll for its next session command: no command is held for it
        // here, so the poll is held a while and answered as a keep-alive (no SecSign IDs)
        Thread.sleep(5000);
        response = new SessionCommandResponse();
      } else if (request instanceof GetPinTanAdminRequest || request instanceof WritePinTanAdminRequest) {
        // The PIN/TAN settings of the request's org: one row, read, or written in its place.
        AbstractDao<welroren.pintan.bo.PinTanAdmin> dao = new AbstractDao<welroren.pintan.bo.PinTanAdmin>(RequestContext.getInstance(), null) {
          @Override
          protected welroren.pintan.bo.PinTanAdmin create() {
            return new welroren.pintan.bo.PinTanAdmin();
          }
        };
        welroren.pintan.bo.PinTanAdmin pattern = new welroren.pintan.bo.PinTanAdmin();
        pattern.setOrgId(orgId);
        welroren.pintan.bo.PinTanAdmin stored = dao.findFirst(pattern, con);
        if (request instanceof GetPinTanAdminRequest && stored == null) {
          response = request.getErrorResponse(1, "No PIN/TAN settings are stored for the org.");
        } else if (request instanceof GetPinTanAdminRequest) {
          GetPinTanAdminResponse read = new GetPinTanAdminResponse();
          read.setPinTanAdmin(stored);
          response = read;
        } else {
          welroren.pintan.bo.PinTanAdmin admin = ((WritePinTanAdminRequest) request).getPinTanAdmin();
          admin.setOrgId(orgId);
          admin.setId(stored == null ? null : stored.getId());
          if (stored == null)
            dao.insert(admin, con);
          else
            dao.update(admin, con);
          response = new WritePinTanAdminResponse();
        }
      } else if (request instanceof UpdateUserRolesRequest) {
        // the user groups of a user of the request's org (the admin dialogs' user assignment)
        request.setOrgId(orgId);
        response = new UserGroupMemberManager(RequestContext.getInstance(), null).updateUserRoles(con, (UpdateUserRolesRequest) request);
      } else if ((response = request.serve(orgId, con)) == null) {
        // the admin dialogs' requests answer themselves (SecPKIRequest.serve)
        response = request.getErrorResponse(1, "This server does not serve " + request.getRequestName() + ".");
      }
    } catch (SeltaToException e) {
      // answered with the SecPKI API's status, which the remote client maps back (RemoteMobileAuthService.toErrorCode)
      response = request.getErrorResponse(RemoteMobileAuthService.toApiStatus(e.getErrorCode()), e.getMessage());
    } catch (java.sql.SQLException | java.io.IOException | InterruptedException e) {
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      response = request.getErrorResponse(1, e.getMessage());
    }
    sendApiResponse(response);
  }
}
