package seltato;

/**
 * A certificate or algorithm could not be read or is not supported. Unchecked: callers such as the archive time
 * stamp import let it pass without declaring it.
 */
public class UnsupportedAlgorithmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedAlgorithmException(String message) {
        super(message);
    }

    /**
     * Returns the text that describes the problem.
     */
    public String getDetailMessage() {
        return getMessage();
    }
}
