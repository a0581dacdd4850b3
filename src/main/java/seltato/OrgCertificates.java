package seltato;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CA certificates that an org trusts, for the CA list that the app asks for. No certificates are
 * stored per org: an org's trust list holds the trusted certificates of the validation settings,
 * filed by subject name.
 */
public class OrgCertificates {

	/** The trust of the org. */
	public OrgTrust findByOrgId(Long orgId, Connection con) throws ParseException {
		Map<String, List<CertificateParser>> filed = new LinkedHashMap<>();
		ValidationSettings settings = ValidationSettings.getInstance();
		if (settings != null && settings.getTrustedCertificates() != null) {
			for (byte[] der : settings.getTrustedCertificates()) {
				CertificateParser cert = new CertificateParser(der, true);
				filed.computeIfAbsent(cert.getSubject().toString(), name -> new ArrayList<>()).add(cert);
			}
		}
		Map<String, CertificateParser[]> bySubject = new LinkedHashMap<>();
		filed.forEach((name, certs) -> bySubject.put(name, certs.toArray(new CertificateParser[0])));
		return new OrgTrust(new CertificateStore(bySubject));
	}

	/** What an org trusts. */
	public static class OrgTrust {
		private final CertificateStore store;

		OrgTrust(CertificateStore store) { this.store = store; }

		public OrgTrust getTrustList() { return this; }
		public CertificateStore getCertificateStore() { return store; }
	}

	/** Certificates filed by subject name. */
	public static class CertificateStore {
		private final Map<String, CertificateParser[]> bySubject;

		CertificateStore(Map<String, CertificateParser[]> bySubject) { this.bySubject = bySubject; }

		public Iterator<Map.Entry<String, CertificateParser[]>> entryIterator() { return bySubject.entrySet().iterator(); }
	}
}
