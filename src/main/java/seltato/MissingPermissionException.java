package seltato;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a caller lacks some of the data access rights that an operation requires.
 */
public class MissingPermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<String> missingPermissions;

	public MissingPermissionException(List<String> missingPermissions) {
		super("Missing permissions: " + missingPermissions);
		this.missingPermissions = missingPermissions == null ? Collections.emptyList() : missingPermissions;
	}

	public List<String> getMissingPermissions() {
		return this.missingPermissions;
	}
}
