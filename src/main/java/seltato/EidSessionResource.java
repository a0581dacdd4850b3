package seltato;

import java.sql.Connection;

/**
 * Starts the eID identification sessions (session type 21) of the sign-up and of the app's registration,
 * and gives the TC token URL at which the eID client fetches the SAML request of such a session.
 */
public class EidSessionResource {

  /**
   * A new eID session of the web request's org for the user (null while unknown) that asks for the
   * attributes; the identification returns to the starting path.
   */
  public static EidServerSession startIdentificationSession(SecSignWebHandler webRequest, String userName,
      AttributeRequestBuilder attributes, String startingPath, Connection con) throws RestException {
    EidServerSession session = (EidServerSession) webRequest.createSession(null, userName, 21, false);
    session.setRequest(attributes);
    session.setStartingPath(startingPath);
    return session;
  }

  /** The URL at which the eID client fetches the SAML request of the session (EidSamlService handles it). */
  public static String getTcTokenUrl(EidServerSession session, Long orgId, Connection con) {
    return EidSamlService.buildSamlRequestUrl(OrgConfigService.getBaseUrl(orgId), session.getSessionId(), false);
  }
}
