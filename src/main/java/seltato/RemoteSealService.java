/*
 * Seals a list of attachment hashes through a remote signature provider loaded for an
 * organisation, and returns the collected signature bytes. Only two provider types are handled:
 * one path signs all attachments in a single sign call. The other builds a signature process,
 * authenticates it with an X9.62 signature over the process document, checks its status and then
 * fetches the final signatures. A temporary sign unit is created for each call and closed in a
 * finally block. The provider and the process id are kept in fields for the getters, so an
 * instance holds the state of its last call.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

public class RemoteSealService {
	
	private RemoteSigProv sigProvider = null;
	
	private String sealProcessId = null;
	
	/**
	 * The Boolean withValidation is passed through to the provider lookup. Null orgId and null or
	 * empty attachment lists are rejected before anything is loaded.
	 */
	public List<byte[]> sealHashes(List<Attachment> attachments, Long remSigProvId, Long orgId, Boolean withValidation, Connection con) throws RestException, SQLException, ServiceException, ApiErrorException  {
		if (orgId == null) {
			throw new RestException("Cannot sign given hashes remotely. OrgID is null.");
		}
		if (CollectionHelpers.isEmpty((Collection<?>) attachments)) {
			throw new RestException("Cannot sign given hashes remotely. List with signrequest objects is null or empty.");
		}
		RequestContext ac = RequestContext.getInstance();
		// The provider is stored in the field before the type check, so getSigProvider returns it
		// even when the call then fails.
		sigProvider = new RemoteSigProvDao(ac, null).requireRemoteSigProv(remSigProvId, true, withValidation, orgId, con);
		boolean isSwisscom = RemSigProvTypes.isSwisscom((Number) sigProvider.getRemSigProvTypeId());
		boolean isSealMe = RemSigProvTypes.isSignMe((Number) sigProvider.getRemSigProvTypeId());
		// Any other provider type is rejected here, before a sign unit is created.
		if (!isSwisscom && !isSealMe) {
			throw new RestException("The remote signature provider '" + sigProvider.toString() 
				+ "' was set up to sign documents and protocols. Only a remote signature provider of type Swisscom or sign-me is supported.");
		}

		// From this point on, every exit, normal or exceptional, passes the finally block that
		// closes this unit.
		SignUnit sealUnit = new SoftSignUnitDao(ac, null).createSignUnit(sigProvider, con);
		try {
			List<byte[]> signatures = new ArrayList<byte[]>();
			if (isSwisscom) {
				SwisscomRemoteSigApi s = new SwisscomRemoteSigApi(sealUnit, sigProvider.getSignUrl(), sigProvider.getPendingUrl(), sigProvider.getVerifyUrl(), sigProvider.getLoginUrl(), sigProvider.getProvidersUrl(), sigProvider.getIdentificationUrl(), sigProvider.getProvidersUrl());
				final String certId = sigProvider.getClaimedIdentity();
				Sha256Digest digest = new Sha256Digest();
				SigningRequest sealRequest;
				try {
					// All attachments go in one call with a SHA-256 digest. Any exception from it
					// is logged and rethrown as a ServiceException carrying only its message.
					sealRequest = s.sign(certId, false, null, attachments.toArray(new Attachment[0]), false, digest, null, null);
				} catch (Exception e) {
					Log.error(e);
					throw new ServiceException("Swisscom sealing failed: " + e.getMessage());
				}
				// A non-null reference on the result is treated as an error, and its value goes
				// into the exception message.
				if (sealRequest.getReference() != null) {
					throw new ServiceException("Swisscom sealing error: " + sealRequest.getReference());
				}
				// The result's file name is what is stored and logged as the process id for this
				// path.
				sealProcessId = sealRequest.getFileName();
				Log.notice("Swisscom seal process " + sealProcessId + " signing completed.");
				// One signature per attachment, in the order the returned request lists them.
				for (Attachment a : sealRequest.getAttachments()) {
					signatures.add(a.getSignature());
				}
			} else if (isSealMe) {
				// Seal-me.
				SignMeRemoteSigner s = new SignMeRemoteSigner(sigProvider.getSignmeApiUrl(), orgId, 
					sigProvider.getPartnerAccount(), sigProvider.getPartnerRole(), sigProvider.getHttpBasicAuthUser(), 
					sigProvider.getPartnerAccountPwd(), sigProvider.getHttpBasicAuthPwd());
				// The first certificate of the chain supplies the name. Its serial number in base
				// 10 (serial 255 gives "255") is combined with the subject common name into the
				// safe name shared by every sink.
				CertificateParser scert = sealUnit.getCertificateChain()[0];
				String docType = scert.getSerialNumber().toString(10);
				String safeName = SignMeRemoteSigner.buildSafeName(scert.getSubject().getCommonName(), docType);
				List<AugmentedSignatureSink> sigSinks = new ArrayList<AugmentedSignatureSink>(attachments.size());
				for (Attachment a: attachments) {
					AugmentedSignatureSink sigSink = new AugmentedSignatureSink(safeName, a.getHash(), safeName);
					sigSinks.add(sigSink);
				}
				// Reset so that, if creating the process fails, getSealProcessId returns null
				// rather than the id of an earlier call.
				sealProcessId = null;
				try {
					sealProcessId = s.createSignatureProcess(safeName, null, sigSinks, null).getProcessId();
					byte[] sealedDocument = s.getSignedDocument(safeName, sealProcessId);
					// Sign the SHA-512 hash of the process document with the sealing unit and upload the signature in X9.62 format.
					Sha512Digest digest = new Sha512Digest();
					digest.update(sealedDocument);
					// A SHA-512 digest of the downloaded process document. It is passed to the
					// sign unit together with the document and the digest object.
					byte[] digestCode = digest.digest();
					byte[] x962Signature;
					try {
						// Signing or format conversion errors are wrapped in a ServiceException
						// with the message only.
						x962Signature = EcdsaVerifier.toX962Signature(sealUnit.sign(sealedDocument, digestCode, digest, false, false, null, false));
					} catch (Exception e) {
						throw new ServiceException("Could not convert the seal-me process authentication signature to X9.62 format: " + e.getMessage());
					}
					s.uploadDocument(x962Signature);
					boolean waitForFinalSigResultResponse = false;
					boolean modSupported = false;
					// The first request does not wait for the final result. Only the status of the
					// first returned item decides whether sealing continues.
					SignatureProcessResult result = s.requestSignature(sealProcessId, waitForFinalSigResultResponse, modSupported, false);
					List<ItemProcessingResult> procResults = result.getItems();
					if (CollectionHelpers.isEmpty((Collection<?>) procResults)) {
						throw new ServiceException("Could not get any ItemProcessingResult from the seal-me server for the remote sealing process id '" + sealProcessId + "'.");
					}
					ProcessStatus procStatus = procResults.get(0).getStatus();					
					// Only the two OK states let execution go on; every other state throws, naming
					// the process id.
					if (procStatus == ProcessStatus.OK_UNVERIFIED || procStatus == ProcessStatus.OK_VERIFIED) {
						Log.notice("Seal-me sealing process " + result + " signing completed.");
					} else if (procStatus == ProcessStatus.REQUESTED) {
						throw new ServiceException("The remote sealing process with ID '" + sealProcessId + "' is still in the requested state.");
					} else if (procStatus == ProcessStatus.CANCELLED) {
						throw new ServiceException("The remote sealing process with ID '" + sealProcessId + "' was canceled.");
					} else if (procStatus == ProcessStatus.NOK_TIMEOUT) {
						throw new ServiceException("The remote sealing process with ID '" + sealProcessId + "' has timed out.");
					} else {
						throw new ServiceException("The remote sealing process with ID '" + sealProcessId + "' has the error state " + procStatus + ".");
					}
					// Completed. Request the final signatures.
					waitForFinalSigResultResponse = true;
					// The second request waits for the final result. Every item it returns adds
					// one signature, in the order given.
					SignatureProcessResult finResult = s.requestSignature(sealProcessId, waitForFinalSigResultResponse, modSupported, true);
					for (ItemProcessingResult fIPR: finResult.getItems()) {
						signatures.add(fIPR.getSignature());
					}
				} catch (ProcessStateException e) {
					Log.error(e);
					// The process state error is rethrown with its error code and the stored
					// process id.
					throw new ServiceException("The seal-me remote sealing process with ID '" + sealProcessId + "' has failed with error code " + e.getErrorCode() + ".");
				}
			} else {
				throw new ServiceException("The sealing process is neither for Swisscom nor for seal-me.");
			}
			return signatures;
		} finally {
			// In any case, close now the sealing unit!
			if (sealUnit != null) {
				Log.verbose("Closing the temporary sign unit " + sealUnit + " since the Swisscom or seal-me seal request has ended.");
				// Closing here also covers the paths where the provider calls threw.
				sealUnit.close();
			}
		}
	}

	
	
	/**
	 * Returns the provider loaded by the last sealHashes call, or null before any call.
	 */
	public RemoteSigProv getSigProvider() {
		return sigProvider;
	}




	/**
	 * Returns the process id of the last sealHashes call; it may be null, depending on the path
	 * and where it failed.
	 */
	public String getSealProcessId() {
		return sealProcessId;
	}

}
