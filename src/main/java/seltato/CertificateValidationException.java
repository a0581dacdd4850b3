package seltato;

/**
 * A certificate, chain or time stamp did not pass validation.
 */
public class CertificateValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateValidationException(String message) {
        super(message);
    }
}
