package seltato;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Service zum Zugriff auf die Funktionalitaet eines Mandanten (Org).
 */
public interface OrgAccessService {

  /**
   * Initialisiert den Service neu.
   */
  public void reset();
  
  /**
   * Erzeugt eine Benutzersession fuer den Socket.
   */
  SocketSession openSession(Socket socket);

  /**
   * Erzeugt eine Benutzersession.
   */
  AuthSession createAccount(
    String userId, Long orgId, String domain, InetAddress address, String userAgent, String deviceId, InetAddress remoteIp, String locale,
    String appId, boolean appSession,boolean loginPasswordOnly,boolean forceLogin,AuthOptions data,int numUserResets,List<String> role,List<TwoFactorAction> methods,Connection conn) throws SeltaToException;
  
  /**
   * The session id is a primitive long, while the org id is a boxed Long, so a null org id
   * compiles here.
   */
  SessionState loadRecord(long sessionId,Long orgId) throws SeltaToException;
  
  /**
   * Prueft eine Benutzersession ueber id und Mandant.
   */
  boolean validateSession(long sessionId, InetAddress address, String userAgent,Long orgId, Connection conn) throws SeltaToException;

  /**
   * Like validateSession, this takes the caller's Connection and may throw SeltaToException
   * instead of returning false.
   */
  boolean verifyAccess(long accountId, InetAddress ip, String locale,Long orgId, Connection conn) throws SeltaToException;

  boolean isRegistered(String deviceId, Long orgId, Connection conn) throws SeltaToException;
    
  /**
   * The user id is boxed here, unlike the primitive ids used by the session methods.
   */
  void updateLastLogin(Long userId,Date lastLogin,Connection conn) throws SeltaToException;

  FirebasePushQueue getStore();

  SessionLog getTokens();

  SessionLog getLogs();
	
}
