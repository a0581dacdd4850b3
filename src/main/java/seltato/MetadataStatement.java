/*
 * Wraps one metadata statement JSON object and exposes its certification properties as strings,
 * each getter reading one named field of the wrapped object through getStringField from
 * MetadataFieldReader.
 */
package seltato;

/**
 * Encapsulation of FIDO2 authenticator MDS entry.
 * 
 */
public class MetadataStatement extends MetadataFieldReader {
    /**
     * Held by reference and never null-checked, so every getter reads the same JsonObject the
     * caller passed in.
     */
    private JsonObject statement;

    public MetadataStatement(final JsonObject statement) {
        this.statement = statement;
    }

    // =====================
    // Properties
    // =====================

    // ------------------- FIDO Certified
    public String getCertLevel() {
        return getStringField("certLevel", this.statement);
    }

    public String getModality() {
        return getStringField("modality", this.statement);
    }

    public String getEffectiveDate() {
        return getStringField("effectiveDate", this.statement);
    }

    public String getCertificationDescriptor() {
        return getStringField("certificationDescriptor", this.statement);
    }

    public String getCertificateNumber() {
        return getStringField("certificateNumber", this.statement);
    }

    public String getCertificationPolicyVersion() {
        return getStringField("certificationPolicyVersion", this.statement);
    }

    public String getCertificationRequirementsVersion() {
        return getStringField("certificationRequirementsVersion", this.statement);
    }
}
