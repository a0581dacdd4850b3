/*
 * Maps numeric message type codes to readable names for log output: a static initializer fills a
 * map once from a flat array of alternating code and name strings, and describeMessage looks a
 * code up, falling back to a text that carries the number.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * The names of the SecSign ID app's message types, for the log.
 */
public final class MessageTypes
{
    /**
     * Written only by the static initializer and read-only afterwards.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static
    {
        // Even indexes hold a code as a decimal string and the next index holds its name, so the
        // array length must stay even or names[i + 1] fails during class initialization.
        String[] names = { "0", "result code", "1", "challenge", "2", "challenge response", "11", "register device",
                "15", "get server info", "17", "test user ID", "19", "get account info", "21", "save account info",
                "22", "save new public key", "23", "verify private key", "25", "get identity info",
                "27", "update device token", "28", "get pending session", "30", "authenticate session",
                "31", "deny session", "36", "get portal sessions", "38", "close portal session",
                "39", "get IDs with open portal sessions", "42", "get restoration code", "44", "get devices of ID",
                "46", "validate restoration code", "48", "enable restoration", "50", "delete mobile device",
                "52", "request certificate", "54", "get signing permission", "56", "get signing CA",
                "58", "get portal profile", "60", "authenticate session no CR", "61", "check for pending session",
                "63", "check for unconfirmed email addresses", "65", "resend confirm email",
                "67", "get app update notification", "68", "update device hash", "69", "deny session no CR",
                "70", "delete SecSign ID", "71", "delete SecSign ID no CR", "72", "request OIDC authorization code",
                "5000", "request auth session", "5002", "get auth session state", "5006", "cancel auth session" };
        // Steps by two over the pairs, e.g. "5000" parses to key 5000 with value "request auth
        // session"; a repeated code would overwrite the earlier name.
        for (int i = 0; i < names.length; i += 2)
            NAMES.put(Integer.valueOf(names[i]), names[i + 1]);
    }

    private MessageTypes()
    {
    }

    public static String describeMessage(int type)
    {
        // The int is boxed for the lookup; a code not in the table, such as 3, yields "unknown
        // message type 3".
        String name = NAMES.get(type);
        return name != null ? name : "unknown message type " + type;
    }
}
