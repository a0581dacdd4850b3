package seltato;

import java.util.Collections;

/** The user of a session lacks the permission for a data process; the one missing permission is named. */
public class PermissionDeniedException extends MissingPermissionException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String dataProcessName) {
		super(Collections.singletonList(dataProcessName));
	}
}
