package seltato;

/**
 * Runtime exception which wraps another throwable.
 *
 */
public class WrappedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6381390054429519619L;

    /**
     * Unchecked wrapper; the wrapped throwable is available through getCause().
     */
    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
