package seltato;

import java.sql.Connection;

/**
 * Base of the REST resources of the signature processes (the signature portal's workflows and
 * the signing of trusted lists).
 */
public abstract class SignatureProcessFactory extends RestRequestHandler2 {

    protected SignatureProcessFactory() {
    }

    protected SignatureProcessFactory(SecSignWebHandler handler) {
        super(handler);
    }

    /** Whether the licence allows this resource; subclasses narrow it to their licence option. */
    protected boolean checkPortalLicence() {
        return true;
    }

    /** A resource whose licence check fails is not enabled. */
    @Override
    public boolean isEnabled(Connection connection) {
        return super.isEnabled(connection) && checkPortalLicence();
    }
}
