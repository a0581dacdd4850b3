package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CA certificates that a chain validation may use, found by the issuer name alone, by the issuer name with the
 * subject key identifier, or by the name of the CA certificate's issuer with its serial number; with the names of
 * the trust centers and the known statuses of CAs. Also tests bits of a key usage given as the first content octet of
 * its BIT STRING (digitalSignature is the most significant bit).
 */
public final class KeyUsageUtils {

    private final Map<IssuerKey, List<CertificateParser>> contents;
    private final Map<Long, String> trustCenterNames;
    private final Map<IssuerKey, Integer> statuses;

    /**
     * @param contents the CA certificates under their keys, as {@link #addCertificate(Map, CertificateParser)} files them
     * @param trustCenterNames the names of the trust centers by CA id, may be null
     * @param statuses the key usage bits of a known CA status by the CA's issuer key, may be null
     */
    public KeyUsageUtils(Map<IssuerKey, List<CertificateParser>> contents, Map<Long, String> trustCenterNames,
            Map<IssuerKey, Integer> statuses) {
        this.contents = contents;
        this.trustCenterNames = trustCenterNames == null ? new HashMap<>() : trustCenterNames;
        this.statuses = statuses == null ? new HashMap<>() : statuses;
    }

    /**
     * Files a CA certificate under the three keys by which issuers are looked up.
     */
    public static synchronized void addCertificate(Map<IssuerKey, List<CertificateParser>> contents, CertificateParser cert) {
        List<IssuerKey> keys = new ArrayList<>();
        keys.add(new IssuerKey(cert.getSubject(), null));
        keys.add(new IssuerKey(cert.getIssuer(), cert.getSerialNumber().toByteArray()));
        CertExtension[] skis = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER));
        if (skis != null && skis.length > 0) {
            keys.add(new IssuerKey(cert.getSubject(), ((SubjectKeyIdentifier) skis[0]).getKeyIdentifier()));
        }
        for (IssuerKey key : keys) {
            List<CertificateParser> certs = contents.computeIfAbsent(key, k -> new ArrayList<>());
            if (!certs.contains(cert)) {
                certs.add(cert);
            }
        }
    }

    public synchronized void setTrustAnchors(CertificateParser[] caCertificates) {
        for (CertificateParser cert : caCertificates) {
            addCertificate(contents, cert);
        }
    }

    /**
     * @return the CA certificates filed under key, null if there are none
     */
    public synchronized CertificateParser[] findCertificates(IssuerKey key) {
        List<CertificateParser> certs = contents.get(key);
        return certs == null || certs.isEmpty() ? null : certs.toArray(new CertificateParser[0]);
    }

    public String getTrustCenterName(Long caId) {
        String name = trustCenterNames.get(caId);
        return name == null ? String.valueOf(caId) : name;
    }

    /**
     * @return the key usage bits of the status known for the CA, null if none is known
     */
    public Integer lookupStatus(IssuerKey issuer) {
        return statuses.get(issuer);
    }

    public static boolean hasDigitalSignatureBit(int keyUsage) {
        return (keyUsage & 0x80) != 0;
    }

    public static boolean hasNonRepudiationBit(int keyUsage) {
        return (keyUsage & 0x40) != 0;
    }
}
