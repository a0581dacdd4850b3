package seltato;

/** The user of a session lacks the permission for a data process; answered with 403. */
public class PermissionDeniedException extends RestException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String dataProcessName) {
		super("Permission denied for '" + dataProcessName + "'.", 403);
	}
}
