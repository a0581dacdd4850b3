package seltato;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A factory for objects that deal with login to the Admin Dashboard.
 */
public final class DashboardLoginPaths {

    /**
     * Collection of paths that relate to the using the manager for login.
     */
    private static final HashSet<String> loginPaths = new HashSet<>();

    static {
        // Must hold the same strings that getLoginPath and getLogoutPath return, since isLoginPath
        // checks only this set.
        loginPaths.add("/rest/login/v1/DashboardLogin");
        loginPaths.add("/rest/login/v1/DashboardLogout");
    }



    /**
     * Gets the REST name of the path for logging in via WelroRen Dashboard.
     * @return Login path name.
     */
    public static String getLoginPath() { return "/rest/login/v1/DashboardLogin"; }



    /**
     * Gets the REST name of the path for logging out via WelroRen Dashboard.
     * @return Logout path name.
     */
    public static String getLogoutPath() { return "/rest/login/v1/DashboardLogout"; }



    /**
     * Creates a handler that manages WelroRen Dashboard logins.
     * @param hndl Information about the current request.
     * @param conn Transaction context.
     * @return New handler that manages logins.
     */
    public static AdminPage createLoginHandler(
            SecSignWebHandler hndl, Connection conn) {
        // At the login path itself the login page is shown; elsewhere the browser is sent there.
        if (isLoginPath(hndl.getTarget().getPath()))
            return new AdminPage(hndl, "secsignid-login.html", conn);
        return new EnrollmentRedirect(hndl, conn);
    }



    /**
     * Creates a handler that manages WelroRen Dashboard logouts.
     * @param hndl Information about the current request.
     * @param conn Transaction context.
     * @return New handler that perfomrs the WelroRen Dashboard logout.
     */
    public static AdminPage createLogoutHandler(
            SecSignWebHandler hndl, Connection conn) {
        return new DashboardLogoutRedirect(hndl, conn);
    }



    /**
     * Checks if the request path is one that component manager deals with.
     * @param pathName Request path.
     * @return <code>true</code> if the path is one known to manage component
     * logins, <code>false</code> otherwise.
     */
    public static boolean isLoginPath(String pathName) {
        // Exact, case-sensitive match; a trailing slash does not match.
        return loginPaths.contains(pathName);
    }



    /**
     * Creates a handler to manage errors from the manager.
     * @param statusCode Status code for which this error is generated.
     * @param hndl Information about the current request.
     * @param exc Reason for generating a permission error.
     * @param conn Database context.
     * @return Handler to manage errors.
     * @exclude
     */
    public static AdminPage createErrorHandler(
            int statusCode, SecSignWebHandler hndl, Throwable exc,
            Connection conn) {
        final AbstractServerSession ess = hndl.getSession();

        // Order matters: an extern signing session gets the session error redirect even if it
        // would also use an error page.
        if (ess instanceof ExternHashHolder
            || (ess == null && hndl.getRequestStats() instanceof SignaturePublicPage)) {
            // extern signing session
            return new SessionErrorRedirect(hndl, exc, conn);
        } else if (ess != null && ess.usesErrorPage()) {
            return new ErrorPage(hndl, statusCode, exc, conn);
        } else {
            return new ErrorRedirect(hndl, statusCode, exc, conn);
        }
    }



    /**
     * Creates a default handler to manage errors from the manager.
     * This handler is used only when all other options have been exhausted.
     * @param hndl Information about the current request.
     * @return Handler to manage errors.
     * @exclude
     */
    public static ErrorRedirect createDefaultErrorHandler(
            SecSignWebHandler hndl) {
        // Status 500 with neither an exception nor a connection.
        return new ErrorRedirect(hndl, 500, null, null);
    }



    /**
     * Places a set of placeholders and their respective values into a map, converting
     * all Date values to a suitable string.
     * Each value in the map except nested maps is converted to a String.
     * @param ph Map of placeholders to be replaced where values are <code>null</code> or other objects.
     * @return Map of placeholder names and their respective string counterparts.
     * @see #fillPlaceholders
     */
    public static Map<String,String> toPlaceholderMap(Map<String,?> ph) {
        // No target and no pattern, so dates are written with Date.toString.
        return fillPlaceholders(null, ph, null);

    }



    /**
     * Takes a map of placeholder values, some of which may be objects and
     * others of which may be {@link java.util.Date}s and add all of them except
     * nested maps to the map.
     * Each placeholder name in <var>ph</var> becomes a variable name that is
     * used in the output text.
     * By convention, the name is passed in percent brackets, e.g. <code>%status%</code>.
     * Moreover, placeholders are filled that have the
     * suffixes <code>%ISO%</code> (complete ISO 8601 date), <code>%Time%</code>
     * (milliseconds since January 1, 1970). If the variable is not capitalized,
     * then all characters are in lower case.
     * For example, the variable <code>Alert</code> produces the following placeholders:
     * <ul>
     * <li><code>%Alert%</code> - any text.</li>
     * <li><code>%AlertISO%</code> - ISO 8601 date-time.</li>
     * <li><code>%AlertTime%</code> - Milliseconds since January 1, 1970.</li>
     * </ul>
     * However, the variable <code>alert</code> produces a different set of placeholders:
     * <ul>
     * <li><code>%alert%</code> - any text.</li>
     * <li><code>%alertiso%</code> - ISO 8601 date-time.</li>
     * <li><code>%alerttime%</code> - Milliseconds since January 1, 1970.</li>
     * </ul>
     * @param target Map to which the converted values of <var>ph</var> are added.
     * @param ph Collection whose keys are placeholder names and whose values are to be respectively
     * substituted in their place.
     * @param dateIntlPtn Date formatting pattern to use on date items in <var>ph</var>,
     * <code>null</code> to use the default date format.
     * @return The supplied map <var>target</var> or, if that parameter is <code>null</code>, a
     * new map that was written into.
     */
    public static Map<String,String> fillPlaceholders(Map<String,String> target,
            Map<String,?> ph, String dateIntlPtn) {
        // A null target gets a fresh map; a null ph returns the target untouched.
        if (target == null) { target = new HashMap<String,String>(); }
        if (ph == null) { return target; }

        // Formatters are created at most once per call, and only when a Date is present.
        // SimpleDateFormat is not thread-safe, so they are not shared across calls.
        SimpleDateFormat isoDtFmt = null;
        DateFormat dateFmt0 = null;
        for (Map.Entry<String,?> entry: ph.entrySet()) {
            String k = entry.getKey();
            Object val = entry.getValue();
            if (val instanceof Date) {
                Date d = (Date) val;
                if (isoDtFmt == null) {
                    // The Z pattern writes the offset as +hhmm without a colon.
                    isoDtFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                }
                final String keyBase = "%" + k;
                String dateStr;
                if (dateIntlPtn != null) {
                    // If the format string does not parse, it is an error.
                    // We log the exception but then use the default date format to keep the response alive.
                    if (dateFmt0 == null) { try {
                        dateFmt0 = new SimpleDateFormat(dateIntlPtn);
                    } catch (IllegalArgumentException e) {
                        Log.exception(e);
                        Log.error("Could not use the specified date format '" + dateIntlPtn +
                            "' to convert the date value " + d + " into text in the response to a request" +
                            " because that date format is invalid.");
                        dateFmt0 = DateFormat.getDateTimeInstance();
                    } }
                    dateStr = dateFmt0.format(d);
                } else {
                    dateStr = d.toString();
                }
                // Every date also gets the plain %k% entry in the display format, besides the ISO
                // and millisecond forms.
                target.put(keyBase + "%", dateStr);
                if (StringUtils.isCapitalized(k)) {
                    target.put(keyBase + "ISO%", isoDtFmt.format(d));
                    target.put(keyBase + "Time%", Long.toString(d.getTime()));
                } else {
                    target.put(keyBase + "iso%", isoDtFmt.format(d));
                    target.put(keyBase + "time%", Long.toString(d.getTime()));
                }
            } else if (val instanceof Map) {
                // Maps are excluded by design.
            } else if (val instanceof java.util.List) {
                java.util.List<?> lst = (java.util.List<?>) val;
                StringBuilder bld = new StringBuilder();
                for (Iterator<?> iter = lst.iterator(); iter.hasNext(); ) {
                    Object o = iter.next();
                    // Elements are wrapped in double quotes, inner quotes are escaped with a
                    // backslash, and elements are joined with ", ". For example, [x, say "hi"]
                    // becomes "x", "say \"hi\"". Null elements become "null".
                    bld.append("\"").append(String.valueOf(o).replaceAll("[\"]", "\\\\\"")).append("\"");
                    if (iter.hasNext()) { bld.append(", "); }
                }
                target.put("%" + k + "%", bld.toString());
            } else if (val instanceof byte[]) {
                // byte[] is tested before the generic array branch because a primitive array
                // cannot be cast to Object[]. It is written as Base64.
                byte[] bt = (byte[]) val;
                target.put("%" + k + "%", Base64Codec.encode(bt));
            } else if (val != null && val.getClass().isArray()) {
                Object[] oa = new Object[java.lang.reflect.Array.getLength(val)];
                for (int i = 0; i < oa.length; i++) { oa[i] = java.lang.reflect.Array.get(val, i); }
                java.util.List<?> lst = Arrays.asList(oa);
                StringBuilder bld = new StringBuilder();
                for (Iterator<?> iter = lst.iterator(); iter.hasNext(); ) {
                    Object o = iter.next();
                    bld.append("\"").append(String.valueOf(o).replaceAll("[\"]", "\\\\\"")).append("\"");
                    if (iter.hasNext()) { bld.append(", "); }
                }
                target.put("%" + k + "%", bld.toString());
            } else { // Everything else maps to a string
                // A null value becomes an empty string, so the placeholder is still defined.
                target.put("%" + k + "%",
                    (val != null ? String.valueOf(val) : ""));
            }
        }
        return target;
    }

}
