package seltato;

/**
 * A key is missing, invalid or does not fit the cipher.
 */
public class CipherKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherKeyException(String message) {
        super(message);
    }
}
