package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;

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
     * A chain validator whose trust anchors are the trusted certificates of the validation settings and the
     * certificates of the program's own CAs, the soft sign units that the orgs' active-unit rows name; filed under the
     * CA's id and trust center name.
     */
    public static CertificateChainValidator createValidator(RequestContext context, Long caId, String trustCenterName,
            Connection con) throws java.text.ParseException, SQLException, ServiceException {
        List<byte[]> trusted = new ArrayList<>();
        ValidationSettings settings = ValidationSettings.getInstance();
        if (settings != null && settings.getTrustedCertificates() != null) {
            trusted.addAll(settings.getTrustedCertificates());
        }
        SigningUnitFactory units = new SigningUnitFactory(context, null);
        for (ActiveSoftSign active : new ActiveSoftSignDao(context, null).findAll(con)) {
            SoftSignUnit unit = units.findById(active.getSoftSignUnitId(), con);
            if (unit != null && unit.getCertificate() != null) {
                trusted.add(unit.getCertificate());
            }
        }
        Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
        Map<Long, String> names = new HashMap<>();
        for (byte[] cert : trusted) {
            addTrustAnchor(contents, new CertificateParser(cert, true), names, caId, trustCenterName);
        }
        return new CertificateChainValidator(new KeyUsageUtils(contents, names, null));
    }
}
