package seltato;

/**
 * Classes that implement this interface must be able to give name and description of their certificates.
 */
public interface NamedCertificateInfo {
    /**
     * Gets a short name for the signature certificate of this object.
     * The name is intended as a title for certificate displays in lists, popups etc, with limited space.
     * @return names such as "0000013" or "NATU".
     */
    String getName();

    /**
     * Gets a description of the represented certificate
     * @return a description such as "Agency of natural sciences"
     */
    String getDescription();

    /**
     * Get a unique identifier for the object
     * @return an identifier such as "NATU"
     */
    String getIdentifier();
}
