package seltato;

/**
 * A failed call of a server API, with the API's error code.
 */
public class ApiErrorException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final boolean temporary;

	/**
	 * @param errorCode the API's error code
	 * @param temporary whether the call may succeed when it is repeated later
	 * @param message the description of the error
	 */
	public ApiErrorException(int errorCode, boolean temporary, String message) {
		super(errorCode, message);
		this.temporary = temporary;
	}

	public boolean isTemporary() {
		return temporary;
	}
}
