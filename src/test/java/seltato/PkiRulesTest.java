/*
 * Tests PKI rules that need no HTTP server: building a subject from a profile's selection values,
 * chain validation against anchors held in memory or set through ValidationSettings, the key and
 * cache matching of revocation check requests, and the profiles mapped to a registration
 * authority. Two self-signed CA certificates are made once per class with keytool: root acts as
 * the trusted anchor, stranger as one that is never trusted. Tests that set the ValidationSettings
 * instance reset it to null in finally so it does not reach later tests, and the database tests
 * each open their own TestDatabase.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.secpki.bo.TrustedCA;

/**
 * Certificate subjects from profile rules, chain validation against trust anchors, and the certificate profiles
 * mapped to a registration authority.
 */
class PkiRulesTest {

    /**
     * DER certificates that both carry the critical CA basic constraint, so only trust tells them
     * apart.
     */
    private static byte[] root;
    private static byte[] stranger;

    @BeforeAll
    static void makeKeys() throws Exception {
        root = new PkiTestKeys("CN=Trusted Root", "BC:critical=ca:true").certificate.getEncoded();
        stranger = new PkiTestKeys("CN=Stranger", "BC:critical=ca:true").certificate.getEncoded();
    }

    /**
     * Sets surnameSel to 3, titleSel to 1, givenNameSel to the argument and every other field's
     * selection to 2.
     */
    private static CertProfile profile(int givenNameRule) {
        CertProfile p = new CertProfile();
        for (String field : new String[] { "surname", "title", "countryName", "stateOrProvince", "localityName", "streetAddress", "postalCode",
                "orgName", "orgUnitName" }) {
            p.setAttribute(field + "Sel", field.equals("surname") ? 3 : field.equals("title") ? 1 : 2);
        }
        p.setAttribute("givenNameSel", givenNameRule);
        return p;
    }

    /**
     * With givenNameSel 2 the caller's given name is kept, and with 1 it becomes null. orgName,
     * also at 2, yields the profile's orgNameVal rather than the organization the caller passes.
     * surname, at 3, must be present: an empty surname throws ParseException.
     */
    @Test
    void subjectFollowsTheProfileRules() throws Exception {
        CertProfile p = profile(2);
        p.setAttribute("orgNameVal", "Profile Org");
        CertSubject s = new CertSubject(p, "Ann", "Lee", "Dr.", "Caller Org", null, "DE", null, null, null, null);
        assertEquals("Ann", s.getGivenName());
        assertEquals("Lee", s.getSurname());
        assertEquals("Profile Org", s.getOrganization());
        assertEquals("DE", s.getCountry());
        assertNull(new CertSubject(profile(1), "Ann", "Lee", null, null, null, null, null, null, null, null).getGivenName());
        assertThrows(ParseException.class, () -> new CertSubject(profile(2), "Ann", "", null, null, null, null, null, null, null, null));
    }

    @Test
    void validatesUpToATrustAnchorOnly() throws Exception {
        CertificateParser trusted = new CertificateParser(root, true);
        Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
        // Registers root as the only anchor in the map the validator reads through KeyUsageUtils.
        TrustAnchorTable.addTrustAnchor(contents, trusted, null, null, null);
        CertificateChainValidator validator = new CertificateChainValidator(new KeyUsageUtils(contents, null, null));
        List<String> reasons = new ArrayList<>();
        // Validating the anchor itself returns 1; the reasons list is shown if the assertion
        // fails.
        assertEquals(1, validator.validateCertificate(trusted, new Date(), reasons, null, true, true, false, false), reasons.toString());
        // stranger chains to no registered anchor, so the result is -1.
        assertEquals(-1, validator.validateCertificate(new CertificateParser(stranger), new Date(), new ArrayList<>(), null, true, true, false, false));
    }

    /**
     * Stores a trusted CA named Test CA and checks that name lookup gives its ID and null for an
     * unknown or empty name. With ValidationSettings listing root, the validator provided for that
     * CA returns 1 for root and -1 for stranger.
     */
    @Test
    void validatorOfANamedCaTrustsTheConfiguredCertificates() throws Exception {
        try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
            RequestContext ctx = new RequestContext(ConfigProperties.load(null));
            TrustedCA ca = new TrustedCA();
            ca.setAttribute("name", "Test CA");
            new TrustedCaDao(ctx, null).insert(ca, con, false);
            assertEquals(ca.getId(), ctx.findCaId("Test CA", con));
            assertNull(ctx.findCaId("Other CA", con));
            assertNull(ctx.findCaId("", con));
            ValidationSettings.setInstance(new ValidationSettings(null, 0, 0, null, List.of(root)));
            try {
                CertificateChainValidator validator = new ChainValidatorProvider(ctx).getChainValidator(ca.getId(), con);
                List<String> reasons = new ArrayList<>();
                assertEquals(1, validator.validateCertificate(new CertificateParser(root), new Date(), reasons, null, true, true, false, false), reasons.toString());
                assertEquals(-1, validator.validateCertificate(new CertificateParser(stranger), new Date(), new ArrayList<>(), null, true, true, false, false));
            } finally {
                ValidationSettings.setInstance(null);
            }
        }
    }

    /**
     * server is self-signed and listed as trusted, so it passes for its own DNS name and fails for
     * another. impostor has the same subject and name but its own key, so it fails too. leaf
     * passes through the intermediate sent with it up to chainRoot, which is trusted only by
     * configuration and is not in the array.
     */
    @Test
    void httpsChainIsCheckedAgainstTheTrustStoreAndTheConfiguredCertificates() throws Exception {
        byte[] server = new PkiTestKeys("CN=PKI Server", "SAN=dns:pki-server.example.org", "BC:critical=ca:true").certificate.getEncoded();
        byte[] impostor = new PkiTestKeys("CN=PKI Server", "SAN=dns:pki-server.example.org", "BC:critical=ca:true").certificate.getEncoded();
        PkiTestKeys chainRoot = new PkiTestKeys("CN=PKI Chain Root", "BC:critical=ca:true");
        PkiTestKeys intermediate = new PkiTestKeys("CN=PKI Intermediate", chainRoot, "BC:critical=ca:true");
        PkiTestKeys leaf = new PkiTestKeys("CN=PKI Leaf", intermediate, "SAN=dns:pki-leaf.example.org");
        ValidationSettings.setInstance(new ValidationSettings(null, 0, 0, null, List.of(server, chainRoot.certificate.getEncoded())));
        try {
            new CertChainValidator().validate(new CertificateParser[] { new CertificateParser(server) }, "pki-server.example.org");
            assertThrows(java.io.IOException.class,
                    () -> new CertChainValidator().validate(new CertificateParser[] { new CertificateParser(server) }, "pki-other.example.org"));
            assertThrows(java.io.IOException.class,
                    () -> new CertChainValidator().validate(new CertificateParser[] { new CertificateParser(impostor) }, "pki-server.example.org"));
            // a chain through an intermediate that the peer sends
            new CertChainValidator().validate(new CertificateParser[] { new CertificateParser(leaf.certificate.getEncoded()),
                    new CertificateParser(intermediate.certificate.getEncoded()) }, "pki-leaf.example.org");
        } finally {
            ValidationSettings.setInstance(null);
        }
    }

    /**
     * encode gives the same key for two requests on one certificate with default settings, a
     * different key for another certificate, and a changed key once non-repudiation or the check
     * date is set. isCompatibleWith then decides whether a cached check can answer a request: with
     * a 60 cache limit and status check type 0 it matches for the argument 2 but not 1. same, with
     * its changed settings, does not match, and neither does a cached check whose type is null.
     */
    @Test
    void revocationCheckKeyAndCacheReuse() throws Exception {
        CertificateCheckRequest request = new CertificateCheckRequest(new CertificateParser(root));
        CertificateCheckRequest same = new CertificateCheckRequest(new CertificateParser(root));
        assertEquals(request.encode(), same.encode());
        assertNotEquals(request.encode(), new CertificateCheckRequest(new CertificateParser(stranger)).encode());
        same.setRequireNonRepudiation(false);
        same.setDateOfCheck(new Date());
        assertNotEquals(request.encode(), same.encode());

        CertificateCheckRequest cached = new CertificateCheckRequest(new CertificateParser(root));
        cached.setDateOfCheck(new Date());
        cached.setCertStatusCheckType(0);
        request.setDateOfCheck(new Date());
        request.setCacheTimeLimit(60);
        assertTrue(request.isCompatibleWith(cached, 2));
        assertFalse(request.isCompatibleWith(cached, 1));
        assertFalse(same.isCompatibleWith(cached, 2));
        cached.setCertStatusCheckType(null);
        assertFalse(request.isCompatibleWith(cached, 2));
    }

    /**
     * Inserts three profiles: 0 and 1 in org 7, 2 in org 8. Profiles 0 and 2 map to authority 1
     * and profile 1 to authority 2. Asking for authority 1 in org 7 returns only profile 0,
     * because profile 1 has another authority and profile 2 another org; a null authority throws
     * ServiceException.
     */
    @Test
    void mapsTheProfilesOfOneRegistrationAuthority() throws Exception {
        try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
            RequestContext ctx = new RequestContext(ConfigProperties.load(null));
            CertProfileDao profiles = new CertProfileDao(ctx, null);
            RegAuthProfileMapper mapper = new RegAuthProfileMapper(ctx, null);
            Long[] ids = new Long[3];
            for (int i = 0; i < 3; i++) {
                CertProfile p = new CertProfile();
                p.setOrgId(i < 2 ? 7L : 8L);
                p.setProfileName("profile " + i);
                profiles.insert(p, con, false);
                ids[i] = p.getId();
                RegAuthCrtProf map = new RegAuthCrtProf();
                map.setRegistrationAuthorityId(i == 1 ? 2L : 1L);
                map.setCertProfileId(ids[i]);
                mapper.store(map, con);
            }
            List<CertProfile> mapped = mapper.getMappedCertProfiles(1L, 7L, con);
            assertEquals(1, mapped.size());
            assertEquals(ids[0], mapped.get(0).getId());
            assertThrows(ServiceException.class, () -> mapper.getMappedCertProfiles(null, 7L, con));
        }
    }
}
