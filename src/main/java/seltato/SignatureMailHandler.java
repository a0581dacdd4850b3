/*
 * Handles raw incoming SMTP mail and dispatches each message by the integer set through setMode.
 * Mode 2 verifies one attached signature and relays the mail with an adapted subject and a report.
 * Mode 3 stores the mail for each recipient that has an inbox and posts its signed parts to that
 * inbox's first workflow. Mode 1 evaluates sign and encrypt conditions, then either forwards the
 * unchanged mail or queues it with recipient and part records. A wrote flag is passed down the
 * calls so that a failure dump is skipped once a copy of the same mail has already been written.
 * The class also authenticates SMTP logins of the form login@orgShortName.
 */
package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.tree.TreeNode;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailInbox;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.Workflow;

/**
 * Extends AbstractDao for Email, so the inherited save and insert persist the Email,
 * EmailRecipient and EmailPart rows that processEmail builds.
 */
public class SignatureMailHandler extends AbstractDao<Email> implements MailHandler {

	/**
	 * Builds the attachment filter from the configured signature extensions. Because the field is
	 * static, each construction replaces the filter for every instance, including the ".pkcs7"
	 * default set at class load.
	 */
	public SignatureMailHandler(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
		signatureFileFilter = new ExtensionFileFilter(requestContext.getConfig().getSignatureFileExtensions(), 
		    "E-Mail-Attachment-Filter", false);
	}

	@Override
  protected Email create() {
	  return new Email();
  }

	/**
	 * Only the values 1, 2 and 3 lead onMailReceived into a handler. The default of 0 leaves only
	 * the optional incoming dump.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Supplies the MailStore that checkSignature reads for the org short name, subject prefixes,
	 * redirect addresses and SMTP relay settings.
	 */
	public void setConfig(MailStore config) {
		this.config = config;
	}

	/**
	 * Writes the mail as an SMTP dialogue: EHLO, MAIL FROM, one RCPT TO per recipient, DATA, the
	 * raw content, a terminating dot and QUIT. It returns silently when no debug directory is
	 * configured. Any failure is only logged, so dumping never interrupts mail handling.
	 */
	private final void dumpToDebugFile(String from, String[] to, byte[] mailContent, String suffix) {
		File debugDir = context.getDebugDirectory();
		if (null == debugDir)
			return;
		try {
			String dateStr = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
			// The file name is "email-", a 14-digit timestamp, the suffix (such as "in" or
			// "errorA") and a unique part chosen by createTempFile, ending in ".eml". Two dumps in
			// the same second therefore get different files.
			File file = File.createTempFile("email-" + dateStr + "-" + suffix + "-", ".eml", debugDir);
			Log.debug("Writing a copy of the e-mail to " + file.getAbsolutePath());
  		try (FileOutputStream outStream = new FileOutputStream(file)) {
  		outStream.write("EHLO SecPKI debug\r\n".getBytes(StandardCharsets.UTF_8));
  		outStream.write(("MAIL FROM:<" + from + ">\r\n").getBytes());
  		// A null recipient array just omits the RCPT TO lines.
  		if (null != to) {
	  		for (String t : to) {
	  			outStream.write(("RCPT TO:<" + t + ">\r\n").getBytes(StandardCharsets.UTF_8));
	  		}
  		}
  		outStream.write("DATA\r\n".getBytes(StandardCharsets.UTF_8));
  		outStream.write(mailContent);
  		outStream.write(".\r\n".getBytes(StandardCharsets.UTF_8));
  		outStream.write("QUIT\r\n".getBytes(StandardCharsets.UTF_8));
  		outStream.close();
  		}
		} catch (Exception e) {
			Log.warn("Cannot store e-mail in debug directory: " + e);
		}
	}

  @Override
	public void onMailReceived(String from, Long userID, String[] to, byte[] mailContent, Connection conn) throws ServiceException {
  	boolean wrote = false;
  	if (context.getConfig().isDumpIncomingMail()) {
  		dumpToDebugFile(from, to, mailContent, "in");
  		wrote = true;
  	}
  	if (mode == 2) {
  		checkSignature(from, to, mailContent, wrote, conn);
  	}
  	if (mode == 3) {
  		// we have to store it for later retrieval
  		storeInInbox(from, to, mailContent, wrote, userID, conn);
  	}
  	if (mode == 1) {
  		processEmail(from, to, mailContent, null, wrote, userID, true, conn);
  	}
  }

  /**
   * Starts the workflows that are attached to the adresses given in <code>to</code>.
   * <p>
   * One (multipart) request is assembled from the signed parts in <code>parts</code>.
   * This request is posted to all workflows that are attached to the adresses in <code>to</code>.
   */
	private final void startWorkflows(String[] to, Connection conn, List<MimeBodyPart> parts) {
		// One boundary is generated and used both inside the multipart body and in the
		// Content-Type passed to each POST, so the body and its header agree.
		String boundary = MimeMultipart.createBoundary();
		MimeMultipart multipart = new MimeMultipart(null, "form-data", boundary, true);
		multipart.setBoundary(boundary);
		multipart.setHeaderLine("Content-Disposition: form-data".getBytes());
		for(MimeBodyPart signedPart : parts) {
			multipart.addPart(signedPart);
		}
		
		try {
			 // The body bytes are built once and reused for every recipient. An IOException here
			 // is only logged, and no workflow starts.
			 byte[] multipartBodyContent = multipart.getBodyBytes();
			 
			for(String recipient : to) {
				// A recipient without a workflow yields an empty Optional and is skipped silently.
				findWorkflow(recipient, conn)
				.ifPresent(workflow -> startWorkflow(workflow.getOrgId(), workflow.getId(), multipartBodyContent, boundary));
			}
		} catch (IOException e) {
			Log.logException(e);
		}
		
	}

	/**
	 * POSTs the prepared multipart body to the Start endpoint of one workflow, using the base URL
	 * of the workflow's org and a Basic Authorization header built from the Base64 of
	 * "username:password".
	 */
	private final void startWorkflow(Long orgId, Long workflowId, byte[] multipartBodyContent, String boundary) {
		Map<String, String> header = new HashMap<String, String>();
		
		String username = "SIGNATURE_PORTAL_ADDON";
		String password = "<PASSWORD>";
 
		String auth = username + ":" + password;
		String encodedAuthorization = Base64Codec.encode(auth);
		header.put("Authorization", "Basic " + encodedAuthorization);
		 
		String urlBase = OrgConfigService.getBaseUrl(orgId);
		try {
			// For a workflowId of 7 the target is urlBase +
			// "/rest/signatureportal/v1/SPWorkflow/7/Start".
			String url = urlBase + "/rest/signatureportal/v1/SPWorkflow/" + workflowId + "/Start";

			HttpRequest httpWrapper = new HttpRequest(url, "POST", context.getProxyHost(), context.getProxyPort(), 
			     context.getProxyCredentials(), null, false, 20, header, multipartBodyContent, "multipart/form-data; boundary=" + boundary, false);
			httpWrapper.execute();

		} catch (IOException e) {
			// The IOException is printed and not rethrown, so a failing workflow does not stop the
			// remaining recipients in startWorkflows.
			e.printStackTrace();
		}
	}
	
  /**
   * Resolves the inbox by address, then the workflows whose EMAILINBOXID equals that inbox's id,
   * and returns the first one. A SQL or service error is logged and treated like having no
   * workflow.
   */
  private final Optional<Workflow> findWorkflow(String recipient, Connection conn) {
  	EmailInboxService emailInboxService = new EmailInboxService(context, settings);
  	List<Workflow> workflows;
		try {
			EmailInbox inbox = emailInboxService.findByAddress(recipient, conn);
	  	WorkflowDao workflowDao = new WorkflowDao(context, settings);
	  	workflows = workflowDao.findByForeignKey(inbox.getId(), "EMAILINBOXID", conn);
		} catch (SQLException | ServiceException e) {
			Log.logException(e);
			return Optional.empty();
		}
		if (workflows.isEmpty()) {
			return Optional.empty();
		}
  	return Optional.of(workflows.get(0));
  }
	
  /**
   * Only a top-level multipart/mixed mail is examined, and only its direct children. It needs
   * exactly one child whose file name passes the signature filter, and at most one sibling named
   * after that file without its extension. verifyResult stays null when no verification is
   * attempted, which selects the unchecked subject prefix and redirect. In every case the mail is
   * finally relayed through the SMTP server configured in the MailStore.
   */
  private final void checkSignature(String from, String[] to, byte[] mailContent, boolean wrote, Connection conn) throws ServiceException, ApiErrorException {
		try {
	    MimeBodyPart topLevelPart = MimeBodyPart.parse(null, mailContent);
			String subjectRaw = topLevelPart.getSubject();
			String subject = null != subjectRaw ? StringUtils.decodeHeader(subjectRaw) : "";
			Boolean verifyResult = null;
	    if (!(topLevelPart instanceof MimeMultipart)) {
				Log.info("Incoming mail is of type " + topLevelPart.getContentType() + ". No signature found in it.");
	    } else {
	    	MimeMultipart mPart = (MimeMultipart)topLevelPart;
	    	String multipartSubtype = mPart.getSubtype();
	  		if (multipartSubtype == null) {
					Log.info("Incoming mail is of multipart type " + mPart.getContentType() + ". No signature found in it.");
	  		} else {
	  			if (!multipartSubtype.equalsIgnoreCase("MIXED")) {
						Log.info("Incoming mail is of type " + mPart.getContentType() + " (multipart, but not MIXED). No signature found in it.");
	  			} else {
	  				MimeBodyPart sigPart = null;
	  				boolean severalSigs = false;
	  				// The first accepted file name becomes sigPart. A second one sets severalSigs
	  				// and ends the scan, which cancels verification.
	  				for (int i = 0; i < mPart.getChildCount(); i++) {
	  					MimeBodyPart level2Part = (MimeBodyPart) mPart.getChildAt(i);
	    				String fn = level2Part.getFileName();
	  					if ((fn != null) && signatureFileFilter.accept(fn)) {
	  						if (sigPart != null) {
	  							severalSigs = true;
	  							Log.info("Incoming mail has several parts with filename '*.pkcs7'. Only a single signature is allowed. No verification will be done.");
	  							break;
	  						}
	  						sigPart = level2Part;
	  					}
	  				}
	  				if (sigPart == null) {
							Log.info("Incoming multipart mail does not contain a signature part.");
	  				}
	  				if ((sigPart != null) && !severalSigs) {
	  					// we have exactly one signature. Now search the part that is signed.
		  				MimeBodyPart signedPart = null;
		  				boolean severalSignedParts = false;
		  				// The signed part must carry exactly this name; the equals comparison
		  				// below is case-sensitive.
		  				String filenameOfSignedPart = FileNameUtils.removeExtension(sigPart.getFileName());
		  				for (int i = 0; i < mPart.getChildCount(); i++) {
		  					MimeBodyPart level2Part = (MimeBodyPart) mPart.getChildAt(i);
		    				String fn = level2Part.getFileName();
		  					if ((fn != null) && fn.equals(filenameOfSignedPart)) {
		  						if (signedPart != null) {
		  							severalSignedParts = true;
		  							Log.info("Incoming mail has several parts with filename '" + fn + "'. It is not clear which one of them shall be the signed part. No verification will be done.");
		  							break;
		  						}
		  						signedPart = level2Part;
		  					}
		  				}
		  	  		// A missing signed part is only logged. Verification still runs, because the
		  	  		// check below tests only severalSignedParts, and the document is then set to
		  	  		// null.
		  	  		if (signedPart == null) {
								Log.info("Incoming multipart mail does not contain a part which the signature part '" + sigPart.getFileName() + "' refers to.");
		  				}
		  				if (!severalSignedParts) {
		  					// we can finally start checking the signature
		  					String descr = "SigCheck e-mail " + from + "->";
		  					for (int i = 0; i < to.length; i++) {
		  						String t = to[i];
		  						if (i > 0)
		  							descr = descr + ", ";
		  						descr = descr + t;
		  					}
		  					descr = descr + ": \"" + subject + "\"";
		  					if (descr.length() > 511)
		  						descr = descr.substring(0, 511);
		  			  	ResVerifySignature res = null;
		  			  	DocumentSig documentSig = new DocumentSig();
		  			  	documentSig.setDescription(descr);
		  			  	byte[] sig = sigPart.getContent();
		  			  	documentSig.setSignature(sig);
		  			  	documentSig.setDocument(null == signedPart ? 
		  			  			null : signedPart.getContent());
		  			  	// The PDF test comes first, so content that is a PDF gets 3 even if it
		  			  	// would also pass the CMS test. CMS content gets 4, and anything else gets
		  			  	// 0.
		  			  	documentSig.setSignatureFormatType(ContentTypeDetector.isPdf(sig) ?
		  			  			3 : 
		  			  		(ContentTypeDetector.isCmsSignature(sig, null) ?
		  			  				4 :
		  			  					0));
		  			  	
		  			  	DocumentSig[] docSigs = new DocumentSig[1];
		  			  	docSigs[0] = documentSig;
		  			  	ReqVerifySignature req = new ReqVerifySignature();
		  			  	req.setDocumentSig(docSigs);
		  			  	req.setSignDataTypeId(0);
		  			  	// A single config flag controls storing both the signatures and the
		  			  	// documents.
		  			  	boolean store = context.getConfig().isStoreVerifiedSignatures();
		  			  	req.setStoreSignatures(store);
		  			  	req.setStoreDocuments(store);
		  			  	req.setGenerateVerifyReports(true);
		  			  	req.setCheckPermissionToSign(false);
		  			  	req.setRequireQualifiedCert(false);
		  			  	req.setRequireNonRepudiationFlag(false);
		  			  	req.setAllowPseudonym(true);
		  			  	req.setReturnSignersCert(false);
		  			  	req.setReturnSignersUserId(false);
		  					// Every exception in this block, including the ServiceException for a
		  					// missing org, lands in the catch below. The catch marks the mail as
		  					// invalid instead of aborting the relay.
		  					try {
				  				String orgShortName = config.getOrgShortName();
				  				Long orgID;
				  		    if (null == orgShortName) {
				  		    	orgID = context.getFirstOrgId(conn);
										Log.debug("No org short name given in request. Using first org from data base.");    	
				  		    } else {
				  		    	orgID = context.getOrgIdByShortName(orgShortName, conn);  				
				  		    }
				  		    if (null == orgID) {
				  		    	throw new ServiceException(null == orgShortName ? 
				  		    			"no org in database" :
				  		    				"org '" + orgShortName + "' configured in 'secappserver.smtp.sigcheck.orgshortname' does not exist");	
				  		    }
					  			res = new SignatureService(context, settings).verifySignature(req, orgID, true, conn);
					  	    // A non-zero status is only logged. The first result is still read,
					  	    // and an empty result array would end in the catch and mark the mail
					  	    // invalid.
					  	    if (res.getStatusCode() != 0) {
					  	    	Log.error(res.getStatusMsg());
					  	    }
					  	    DocumentSigCheckResult r = res.getDocumentSigCheckResult()[0];
					  	    verifyResult = Boolean.valueOf(r.isValid());
					  	    CertificateCheckResult[] sigCertCheckResults = r.getSignerCertCheckResults();
					  	    // The report comes from the last signer certificate result. With three
					  	    // results, index 2 is used.
					  	    String report = sigCertCheckResults == null ? null :
					  	    	sigCertCheckResults[sigCertCheckResults.length - 1].getVerificationReport();
					  	    if (null != report) {
					  	    	// The report is named after the signed part, or after the
					  	    	// signature part when no signed part exists. For example, doc.pdf
					  	    	// becomes doc.pdf_report.html.
					  	    	String reportFileName = (null == signedPart ? sigPart : signedPart).getFileName() + "_report.html";
					  	    	byte[] reportData = MailTransport.formatReport(report)
					  	    			.getBytes(StandardCharsets.UTF_8);
					  	    	MimeBodyPart bp = new MimeBodyPart(null, 1, reportData, 1, reportFileName);
					  	    	// The report part is added to the parsed mail, so it travels with
					  	    	// the relayed message built from topLevelPart below.
					  	    	topLevelPart.add(bp);
					  	    }
				  			} catch (Exception ex) {
				  		  	Log.logException(ex);
				  		  	verifyResult = Boolean.FALSE;
				  		  }
		  				}
	  				}
	  			}
	  		}
	    }

			// sendTo defaults to the original recipients and is replaced only when a redirect
			// address is configured for the outcome.
			String sendTo[] = to;
			String adaptedSubjectHeaderLine = null;
			String onlyMailAvailableTo;
			if (null != verifyResult) {
				if (verifyResult.booleanValue()) {
					// the signature is valid
					adaptedSubjectHeaderLine = config.getValidSubjectPrefix();
					onlyMailAvailableTo = config.getValidRedirectAddress();
				} else {
					// the signature is invalid
					adaptedSubjectHeaderLine = config.getInvalidSubjectPrefix();
					onlyMailAvailableTo = config.getInvalidRedirectAddress();
				}
				// The license is checked only after a verification was attempted. Its
				// ApiErrorException is not caught by the handlers below, so the mail is then
				// neither relayed nor dumped.
				try {
					LicenceManager.getInstance().checkLicense();
				} catch(ServiceException sx) {
					Log.logException(sx);
					throw new ApiErrorException(15, false, "Could not verify an e-mail due to a license problem: " + sx.getMessage());
				}
			} else {
				adaptedSubjectHeaderLine = config.getUncheckedSubjectPrefix();
				onlyMailAvailableTo = config.getUncheckedRedirectAddress();
			}
			// A configured redirect replaces all recipients with that single address.
			if (null != onlyMailAvailableTo) {
				sendTo = new String[1];
				sendTo[0] = onlyMailAvailableTo;
			}
	  	// With a prefix of [OK] and the subject Hi, the new subject is "[OK] Hi". Without a
	  	// prefix, the header is left untouched.
	  	if (adaptedSubjectHeaderLine != null) {
	  		subject = adaptedSubjectHeaderLine + " " + subject;
	  		topLevelPart.setSubject(subject, true);
	  	}
	  	// send 'from'/'to'/'content' on.
		  String sendToText = from + "->";
		  String[] angleWrappedTo = new String[sendTo.length];  					
	  	for (int i = 0; i < sendTo.length; i++) {
	  		String t = sendTo[i];
	  		String t2 = "<" + t + ">";
	  		angleWrappedTo[i] = t2;
	  		if (i > 0)
	  			sendToText = sendToText + ", ";
	  		sendToText = sendToText + t2;
	  	}
		  String sentDescr = sendToText + ": \"" + subject + "\"";
	  	Log.info("Checked e-mail will be sent: " + sentDescr);
	  	// Unlike the forwarding in processEmail, this relay takes its SMTP settings from the
	  	// MailStore, not from the request context.
	  	SmtpHostPort smtpPort = new SmtpHostPort(
	  			config.getSmtpHost(), config.getSmtpPort(),
	  			config.getSmtpUser(), config.getSmtpPassword(),
	  			config.getSmtpSecurity(), config.getSmtpAuthMechanism(),
	  			config.getSmtpTimeout());
	  	
	  	// header and body of the (possibly modified) mail are joined into one byte array
	  	byte[] a = topLevelPart.getHeaderBytes();
	  	// Header and body are re-serialized from the parsed tree, so the new subject and any
	  	// report part are included.
	  	byte[] b = topLevelPart.getBodyBytes();
	  	byte[] mailContentNew = new byte[a.length + b.length];
	  	System.arraycopy(a /* source */, 0 /* sourcePos */, 
	  			mailContentNew /* dest */, 0 /* destpos */,
	  			a.length /*length */);
	  	System.arraycopy(b /* source */, 0 /* sourcePos */, 
	  			mailContentNew /* dest */, a.length /* destpos */,
	  			b.length /*length */);
	  	
	  	MailTransport.send("<" + from + ">", angleWrappedTo, smtpPort, mailContentNew, 
	  	        context.getProxyHost(), context.getProxyPort(), context.getProxyCredentials());
		} catch (IOException ex) {
	  	Log.logException(ex);
			if (!wrote && context.getConfig().isDumpFailedMail())
				dumpToDebugFile(from, to, mailContent, "errorA");
			throw new ServiceException("Cannot parse incoming mail for signature check: " + ex);
		} catch (MailException fe) {
	  	Log.logException(fe);
			if (!wrote && context.getConfig().isDumpFailedMail())
				dumpToDebugFile(from, to, mailContent, "errorB");
			throw new ServiceException("Cannot send checked mail: " + fe);
		}
  }
  
  /**
   * Two or more inboxes for one address abort with an exception. A failed lookup skips only that
   * recipient, as does a recipient without an inbox.
   */
  private final void storeInInbox(String from, String[] to, byte[] mailContent, boolean wrote, Long userID, Connection conn) throws ServiceException {
  	EmailInboxService s = new EmailInboxService(context, settings);
  	// Each recipient with exactly one inbox gets its own queued Email row carrying the full
  	// recipient list, so a mail to two inboxes is stored twice. Because forwardUnsigned is false,
  	// processEmail always queues rather than forwards.
  	for (String par : to) {
    	EmailInbox sample = new EmailInbox();
    	sample.setAddress(par);
    	List<EmailInbox> inboxes;
			try {
				inboxes = s.findByExample(sample, conn);
			} catch (SQLException ex) {
				Log.info("Could not look up an e-mail inbox for the recipient " + par + " in the database.");
				continue;
			}
			int noInboxes = inboxes.size();
			if (noInboxes > 1) {
				throw new ServiceException("Found " + noInboxes + " e-mail inboxes for the recipient " + par + " in the database.");
			}
			if (noInboxes != 1) {
				Log.debug("There is no mail box for the recipient " + par + " of the received e-mail.");
				continue;
			}
			Log.notice("Will store the received e-mail in the inbox of " + par + ".");
			processEmail(from, to, mailContent, inboxes.get(0).getId(), wrote, userID, false, conn);
			
			// The mail is parsed again for every stored recipient, and workflows are started only
			// for the current recipient's address.
			List<MimeBodyPart> signedParts = extractSignedParts(mailContent);
			if (!signedParts.isEmpty()) {
				startWorkflows(new String[] { par }, conn, signedParts);
			}
  	}
	}
  
  /**
   * Collects the direct children of the parsed mail whose content kind is 13. Deeper levels are
   * not searched. A parse failure is wrapped in a RuntimeException, so it escapes the
   * ServiceException contract of storeInInbox.
   */
  private static List<MimeBodyPart> extractSignedParts(byte[] mailContent) {
  	try {
	    MimeBodyPart topLevelPart = MimeBodyPart.parse(null, mailContent);
	    @SuppressWarnings("unchecked")
			Enumeration<TreeNode> children = topLevelPart.children();
	    List<MimeBodyPart> signedParts = new ArrayList<>();
	    while(children.hasMoreElements()) {
	    	TreeNode childNode = children.nextElement();
	    	if (childNode instanceof MimeBodyPart) {
	    		MimeBodyPart child = (MimeBodyPart) childNode;
	    		if (13 == child.getContentKind()) {
	    			signedParts.add(child);
	    		}
	    	}
	    }
	    return signedParts;
    } catch (IOException e) {
	    throw new RuntimeException(e);
    }
  }

  /**
   * Builds an Email record and decides whether anything is to be signed or encrypted. Without a
   * file name header, that decision comes from the database conditions and the configured default
   * condition. When nothing matches and forwardUnsigned is set, the original bytes are forwarded.
   * Otherwise the mail, one recipient row per address and one part row per selected body tree are
   * saved. An empty sender is stored as a single space, and the status starts at 0.
   */
  private final void processEmail(String from, String[] to, byte[] mailContent, Long emailInboxId, boolean wrote, Long userID, boolean forwardUnsigned, Connection conn) throws ServiceException {

  	Email email = new Email();
  	email.setEmailInboxId(emailInboxId);
  	email.setSender(null == from || from.isEmpty() ? " " : from);
  	email.setStatus(Integer.valueOf(0));
  	List<MimeBodyPart> bodyTrees = new LinkedList<MimeBodyPart>();
  	boolean sign = false;
  	ConfigProperties s = context.getConfig();
		String fileNameHeader = s.getFileNameHeader();
  	
  	// read redirects of default recipients.
  	Map<String, String> redirects = new HashMap<String, String>();
  	
  	// Diversion pairs are read from index 0 upward until the first missing From address. If
  	// indexes 0 and 1 exist and 2 does not, two diversions are logged. A From without a matching
  	// To throws. Both sides are lower-cased, which makes the lookup by recipient below
  	// case-insensitive.
  	int ri = 0;
  	while (true) {
  		String defaultTO = getMailSettings().getDiversionFrom(ri);
  		if (null == defaultTO)
  			break;
  		defaultTO = defaultTO.toLowerCase();
  		String redirectTo = getMailSettings().getDiversionTo(ri);
  		if (null == redirectTo)
  			throw new ServiceException("Missing target To address with index " + ri + " in the properties file"
  					+ " for the configured incoming To address for e-mails to sign.");
  		redirectTo = redirectTo.toLowerCase();
  		redirects.put(defaultTO, redirectTo);
  		Log.info("Incoming e-mails for " + defaultTO + " will be diverted to " + redirectTo + ".");
  		ri++;
  	}
  	Log.info(ri + " SMTP signature To address diversions configured.");

  	try {
	    MimeBodyPart topLevelPart = MimeBodyPart.parse(null, mailContent);
			String subject = topLevelPart.getSubject();
			if (null != subject) {
				subject = StringUtils.decodeHeader(subject);
			}
			String emailSubject = subject;
			if (null == emailSubject || emailSubject.isEmpty()) {
				emailSubject = "<no subject>";
			}
	    email.setSubject(emailSubject);
		  // When a file name header is configured, condition evaluation is skipped entirely. A
		  // mail carrying the header is signed as a whole. One leading '<' and one trailing '>'
		  // are stripped, so the value <report> becomes the file name report.eml.
		  if (null != fileNameHeader) {
				String fn = topLevelPart.getHeader(fileNameHeader);
				if (null != fn) {
					Log.debug("Value of file name header \"" + fileNameHeader + "\" is \"" + fn + "\".");
					sign = true;
					bodyTrees.add(topLevelPart);
					if (fn.startsWith("<"))
						fn = fn.substring(1);
					if (fn.endsWith(">"))
						fn = fn.substring(0, fn.length() - 1);
					fn = fn + ".eml";
					topLevelPart.setFileName(fn);
				} else {
					Log.warn("File name header \"" + fileNameHeader + "\" not found in incoming e-mail. Will not sign this e-mail.");
				}
			} else {			
				String defaultSignCondition = s.getDefaultSignCondition();
				Log.debug("Looking for sign/encrypt conditions in data base");
				List<EmailCondition> conditionsToSign = loadSignConditions(conn);
				List<EmailCondition> conditionsToEncrypt = loadEncryptConditions(conn);
				// Evaluation starts only if a default sign condition or at least one sign
				// condition exists. Encrypt conditions alone never trigger it.
				if (hasConditions(defaultSignCondition, conditionsToSign))
				{
					// check if the parts match any condition to sign it.
					if (!(topLevelPart instanceof MimeMultipart)) {
						// For a single-part mail, any failure while evaluating the conditions
						// leaves sign false, so the mail is not signed.
						try {
							boolean signNeeded = matchesCondition(defaultSignCondition, conditionsToSign, topLevelPart, subject, email, from,
									to, userID, true);
							boolean encryptNeeded = matchesCondition(null, conditionsToEncrypt, topLevelPart, subject, email, from,
									to, userID, false);
							sign = signNeeded || encryptNeeded;
						} catch (Exception ex) {
					  	Log.logException(ex);
							Log.warn("E-mail signature/encryption conditions could not be evaluated for this e-mail. Please check the entry '" + ConfigProperties.getSignConditionPropertyName()
									+ "' in property file and all conditions in your data base. This e-mails will not be signed.");
						}
						if (sign) {
							bodyTrees.add(topLevelPart);
						}
				    } else {
				    	MimeMultipart mPart = (MimeMultipart)topLevelPart;
				    	String multipartSubtype = mPart.getSubtype();
				  		if (multipartSubtype == null) {
							Log.info("Incoming mail is of type " + mPart.getContentType() + " and will not be signed or encrypted.");
				  		} else {
				  			if (!multipartSubtype.equalsIgnoreCase("MIXED")) {
								Log.info("Incoming mail is of type " + mPart.getContentType() + " (multipart, but not MIXED) and will not be signed or encrypted.");
				  			} else {
								// Each direct child is evaluated on its own, and a failure skips
								// only that part. Condition ids and the mode are written to the
								// same Email, so a later matching part overwrites what an earlier
								// one set.
								for (int i = 0; i < mPart.getChildCount(); i++) {
					  				MimeBodyPart level2Part = (MimeBodyPart) mPart.getChildAt(i);
									try {
				    				boolean signNeeded = matchesCondition(defaultSignCondition, conditionsToSign, level2Part, subject, email, from,
											to, userID, true);
				    				boolean encryptNeeded = matchesCondition(null, conditionsToEncrypt, level2Part, subject, email, from,
											to, userID, false);
				    				boolean signOrEncrypt = signNeeded || encryptNeeded;
										if (signOrEncrypt) {
											bodyTrees.add(level2Part);
											sign = true;
										}								  		
				  					} catch (Exception ex) {
				  				  	Log.logException(ex);
										Log.warn("E-mail signature/encryption conditions could not be evaluated for the " + i + ". MIME part of this e-mail. Please check the entry '" + ConfigProperties.getSignConditionPropertyName()
											+ "' in property file and all conditions in your data base. This MIME part will not be signed or encrypted.");
									}
								}
								if (bodyTrees.isEmpty()) {
									Log.info("Incoming mail has no part of a type to be signed and will not be signed or encrypted.");
								}
				  			}
				  		}
				    }
				} else {
					Log.warn("No entry '" + ConfigProperties.getSignConditionPropertyName() + "' in property file and no entries in data base. No e-mails will be signed or encrypted.");
				}
			}
	  	// The diversions are applied to the parsed header before it is stored. The forwarding
	  	// branch below sends the original mailContent instead.
	  	topLevelPart.redirectRecipients(redirects);
	  	email.setHeader(topLevelPart.getHeaderBytes());
	  	email.setBody(topLevelPart.getBodyBytes());
  	} catch (IOException ex) {
	  	Log.logException(ex);
			if (!wrote && s.isDumpFailedMail())
				dumpToDebugFile(from, to, mailContent, "errorC");
			throw new ServiceException("Cannot parse incoming mail: " + ex);
		}
	  
  	// Forwarding uses the SMTP settings of the request context. An unsigned dump sets wrote, so a
  	// later send failure does not write a second copy.
  	if (forwardUnsigned && !sign) {
				  
			  if (!wrote && s.isDumpUnsignedMail()) {
				  dumpToDebugFile(from, to, mailContent, "unsigned");
				  wrote = true;
			  }
			  
			  String sendToText = email.getSender() + "->";
			  String[] angleWrappedTo = new String[to.length];  					
			  for (int i = 0; i < to.length; i++) {
				  	String t = to[i];
				  	String t2 = "<" + t + ">";
				  	angleWrappedTo[i] = t2;
				  	if (i > 0)
				  		sendToText = sendToText + ", ";
				  	sendToText = sendToText + t2;
				  }
			  String descr = sendToText + ": \"" + email.getSubject() + "\"";
			  Log.info("E-mail will be forwarded: " + descr);
	  	SmtpHostPort smtpPort;
			try {
				smtpPort = new SmtpHostPort(
					  			context.getSmtpHost(), context.getSmtpPort(),
					  			context.getSmtpUser(), context.getSmtpPassword(),
					  			context.getSmtpSecurity(), context.getSmtpAuthMechanism(),
					  			context.getSmtpTimeout());
				  	
		  	MailTransport.send("<" + email.getSender() + ">", 
		  			angleWrappedTo, smtpPort, mailContent,
		  			context.getProxyHost(), context.getProxyPort(), context.getProxyCredentials());
		  } catch (Exception ex) {
		  	Log.logException(ex);
				if (!wrote && s.isDumpFailedMail())
					dumpToDebugFile(from, to, mailContent, "errorE");
				throw new ServiceException("Cannot forward e-mail: " + ex);
		  }
  	} else {
	  	// When forwardUnsigned is false and nothing matched, bodyTrees is empty, so the Email and
	  	// its recipients are saved without any part rows.
	  	email.setProcessed(Boolean.FALSE);
    	Log.debug("E-mail is put into the signature/encryption queue.");
    	try {
    		save(email, conn);
    		// create receiver records
		  	for (String orig : to) {
		  		orig = orig.toLowerCase();
		  		String redir = redirects.get(orig);
		  		if (null == redir)
		  			redir = orig;
		  		EmailRecipient er = new EmailRecipient();
		  		er.setEmailId(email.getId());
		  		er.setAddress(redir);
		  		insert(er, conn, false);
		  	}
		  	// With an empty recipient array the loop inserts nothing and this check throws. The
		  	// catch below turns that into the "Cannot insert" ServiceException.
		  	int ntos = to.length;
		  	if (ntos < 1)
		  		throw new ServiceException("No recipients given for incoming e-mail.");
		  	
		  	for (int i = 0; i < bodyTrees.size(); i++) {
		  		MimeBodyPart bt = bodyTrees.get(i);
		  		EmailPart par = new EmailPart();
		  		par.setEmailId(email.getId());
		  			
		  		byte[] partContent;
		  		String fileName = null;
		  	    Integer typeI = email.getMode();
		  		int type = (null == typeI) ? -1 : typeI.intValue();
		  		// For email modes 2 and 3 the stored body is used, and fileName stays null, so it
		  		// becomes "signature". Mode 4 additionally requires the content to be a PDF.
		  		if (type == 2 || type == 3) {
	  				partContent = email.getBody();
		  		} else {
				  	if (null != fileNameHeader) {
				  		partContent = mailContent;
				  		Log.debug("The to be signed part of the e-mail is the complete e-mail.");
				  	} else
				  		partContent = bt.getContent();				
		  			fileName = bt.getFileName();
		  		}
		  		if ((type == 4) && !ContentTypeDetector.isPdf(partContent)) {
  					throw new ServiceException("To be signed part of this e-mail part not a PDF document, so no PDF signature can be created.");
		  		}
			  	if (null == partContent)
			  		throw new ServiceException("To be signed part of this e-mail part is null");
			  		
			  	par.setContent(partContent);
			  	Log.debug("To be signed part " + (i + 1) + " has length " + partContent.length);
			  	if (null == fileName)
			  		fileName = "signature";
			  	par.setFileName(fileName);
			  	save(par, conn);
		  	}
		  	Log.debug("Wrote the received e-mail " + email.getId() + " to the data base");
    	} catch (Exception ex) {
    	  Log.logException(ex);
    	  if (!wrote && s.isDumpFailedMail())
    	    dumpToDebugFile(from, to, mailContent, "errorF");
    	  throw new ServiceException("Cannot insert email into data base: " + ex);
    	}
  	}
  }
  
  /**
   * True if a default condition is set or the list is non-null and non-empty. A null list with no
   * default gives false.
   */
  private static boolean hasConditions(String defaultCondition, List<EmailCondition> conditions) {
  	if (defaultCondition != null) {
  		return true;
  	}
  	if ((conditions != null) && !conditions.isEmpty()) {
  		return true;
  	}
  	return false;
  }
  
  /**
   * Tests every condition without stopping early, so the last match wins. Given matching
   * conditions A (mode 1) and B (mode 2), the condition id becomes B's and the mode becomes 2. A
   * match whose mode differs from a mode already on the Email, for example one set by the sign
   * pass before the encrypt pass, throws. The default condition is tried only when no listed
   * condition matched, and it ignores the user id.
   */
  private static boolean matchesCondition(String defaultCondition, List<EmailCondition> conditions, MimeBodyPart level2Part,
			String subject, Email email, String from, String[] to, Long userID, boolean forSigning) throws ServiceException, NotFoundException {
		int tests = null == conditions ? 0 : conditions.size();
		boolean match = false;
		Integer modeOfLastMatch = null;
		for (int i = 0; i < tests; i++) {
			// try to match with the current condition
			EmailCondition ec = conditions.get(i);
			String condition = ec.getCondition();
			Long requiredUserID = ec.getUserId();
			// A condition without a required user matches every sender. One with a required user
			// needs a non-null sender userID with the same int value.
			boolean userIDmatch = (null == requiredUserID) || 
					(null != userID && userID.intValue() == requiredUserID.intValue());			
			if (null != requiredUserID) {				
				Log.debug("Sender's userId " + userID+" does "+(userIDmatch ? "" : "NOT ")+"match required userId " + requiredUserID);
			}
			boolean condMatch = userIDmatch && EmailConditionMatcher.matches(condition, level2Part, subject, from, to);
			if (condMatch) {
				// remember the matching condition; the consistency of the modes
				// of signature and encryption conditions is checked below
				if (forSigning)
					email.setSignConditionId(ec.getId());
				else
					email.setEncryptConditionId(ec.getId());
				modeOfLastMatch = ec.getMode();
				match = true;
			}
		}
		if (match) {
			Integer modeOfEmail = email.getMode();
			if (null != modeOfLastMatch && null != modeOfEmail) {
				if (modeOfLastMatch.intValue() != modeOfEmail.intValue()) {
					throw new ServiceException("Email with ID " + email.getId() + " complies with both a signature and an encryption condition."
							+ " However, different modes (Attchement/SMIME) have been selected for both conditions.");
				}
			}
			if (null != modeOfLastMatch) {
				email.setMode(modeOfLastMatch);
			}
		}
		if (!match && (null != defaultCondition)) {
			match = EmailConditionMatcher.matches(defaultCondition, level2Part, subject, from, to);
			// Only a match through the default condition can switch the mode to 4, and only when
			// the PDF-signature default is configured.
			if (match && RequestContext.getInstance().getConfig().isPdfSignatureDefault()) {
				email.setMode(Integer.valueOf(4));
			}
		}
		
		return match;
	}

  /**
   * Wraps SQL failures in a ServiceException, which aborts processEmail before any condition is
   * evaluated.
   */
  private final List<EmailCondition> loadSignConditions(Connection conn) throws ServiceException {
  	EmailSignConditionDao dao = new EmailSignConditionDao(context, settings);
  	try {
	    return dao.findAll(conn);
    } catch (SQLException e) {
    	throw new ServiceException("Could not retrieve email sign conditions from data base: " + e);
    }
  }

  private final List<EmailCondition> loadEncryptConditions(Connection conn) throws ServiceException {
  	EmailEncryptConditionDao dao = new EmailEncryptConditionDao(context, settings);
  	try {
	    return dao.findAll(conn);
    } catch (SQLException e) {
    	throw new ServiceException("Could not retrieve email encrypt conditions from data base: " + e);
    }
  }

	/**
	 * The login is split at the first '@'. For u@o the login is u and the org short name is o. A
	 * name without '@' is passed whole, with a null org short name. The connection is committed
	 * after the check. Any failure becomes a ServiceException, and an unauthenticated login
	 * returns null.
	 */
	@Override
  public Long authenticateSmtpUser(String userName, String password, 
      Connection conn) throws ServiceException {
    Log.debug("Checking SMTP login of " + userName);
    String login;
    int uli = userName.indexOf((int) '@');
    String orgShortName = null;
    if (uli < 0) {
    	Log.error("SMTP user name \"" + userName + "\" does not contain an '@'. Hence, no org short name is contained. Will use the first org in the database for user authentication.");
    	login = userName;
    } else {
    	login = userName.substring(0, uli);
      orgShortName = userName.substring(uli + 1);
    }
    PinAccountService pinAccountService = new PinAccountService(context, settings);
    PinFlagResponse response;
    try {
	    response = pinAccountService.checkLogin(conn, login, password, orgShortName);
	    conn.commit();
    } catch (Exception e) {
    	Log.logException(e);
  		throw new ServiceException("SMTP login could not be checked: " + e);
    }
    Long userID = null;
  	if (response.isAuthenticated()) {
  		userID = response.getUserId();
  	}
    Log.debug("Authenticated userID of the SMTP sender: " + userID);
    return userID;
  }
  
  /**
   * Returns the same ConfigProperties as context.getConfig(). It is used for the diversion pairs.
   */
  private ConfigProperties getMailSettings() {
  	return context.getConfig();
  }

  /**
   * Set through setMode. Only 1, 2 and 3 select a handler in onMailReceived.
   */
  private int mode;
  private MailStore config;
  /**
   * Starts as a ".pkcs7" filter and is replaced by every constructor call with one built from the
   * configured extensions.
   */
  private static ExtensionFileFilter signatureFileFilter = new ExtensionFileFilter(".pkcs7");
	
}
