package seltato;

/**
 * A certificate or algorithm could not be read or is not supported.
 */
public class CertificateException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateException2(String message) {
        super(message);
    }

    /**
     * Returns the text that describes the problem.
     */
    public String getDetailMessage() {
        return getMessage();
    }
}
