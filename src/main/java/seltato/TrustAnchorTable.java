package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the table of trusted CA certificates that a {@link KeyUsageUtils} hands to a certificate chain validator.
 */
public final class TrustAnchorTable {

    private TrustAnchorTable() {
    }

    /**
     * Files the trust anchor under the keys by which issuers are looked up and, where given, records the name of its
     * trust center under the CA id.
     *
     * @param trustCenterNames the names of the trust centers by CA id, may be null
     * @param caId the id of the CA in the certificate store, may be null
     * @param trustCenterName the name of the CA's trust center, may be null
     */
    public static void addTrustAnchor(Map<IssuerKey, List<CertificateParser>> contents, CertificateParser cert,
            Map<Long, String> trustCenterNames, Long caId, String trustCenterName) {
        KeyUsageUtils.addCertificate(contents, cert);
        if (trustCenterNames != null && caId != null && trustCenterName != null) {
            trustCenterNames.put(caId, trustCenterName);
        }
    }

    /**
     * A chain validator whose trust anchors are the trusted certificates of the validation settings, filed under the
     * CA's id and trust center name.
     */
    public static CertificateChainValidator createValidator(Long caId, String trustCenterName) throws java.text.ParseException {
        Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
        Map<Long, String> names = new HashMap<>();
        ValidationSettings settings = ValidationSettings.getInstance();
        if (settings != null && settings.getTrustedCertificates() != null) {
            for (byte[] cert : settings.getTrustedCertificates()) {
                addTrustAnchor(contents, new CertificateParser(cert, true), names, caId, trustCenterName);
            }
        }
        return new CertificateChainValidator(new KeyUsageUtils(contents, names, null));
    }
}
