package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the server sessions per organization.
 */
public final class SessionManager {
  /**
   * storage for the sessions
   * <p>
   * the key is the SecSign ID Organization ID, the value is a Map containing all sessions for this
   * SecSign ID Organization keyed by session ID
   */
  private final Map<Long, Map<String, AbstractServerSession>> sessionsByOrg = new HashMap<>();

  private final Map<Long, Map<String, String>> sessionIdsByKey = new LinkedHashMap<>();

  private final Map<String, Set<AbstractServerSession>> sessionsByUserKey = new HashMap<>();

  SessionManager() {
    super();
  }

  /**
   * add a client session when the SecSign ID server session is created.
   * 
   * @param session the new server session
   */
  final void addSession(AbstractServerSession session) {
    if (session.getOrgId() == null) {
      throw new IllegalArgumentException("Cannot add session to list. Org ID is null.");
    }
    if (StringUtils.isEmpty(session.getSessionId())) {
      throw new IllegalArgumentException("Cannot add session to list. Session ID is null.");
    }

    Map<String, AbstractServerSession> sessionsById =
        sessionsByOrg.computeIfAbsent(session.getOrgId(), v -> new HashMap<>());
    synchronized (sessionsById) {
      // add to id keyed map
      sessionsById.put(session.getSessionId(), session);

      // add to user keyed map
      int sessionType = session.getSessionType();
      String identifier = session.getIdentifier();

      // sessions of types 10 and 6 are never keyed by user, some other types only when they
      // carry an identifier
      if ((sessionType != 14 || identifier != null)
          && (sessionType != 11 || identifier != null)
          && (sessionType != 21 || identifier != null)
          && sessionType != 10
          && sessionType != 6
          && (sessionType != 2 || identifier != null)) {
        this.getUserSessions(identifier, session.getOrgId()).add(session);
      }
    }
  }

  /**
   * Use only inside this class.
   * 
   * @param username the SecSign ID Username
   * @return a Set containing the SecSign ID Sessions. May be empty, never null.
   */
  private final Set<AbstractServerSession> getUserSessions(String username, Long orgId) {
    if (username == null) {
      throw new IllegalArgumentException(
          "Can't get SessionId map because SecSign ID username is null");
    }
    if (orgId == null) {
      throw new IllegalArgumentException("Can't get SessionId map because SecSign ID orgId is null");
    }

    String key = username + "@" + orgId;
    return this.sessionsByUserKey.computeIfAbsent(key, s -> new HashSet<>());
  }

  /**
   * get a session stored in the session list with the given sessionId and orgId.
   * 
   * @param sessionId the session id. May be null.
   * @param orgId the org id
   */
  final synchronized AbstractServerSession getSession(String sessionId, Long orgId) {
    if (orgId == null) {
      throw new IllegalArgumentException("Cannot get session. Org ID is null.");
    }

    if (StringUtils.isEmpty(sessionId)) {
      return null;
    }

    Map<String, String> remap = this.sessionIdsByKey.computeIfAbsent(orgId, v -> new HashMap<>());
    if (remap.containsKey(sessionId)) {
      sessionId = remap.remove(sessionId);
    }

    Map<String, AbstractServerSession> sessionsById =
        sessionsByOrg.computeIfAbsent(orgId, (v) -> new HashMap<>());
    return sessionsById.get(sessionId);
  }

  final Collection<AbstractServerSession> getSessions(Long orgId) {
    if (orgId == null) {
      throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
    }

    return Collections.unmodifiableCollection(
        this.sessionsByOrg.computeIfAbsent(orgId, (v) -> new HashMap<>()).values());
  }

  final void pruneMappings() {
    this.sessionIdsByKey.forEach((key, remapping) -> {
      Map<String, AbstractServerSession> sessions =
          this.sessionsByOrg.computeIfAbsent(key, (v) -> new HashMap<>());
      remapping.values().removeIf(mappedSessionId -> !sessions.containsKey(mappedSessionId));
    });
  }

  final AbstractServerSession findUniqueSession(long authSessionId, int sessionType, Long orgId)
      throws ServiceException {
    if (orgId == null) {
      throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
    }

    Map<String, AbstractServerSession> sessionsById =
        this.sessionsByOrg.computeIfAbsent(orgId, (v) -> new HashMap<>());
    synchronized (sessionsById) {
      List<AbstractServerSession> result = sessionsById.values().parallelStream()
          .filter((srv) -> srv.isActive() && srv.getSessionType() == sessionType
              && srv.getAuthSessionId() == authSessionId)
          .collect(Collectors.toList());

      if (result == null || result.isEmpty()) {
        // no server session found
        return null;
      } else if (result.size() != 1) {
        throw new ServiceException("Found " + result.size()
            + " server sessions bind to the same authentication session.");
      }

      return result.get(0);
    }
  }

  final List<AbstractServerSession> getSessionsByType(int sessionType, Long orgId) {
    Map<String, AbstractServerSession> sessionsById =
        this.sessionsByOrg.computeIfAbsent(orgId, (v) -> new HashMap<>());
    synchronized (sessionsById) {
      List<AbstractServerSession> result =
          sessionsById.values().parallelStream().filter(srv -> srv.getSessionType() == sessionType)
              .collect(Collectors.toList());
      if (result == null) {
        return Collections.emptyList();
      }
      return result;
    }
  }

  @SuppressWarnings("unchecked")
  final <T extends AbstractServerSession> List<T> getUserSessionsOfType(String username,
      int sessionType, Long orgId, @SuppressWarnings("unused") Class<T> type) {
    List<T> result = new ArrayList<>();
    for (AbstractServerSession session : getUserSessions(username, orgId)) {
      if (session.isActive() && sessionType == session.getSessionType()) {
        result.add((T) session);
      }
    }
    return result;
  }

  final Set<String> getSessionIds(String username, Long orgId) {
    return getUserSessions(username, orgId).stream()
        .map(AbstractServerSession::getSessionId)
        .collect(Collectors.toSet());
  }

  /**
   * Calculate the number of active in-use sessions
   * 
   * @return the number of active in-use sessions
   */
  final int countActiveSessions() {
    int count = 0;
    for (Long key : this.sessionsByOrg.keySet()) {
      count = count + countActiveSessions(key);
    }
    return count;
  }

  /**
   * Calculate the number of active in-use sessions
   * 
   * @param orgId the org id
   * @return the number of active in-use sessions
   */
  final int countActiveSessions(Long orgId) {
    if (orgId == null) {
      throw new IllegalArgumentException(
          "Cannot get number of active session for an org. Org ID is null.");
    }

    int count = 0;
    Map<String, AbstractServerSession> sessionsById =
        this.sessionsByOrg.computeIfAbsent(orgId, (v) -> new HashMap<>());
    Collection<AbstractServerSession> sessions = sessionsById.values();
    synchronized (sessionsById) {
      Iterator<AbstractServerSession> itr = sessions.iterator();
      while (itr.hasNext()) {
        AbstractServerSession session = itr.next();
        if (session.getStatus() == 0) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Expire timed out sessions and remove ended sessions (and belonging resources).
   */
  final void removeExpiredSessions() {
    for (Long key : this.sessionsByOrg.keySet()) {
      Map<String, AbstractServerSession> sessionsById =
          this.sessionsByOrg.computeIfAbsent(key, (v) -> new HashMap<>());
      synchronized (sessionsById) {
        Collection<AbstractServerSession> sessions = sessionsById.values();
        Iterator<AbstractServerSession> itr = sessions.iterator();
        while (itr.hasNext()) {
          AbstractServerSession session = itr.next();
          int status = session.getStatus();

          switch (status) {
            case 0:
              if (session.getRemainingSeconds() <= 0) {
                Log.info("Session for SecSignID '" + session.getLoginIdentifier() + "' (OrgId:"
                    + key + ") expired. (id=" + session.getSessionId() + ")");
                session.expire();
              }
              break;

            default:
              // the session is no longer active; clean it up
              String statusName = session.getStatusName();
              Log.info("Session for SecSignID '" + session.getLoginIdentifier() + "' (OrgId:"
                  + key + ") removed. (status=" + statusName + " id=" + session.getSessionId()
                  + ")");
              if (status != 1) {
                // get rid of the authentication session
                session.endSession();
              }

              // get rid of the server session
              session.reset();
              // remove the server session from the list
              itr.remove();
              // remove SecSign ID session by username
              String username = session.getIdentifier();

              if (StringUtils.isEmpty(username)) {
                if (session.getSessionType() != 14) {
                  Log.error("Found SecSign ID Session " + session.getSessionId()
                      + " which does not have a map key: '" + session + "'.");
                }
              } else if (!getUserSessions(username, key).remove(session)) {
                Log.error("The SecSign ID session map did not contain the expired or ended session "
                    + session.getSessionId() + " of SecSign ID '" + session.getLoginIdentifier()
                    + "'.");
              }
              break;
          }
        }

        // at a verbose log level, list the sessions still held per user
        if (Log.getLevel() >= 50) {
          Set<String> set = new HashSet<>();
          for (AbstractServerSession toCheck : sessions) {
            String userSessionSet = toCheck.getIdentifier();

            if (StringUtils.isEmpty(userSessionSet)) {
              Log.error("Found SecSign ID Session " + toCheck.getSessionId()
                  + " which does not have a map key: '" + toCheck + "'.");
            } else if (!set.contains(userSessionSet)) {
              set.add(userSessionSet);

              for (AbstractServerSession session : getUserSessions(userSessionSet, key)) {
                Log.info("The SecSign ID '" + session.getLoginIdentifier() + "' (OrgId:" + key
                    + ") still has the session " + session.getSessionId());
              }
            }
          }
        }
      }
    }
  }

  /**
   * get all session ids
   * 
   * @return all session IDs
   */
  private final Set<String> getAllSessionIds() {
    Set<String> result = new HashSet<>();
    for (Map<String, AbstractServerSession> k : this.sessionsByOrg.values()) {
      result.addAll(k.keySet());
    }

    return result;
  }

  final String getSessionIdsHash() {
    return SecPkiService.hashIds(getAllSessionIds(), 32);
  }
}
