package seltato;

/**
 * The session of an external signer of the signature portal, bound to one portfolio step. Its
 * secret is the extern hash that the signer's link carries.
 */
public interface ExternSession {

    /** A new extern hash to store as a signer's session key: a positive random number. */
    static String create() {
        long hash;
        do {
            hash = RequestContext.getRandom().nextLong() & Long.MAX_VALUE;
        } while (hash == 0);
        return Long.toString(hash);
    }

    String getSecret();

    Long getPortfolioId();

    Long getStepId();

    /** The name under which the external signer is known. */
    String getExternalId();
}
