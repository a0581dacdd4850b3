/*
 * Checks a FIDO authenticator registration. The attestation statement is verified for its format
 * against a SHA-256 hash of the client data, and the result is then checked against the
 * authenticator's FIDO metadata entry and org settings. With metadata, the attestation chain must
 * reach a listed root, the attestation type must be listed, the newest status must not reject, and
 * basic attestation may require certification. Without metadata, conformance tests reject
 * invalid-listed authenticators, and orgs may refuse basic attestation. Rejections are thrown;
 * otherwise the verified result, possibly with a product name, is returned.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.FidoCredential;

public class FidoRegistrationVerifier
{

	/**
	 * Verifies the attestation statement and the FIDO metadata of an authenticator.
	 */
	public static AttestationResult verifyFidoAttestation(String format, AttestationInput attStmt, AuthenticatorData authData, String clientDataJSON, FidoCredential fidoCredential, Connection conn)
			throws IOException, ServiceException, SQLException, CertificateValidationException, ParseException, JsonException
	{

		// The format verifier receives this hash, not the raw client data JSON.
		Sha256Digest sha256 = new Sha256Digest();
		sha256.update(clientDataJSON.getBytes());
		ByteKey clientDataHash = new ByteKey(sha256.digest());

		AttestationResult attStmtResult = AttestationFormats.forFormat(format).verify(attStmt, authData, clientDataHash, fidoCredential.getConformanceTest());

		// The first chain entry is used for the metadata lookup. It stays null for results without
		// a chain, and null is then passed along with authData.
		CertificateParser certificate = null;
		if (attStmtResult.getCertificateChain() != null &&
				!attStmtResult.getCertificateChain().isEmpty())
		{
			certificate = new CertificateParser(attStmtResult.getCertificateChain().get(0));
		}

		JsonObject metaData = FidoMetadata.findByCertificateChain(authData,
				certificate,
				fidoCredential.getConformanceTest(),
				conn);

		if (metaData != null)
		{
			Log.debug("Found FIDO Meta Data for Authenticator");
			MetadataPayload payload = new MetadataPayload(metaData);

			if (payload.getMetadataStatement() != null)
			{
				AuthenticatorMetadata meta = payload.getMetadataStatement();

				List<String> trustedRoots = meta.getAttestationRootCertificates();
				if (trustedRoots != null)
				{
					if (attStmtResult.getCertificateChain() != null &&
							!attStmtResult.getCertificateChain().isEmpty())
					{
						boolean found = false;

						// The last chain entry is compared with each listed root. For example, a
						// chain of just [leaf] that equals a root is accepted. A chain [leaf,
						// intermediate] whose intermediate equals a root is not accepted by
						// equality because its size is 2, but it is accepted when the intermediate
						// is signed by a root. An exception during one comparison is logged and
						// that root is skipped.
						CertificateParser testRoot = new CertificateParser(attStmtResult.getCertificateChain().get(attStmtResult.getCertificateChain().size() - 1));
						for (String trustedRoot : trustedRoots)
						{
							CertificateParser trusted = new CertificateParser(Base64Codec.decode(trustedRoot));

							try
							{
								if (testRoot.equals(trusted))
								{
									if (attStmtResult.getCertificateChain().size() == 1) found = true;
								}
								else if (testRoot.isSignedBy(trusted))
								{
									found = true;
								}
							}
							catch (Exception e)
							{
								Log.exception(e);
							}

							if (found)
								break;
						}

						// Before throwing, logs the subjects of both the chain and the roots to
						// show why no root matched.
						if (!found)
						{

							for (byte[] clientCert : attStmtResult.getCertificateChain())
							{
								Log.debug("TrustPath: " + new CertificateParser(clientCert).getSubject());
							}

							for (String trustedRoot : trustedRoots)
							{
								Log.debug("Root: " + new CertificateParser(Base64Codec.decode(trustedRoot)).getSubject());
							}
							throw new IllegalArgumentException("Could not verify the trust path of the FIDO authenticator " + "attestation with the attestationRootCertificates in the MetaDataStatement.");
						}

						Log.debug("Succesfully verified trust path for authenticator.");
					}
				}
				else
				{
					Log.debug("Can't verify trust path for authenticator because there are" +
							" no AttestationRootCertificates in the metadata entry.");
				}

				if (!meta.getDescription().isEmpty())
				{
					attStmtResult.setProductName(meta.getDescription());
				}

				// The result's attestation type, converted to its wire name, must appear in the
				// statement's list of attestation types.
				if (!meta.getAttestationTypes().contains(AttestationType.toWireName(attStmtResult.getAttestationType())))
				{
					throw new IllegalArgumentException("Could not verify the FIDO authenticator attestation " + "because the attestationType is " + attStmtResult.getAttestationType() + " but the MetaDataStatement " + "specifies " + meta.getAttestationTypes());
				}
			}
			else if (payload.getStatusReports() != null)
			{
				Log.debug("Meta data entry does not contain meta data statement. Will use the status report for the product name instead.");
				// Without a statement, the product name comes from the first status report that
				// has a non-empty certification descriptor.
				for (StatusReport status : payload.getStatusReports())
				{
					if (StringUtils.isNotEmpty(status.getCertificationDescriptor()))
					{
						attStmtResult.setProductName(status.getCertificationDescriptor());
						break;
					}
				}
			}

			if (payload.getStatusReports() != null &&
					!payload.getStatusReports().isEmpty())
			{

				List<StatusReport> statuses = payload.getStatusReports();
				// Sorts the payload's own list by natural order, and the last element is taken as
				// the current status. Only the five statuses below reject the authenticator.
				statuses.sort(null);

				StatusReport newestStatus = statuses.get(statuses.size() - 1);
				String status = newestStatus.getStatus();

				if (status.equals("USER_VERIFICATION_BYPASS") || status.equals("ATTESTATION_KEY_COMPROMISE") || status.equals("USER_KEY_REMOTE_COMPROMISE") || status.equals("USER_KEY_PHYSICAL_COMPROMISE") || status.equals("REVOKED"))
				{
					throw new IllegalArgumentException("The authenticator currently has a status of " + status + " and is not safe (effective date " + newestStatus.getEffectiveDate() + ")");
				}
			}

			if (attStmtResult.getAttestationType() == AttestationType.BASIC)
			{
				// For basic attestation, an org setting can require that at least one status
				// report is FIDO certified. Having no status reports counts as not certified.
				if (BooleanUtils.isTrue(new OrgSettingsDao(RequestContext.getInstance(), null).loadSettings(RequestContext.getInstance().getOrgId(conn), conn).getOnlyFidoCertified()))
				{
					if (payload.getStatusReports() != null &&
							!payload.getStatusReports().isEmpty())
					{
						List<StatusReport> statuses = payload.getStatusReports();
						boolean fidoCertified = false;
						for (StatusReport status : statuses)
						{
							if (status.isFidoCertified())
							{
								fidoCertified = true;
								break;
							}
						}

						if (!fidoCertified)
						{
							throw new ServiceException("Can't register FIDO device because the " + "device is not FIDO certified but this is required.");
						}
					}
					else
					{
						throw new ServiceException("Can't register FIDO device because the " + "device is not FIDO certified but this is required.");
					}
				}
			}
		}
		else
		{
			Log.debug("No FIDO Meta Data found for Authenticator");

			if (fidoCredential.getConformanceTest())
			{

				// In conformance test mode a missing metadata entry is allowed, unless the
				// authenticator appears in the invalid conformance test metadata.
				boolean invalid = FidoMetadata.isInvalid(authData);
				if (invalid)
				{
					throw new IllegalArgumentException("FIDO Meta Data is included in the invalid conformance test meta data.");
				}
			}
			else
			{
				if (attStmtResult.getAttestationType() == AttestationType.BASIC)
				{
					// Outside conformance tests, only basic attestation is refused here, and only
					// when the org setting requires devices with metadata.
					if (BooleanUtils.isTrue(new OrgSettingsDao(RequestContext.getInstance(), null).loadSettings(RequestContext.getInstance().getOrgId(conn), conn).getOnlyDevicesWithMD()))
					{
						throw new ServiceException("Can't register FIDO device because there was " + "no metadata found and metadata is required.");
					}
				}
			}
		}
		return attStmtResult;
	}
}
