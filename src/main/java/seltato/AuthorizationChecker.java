package seltato;

import java.sql.Connection;

import welroren.user.bo.UserId;

/**
 * The rights of the user whose REST request the current thread executes: the session of the
 * running resource (set by {@link RestRequestHandler2#executeRequest}).
 */
public final class AuthorizationChecker {

    private static final ThreadLocal<AbstractServerSession> CURRENT_SESSION = new ThreadLocal<>();

    private AuthorizationChecker() {
    }

    static void setCurrentSession(AbstractServerSession session) {
        CURRENT_SESSION.set(session);
    }

    /** Whether the current user holds the data process right. */
    public static boolean hasPermission(String dataProcess, RequestContext context, Connection connection) {
        AbstractServerSession session = CURRENT_SESSION.get();
        return session != null && session.hasPermission(dataProcess, context, connection);
    }

    /** Whether the current user holds any of the data process rights. */
    public static boolean hasPermission(String[] dataProcesses, RequestContext context, Connection connection) {
        AbstractServerSession session = CURRENT_SESSION.get();
        return session != null && session.hasAnyPermission(dataProcesses, context, connection);
    }

    /** The name of the current user, or null without a session. */
    public static String getUserName() {
        AbstractServerSession session = CURRENT_SESSION.get();
        return session == null ? null : session.getUserName();
    }

    /** The user ID of the current user, or null. */
    public static UserId getCurrentUser() {
        AbstractServerSession session = CURRENT_SESSION.get();
        return session == null ? null : session.getUserId();
    }

    /** Whether the user ID is the current user's own. */
    public static boolean canAccessUser(Long userIdId) {
        UserId user = getCurrentUser();
        return user != null && userIdId != null && userIdId.equals(user.getId());
    }

    /** Whether the user name is the current user's own. */
    public static boolean isCurrentUser(String userName) {
        String current = getUserName();
        return current != null && current.equals(userName);
    }
}
