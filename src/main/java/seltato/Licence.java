package seltato;

import java.util.Collections;
import java.util.Set;

/**
 * A licence: the features it grants, the number of users and external users it allows and the
 * server processes it lets run. {@link #NONE} stands when no valid licence is installed.
 */
public class Licence extends LicenceFeatures {

	/** No licence: no feature, no user, no process. */
	public static final Licence NONE = new Licence(Collections.emptySet(), 0, 0, Collections.emptySet());

	private final int allowedUsers;
	private final int allowedExternalUsers;
	private final Set<String> serverProcesses;

	public Licence(Set<String> features, int allowedUsers, int allowedExternalUsers, Set<String> serverProcesses) {
		super(features);
		this.allowedUsers = allowedUsers;
		this.allowedExternalUsers = allowedExternalUsers;
		this.serverProcesses = serverProcesses;
	}

	public int getAllowedUsers() {
		return allowedUsers;
	}

	public int getAllowedExternalUsers() {
		return allowedExternalUsers;
	}

	/** What the licence grants, as its file states it. */
	@Override
	public String toString() {
		return "features=" + getFeatureNames() + ", users=" + allowedUsers + ", externalusers=" + allowedExternalUsers + ", processes=" + serverProcesses;
	}

	/**
	 * Whether the licence lets the named server process run. An empty name is allowed when
	 * allowEmpty is set; log writes a line for a refused process.
	 */
	public boolean isAllowed(String serverProcess, boolean allowEmpty, boolean log) {
		if (serverProcess == null || serverProcess.isEmpty())
			return allowEmpty;
		boolean allowed = serverProcesses.contains(serverProcess);
		if (!allowed && log)
			Log.warn("Licence does not allow the server process '" + serverProcess + "'.");
		return allowed;
	}
}
