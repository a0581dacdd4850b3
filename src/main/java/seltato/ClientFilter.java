package seltato;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The networks whose clients may send REST requests, from the setting rest.allowed.networks
 * (addresses or CIDR networks, comma separated). Without the setting every client may.
 */
public class ClientFilter {

    private final List<IpRangeMatcher> networks = new ArrayList<>();

    private boolean restricted;

    public ClientFilter(ConfigProperties config) {
        String[] ranges = config.getList("rest.allowed.networks", null);
        for (int i = 0; ranges != null && i < ranges.length; i++) {
            restricted = true;
            IpRangeMatcher network = IpRangeMatcher.parse(ranges[i].trim());
            if (network != null) {
                networks.add(network);
            } else {
                Log.warn("Ignoring the bad network '" + ranges[i] + "' in rest.allowed.networks.");
            }
        }
    }

    /** Whether the client may send REST requests; an unknown (null) address may not. */
    public boolean isAllowed(InetAddress address) {
        if (address == null) {
            return false;
        }
        if (!restricted) {
            return true;
        }
        for (IpRangeMatcher network : networks) {
            if (network.matches(address)) {
                return true;
            }
        }
        return false;
    }
}
