package seltato;

/**
 * An exception that carries an error or status code, such as {@link ServiceException}.
 */
public interface ErrorCodeException {

	int getErrorCode();
}
