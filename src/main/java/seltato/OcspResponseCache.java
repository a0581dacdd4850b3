/*
 * Keeps OCSP responses, CRLs and certificate status entries in memory, each keyed by
 * caller-supplied bytes. For responses and CRLs a newer item replaces a stored one; an older one
 * is dropped. Lookups succeed only when called with a key built from the same bytes used when
 * caching, and return null otherwise.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class OcspResponseCache implements OcspRequestSender, CertificateSource {

	private HashMap<ByteKey, byte[]> ocspResponses = new HashMap<ByteKey, byte[]>();

	private HashMap<ByteKey, CertificateRevocationListBuilder> crls = new HashMap<ByteKey, CertificateRevocationListBuilder>();

	private HashMap<ByteKey, OcspCacheEntry> certStatuses = new HashMap<ByteKey, OcspCacheEntry>();

	public void cacheOcspResponse(byte[] keyBytes, byte[] ocspBasicBytes)
			throws ParseException {
		// A first response for a key is stored without being parsed; parsing happens only when an
		// older entry has to be compared against it.
		ByteKey cacheKey = new ByteKey(keyBytes);
		// check whether an old response exists and can be replaced
		byte[] oldResponseBytes = ocspResponses.get(cacheKey);
		if (null != oldResponseBytes) {
			OcspBasicResponse oldResponse;
			OcspSingleStatus oldStatus;
			OcspBasicResponse addedResponse;
			OcspCertId sCertId = null;
			try {
				oldResponse = new OcspBasicResponse(oldResponseBytes);
				// Only the first single status of the stored response is read, and only to log its
				// serial number.
				oldStatus = oldResponse.getResponses()[0];
				sCertId = oldStatus.getCertId();
				addedResponse = new OcspBasicResponse(ocspBasicBytes);
			} catch (Exception e) {
				Log.error(e);
				throw new ParseException(
						"Cannot parse the supplied OCSP response: " + e, 0);
			}
			Date oldReplyTime = oldResponse.getProducedAt();
			Date newReplyTime = addedResponse.getProducedAt();
			// after is strict, so a response with the same producedAt as the stored one replaces
			// it.
			if (oldReplyTime.after(newReplyTime)) {
				Log.info("Ignoring the supplied OCSP response produced at "
						+ newReplyTime
						+ " since we already have an OCSP response produced at "
						+ oldReplyTime + " for the same certificate with SN="
						+ sCertId.getSerialNumber() + ".");
				return;
			}
			Log.info("The supplied OCSP response produced at " + newReplyTime
					+ " replaces the previous OCSP response produced at "
					+ oldReplyTime + " for the same certificate with SN="
					+ sCertId.getSerialNumber() + ".");
		}
		ocspResponses.put(cacheKey, ocspBasicBytes);
	}

	public void cacheCrl(byte[] keyBytes, CertificateRevocationListBuilder crl) {
		ByteKey cacheKey = new ByteKey(keyBytes);
		CertificateRevocationListBuilder oldCrl = crls.get(cacheKey);
		if (null != oldCrl) {
			Date oldThisUpdate = oldCrl.getContent().getThisUpdate();
			Date newThisUpdate = crl.getContent().getThisUpdate();
			// Same rule as for OCSP responses: an equal thisUpdate replaces the stored CRL, only a
			// strictly older one is ignored.
			if (oldThisUpdate.after(newThisUpdate)) {
				Log.info("Ignoring the supplied CRL having this update "
						+ newThisUpdate
						+ " since we already have a CRL having this update "
						+ oldThisUpdate + " for the same certificate.");
				return;
			}
			Log.info("The supplied CRL having this update " + newThisUpdate
					+ " replaces the previous CRL having this update "
					+ oldThisUpdate + " for the same certificate.");
		}
		crls.put(cacheKey, crl);
	}

	@Override
	public byte[] sendRequest(byte[] ocspRequestBytes) {
		// Serves as an OCSP sender without any network access, returning the cached bytes or null
		// if nothing was stored under these request bytes.
		ByteKey cacheKey = new ByteKey(ocspRequestBytes);
		return ocspResponses.get(cacheKey);
	}

	public byte[][] getAllOcspResponses() {
		// The zero-length array only fixes the element type; toArray allocates one sized to the
		// map.
		return ocspResponses.values().toArray(new byte[0][0]);
	}

	public CertificateRevocationListBuilder[] getAllCrls() {
		return crls.values()
				.toArray(new CertificateRevocationListBuilder[0]);
	}

	public void cacheCertStatus(byte[] ocspRequestBytes,
			OcspCacheEntry oCacheEntry) {
		ByteKey cacheKey = new ByteKey(ocspRequestBytes);
		// Status entries overwrite each other without any time comparison, unlike responses and
		// CRLs.
		certStatuses.put(cacheKey, oCacheEntry);
	}

	@Override
	public OcspCacheEntry getCacheEntry(byte[] ocspRequestBytes) {
		ByteKey cacheKey = new ByteKey(ocspRequestBytes);
		return certStatuses.get(cacheKey);
	}
}
