/*
 * Base for certificate extensions. parse splits a DER Extension sequence into the OID, the
 * optional critical flag and the octet-string value, parses that value, and hands it to create.
 * create picks the subclass by OID in a fixed if-else chain where the first match wins. Subclasses
 * fill the protected oid, critical and value fields in their constructors, while forcedCritical is
 * set only by create after construction. Encoding goes the other way: encode, getContent and both
 * length methods each rebuild the Extension sequence from those fields through buildEncoding, so
 * field changes show up in the next encoding.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Abstract base class for parsing and encoding certificate extensions.
 * 
 * <pre>
 * Extension ::= SEQUENCE {
 *   extnId        OBJECT IDENTIFIER,
 *   critical      BOOLEAN DEFAULT FALSE,
 *   extnValue     OCTET STRING  }
 * </pre>
 */
public abstract class CertExtension extends Asn1Object implements Asn1Encodable {
	
	/**
	 * Identifies the extension type; create dispatches on it and buildEncoding writes it as the
	 * first element.
	 */
	protected Asn1ObjectId oid;
	protected boolean critical;
	/**
	 * True when the input carried an explicit critical flag of FALSE, so buildEncoding writes that
	 * BOOLEAN back even though critical is false.
	 */
	private boolean forcedCritical;
	/** The DER coded value of the extension, or null, if the extension value content could not be parsed as a proper DER encoding. */ 
	protected Asn1Object value;

	/** If the DER coded content of <code>value</code> could not be parsed, then the value is stored here. */ 
	protected byte[] rawValue;

	
	/**
	 * Constructor for subclasses.
	 */
	protected CertExtension() {
	}

	
	/**
	 * Factory method for parsing the DER coded certificate extension.
	 * @param derSeq the DER coded extension sequence.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static CertExtension parse(AsnSequence derSeq) throws IOException, ParseException {
		
		// Element 0 is always taken as the OID; a different type fails here with
		// ClassCastException, before any of the fallback handling below.
		Asn1ObjectId oid = (Asn1ObjectId)derSeq.get(0);
		
		boolean crit = false;
		boolean forcedCritical = false;
		Asn1Object critOrOctetDerObj = derSeq.get(1);
		Asn1OctetString octetString;
		// The critical BOOLEAN is optional, so the element at index 1 decides the layout. A
		// BOOLEAN there means the octet string is at index 2; anything else is taken as the octet
		// string itself.
		if (critOrOctetDerObj instanceof AsnBoolean){
			crit = ((AsnBoolean)critOrOctetDerObj).getValue();
			octetString = (Asn1OctetString)derSeq.get(2);
			// DER omits a BOOLEAN equal to its default, so an explicit FALSE is remembered as
			// forcedCritical to reproduce the same encoding later.
			if (!crit) {
				forcedCritical = true;
			}
		} else {
			octetString = (Asn1OctetString)critOrOctetDerObj;
		}
		
		// The bytes returned by getDerBytes are parsed as a single ASN.1 object to get the typed
		// extension value.
		byte[] content = octetString.getDerBytes();
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		Asn1Object value; 
		try { 
			value = Asn1Parser.parse(in);
		} catch (ParseException e) {
			// An unparsable value is tolerated only for non-critical extensions. It is logged in
			// hex and kept as raw bytes in an UnparsedCertExtension with a null value, so
			// buildEncoding falls back to rawValue. A critical one aborts the whole parse.
			if(!crit) {
				Log.warn("Unhandled uncritical certificate extension with non-DER value: " + oid.getName() + " value= " + HexEncoder.toHexString(content));
				return new UnparsedCertExtension(oid, crit, null, content);
			} else {
				throw new ParseException("Could not decode the value " + HexEncoder.toHexString(content) + " of " +
						"the cert extension " + oid.getName() + ": " + e.getMessage(), 0);
			}
		}
			
		// Parse rest as one of the known extensions:
		try { 
			// Any exception from create or a subclass constructor lands in the catch below. This
			// includes a ClassCastException from a mismatched value type and the service locator
			// rejection.
			return create(value, oid, crit, forcedCritical);
		} catch (Exception e) {
			// Non-critical extensions that fail typed decoding are kept as UnparsedCertExtension
			// with the parsed value, so they still re-encode; critical ones become a
			// ParseException. Extensions returned from either fallback in parse do not pass
			// through create, so their forcedCritical stays false.
			if(!crit) {
				Log.warn("Could not decode the value " + HexEncoder.toHexString(content) + " of " +
						"the uncritical certificate extension " + oid.getName() + ": " + e.getMessage());
				return new UnparsedCertExtension(oid, crit, value, null);
			} else {
				throw new ParseException("Could not decode the value " + HexEncoder.toHexString(content) + " of " +
						"the critical certificate extension " + oid.getName() + ": " + e.getMessage(), 0);
			}
		}
	}


	/**
	 * Factory method for extensions.
	 * @param value The value of the extension. The object must correspond to the OID.
	 * @param oid The oid identified the type of extension.
	 * @param crit Specifies, whether the extension is a critical extension.
	 * @param isForceCritical Specifies true, if the critical flag was explicitly encoded although it is false, so that it is kept in the encoding. 
	 * @return An instance of CertExtension with the corresponding type or an instance of UnparsedCertExtension for an unhandled uncritical extension.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static CertExtension create(Asn1Object value, Asn1ObjectId oid, boolean crit, boolean isForceCritical) throws IOException, ParseException {
		
		// Assigned by exactly one branch of the chain below; every branch that does not throw sets
		// it before the forcedCritical step at the end.
		CertExtension certExt;
		
		// Branches are tested in order and the first OID match wins. Several OIDs share one class,
		// such as both monetary value OIDs, both authority info access OIDs and both restriction
		// OIDs.
		if (oid.matches(Asn1ObjectId.BOOLEAN_EXT_1) ||
			oid.matches(Asn1ObjectId.BOOLEAN_EXT_2)) {
			
			certExt = new BooleanExtension(oid, crit, value);
			
		} else if (oid.matches(Asn1ObjectId.SIGNER_DETAILS)) {
			
			certExt = new SignerDetails(oid, crit, value);
			
		} else if (oid.matches(Asn1ObjectId.KEY_USAGE)) {
			
			certExt = new KeyUsageExtension(oid, crit, value);
			
		} else if (oid.matches(Asn1ObjectId.SUBJECT_ALT_NAME)) {
			
			certExt = new SubjectAltName(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.ISSUER_ALT_NAME)) {
			
			certExt = new IssuerAltName(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.PRIVATE_KEY_USAGE_PERIOD)) {

			certExt = new PrivateKeyUsagePeriod(oid, crit, value);
			
		} else if (oid.matches(Asn1ObjectId.SEMANTICS_INFORMATION)) {

			certExt = new SemanticsInformation(oid, crit, value);
			
		} else if (oid.matches(Asn1ObjectId.SUBJECT_INFO_ACCESS)) {
			
			certExt = new SubjectInfoAccess(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER)) {
			
			certExt = new SubjectKeyIdentifier(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.DATE_CERT_EXT)) {
	
	    	certExt = new DateCertExtension(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.PROCURATION)) {
	
	    	certExt = new Procuration(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.MONETARY_VALUE)) {
		
	    	certExt = new MonetaryValue(oid, crit, value);
	
	    } else if (oid.matches(Asn1ObjectId.MAJORITY_DECLARATION)) {
		
	    	certExt = new MajorityDeclaration(oid, crit, value);
	    
	    } else if (oid.matches(Asn1ObjectId.ADMISSIONS)) {
		
	    	certExt = new Admissions(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.RESTRICTION)) {
		
	    	certExt = new Restriction(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.ADDITIONAL_INFORMATION)) {
			
	    	certExt = new AdditionalInformation(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.ICC_SERIAL_NUMBER)) {
			
		       certExt = new IccSerialNumber(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.OPAQUE_CERT_EXT)) {
		       
		       certExt = new OpaqueCertExtension(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.CERT_HASH_INFO)) {
			
		    certExt = new CertHashInfo(oid, crit, value);
		    
		} else if (oid.matches(Asn1ObjectId.RESTRICTION_ALT)) {
			
		    certExt = new Restriction(oid, crit, value);
		
		} else if (oid.matches(Asn1ObjectId.RAW_CERT_EXT_1) ||
				   oid.matches(Asn1ObjectId.RAW_CERT_EXT_2)) {

			certExt = new RawCertExtension(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.BASIC_CONSTRAINTS)) {

			certExt = new BasicConstraints(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.NAME_CONSTRAINTS)) {

			certExt = new NameConstraints(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.CERTIFICATE_POLICIES)) {

			certExt = new CertificatePolicies(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.DIRECTORY_ATTRIBUTES)) {
			
		    certExt = new DirectoryAttributes(oid, crit, value);
		    
		} else if (oid.matches(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER)) {
			
		    certExt = new AuthorityKeyIdentifier(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.EXTENDED_KEY_USAGE)) {
			
	    	certExt = new ExtendedKeyUsage(oid, crit, value);
			    
		} else if (oid.matches(Asn1ObjectId.AUTHORITY_INFO_ACCESS)) {
			
		    certExt = new AuthorityInfoAccess(oid, crit, value);
		    
		} else if (oid.matches(Asn1ObjectId.AUTHORITY_INFO_ACCESS_2)) {
			
		    certExt = new AuthorityInfoAccess(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.POLICY_CONSTRAINTS)) {

			certExt = new PolicyConstraints(oid, crit, value);
			
        } else if (oid.matches(Asn1ObjectId.POLICY_MAPPINGS)) {
			
           certExt = new PolicyMappings(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.NETSCAPE_CERT_TYPE)) {

            certExt = new NetscapeCertType(oid, crit, value);
            
	    } else if (oid.matches(Asn1ObjectId.UNKNOWN_EXTENSION)) {
			
	    	certExt = new UnknownExtension(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_BASE_URL)) {
		
	    	certExt = new NetscapeBaseUrl(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_REVOCATION_URL)) {
		
	    	certExt = new NetscapeRevocationUrl(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_CA_REVOCATION_URL)) {
		
	    	certExt = new NetscapeCaRevocationUrl(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_RENEWAL_URL)) {
		
	    	certExt = new NetscapeRenewalUrl(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_CA_POLICY_URL)) {
		
	    	certExt = new NetscapeCaPolicyUrl(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_SSL_SERVER_NAME)) {
		
	    	certExt = new NetscapeSslServerName(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.NETSCAPE_COMMENT)) {
		
	    	certExt = new NetscapeComment(oid, crit, value);
	    	
	    } else if (oid.matches(Asn1ObjectId.CERTIFICATE_POLICIES_2)) {
		
	    	certExt = new CertificatePolicies2(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.CRL_DISTRIBUTION_POINTS)) {

            certExt = new CRLDistributionPoints(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.ANY_POLICY_EXTENSION)) {

            certExt = new AnyPolicyExtension(oid, crit, value);
            
        } else if (oid.matches(Asn1ObjectId.QC_TYPE)) {

            certExt = new QcType(oid, crit, value);
            
        } else if (oid.matches(Asn1ObjectId.MONETARY_VALUE_2)) {

            certExt = new MonetaryValue(oid, crit, value);
            
        } else if (oid.matches(Asn1ObjectId.QC_RETENTION_PERIOD)) {
			
        	certExt = new QcRetentionPeriod(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.CRL_NUMBER)) {

            certExt = new CRLNumber(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.ISSUING_DISTRIBUTION_POINT)) {

            certExt = new IssuingDistributionPoint(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.CRL_CERT_ISSUER)) {

            certExt = new CRLCertIssuer(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.FRESHEST_CRL)) {

            certExt = new FreshestCRL(oid, crit, value);

        } else if (oid.matches(Asn1ObjectId.CRL_REASON)) {

            certExt = new CRLReason(oid, crit, value);
        	
	    } else if (oid.matches(Asn1ObjectId.PROVIDER_ACCREDITATION)) {
			
	    	certExt = new ProviderAccreditation(oid, crit, value);

	    } else if (oid.matches(Asn1ObjectId.PROVIDER_SUPERVISION)) {
			
    	certExt = new ProviderSupervision(oid, crit, value);

		} else if (oid.matches(Asn1ObjectId.HPA_EXTENSION) ||
				oid.matches(Asn1ObjectId.QES_EXTENSION)||
				oid.matches(Asn1ObjectId.BANK_EXTENSION)) {
				// These three OIDs are kept as UnparsedCertExtension without decoding. Because
				// they match before the crit check below, they are accepted even when marked
				// critical.
				certExt = new UnparsedCertExtension(oid, crit, value, null);

			} else if (oid.matches(Asn1ObjectId.VALIDITY_MODEL)) {
				
				certExt = new ValidityModel(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.CERT_TEMPLATE_NAME)) {
					
				certExt = new CertTemplateName(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_NONCE)) {
					
				certExt = new OcspNonce(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_CRL_ID)) {
					
				certExt = new OcspCrlId(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_ACCEPTABLE_RESPONSES)) {
					
				certExt = new OcspAcceptableResponses(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_PREFERRED_SIG_ALGS)) {
					
				certExt = new OcspPreferredSigAlgs(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_ARCHIVE_CUTOFF)) {
					
				certExt = new OcspArchiveCutoff(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OID_EXT_SERVICE_LOCATOR)) {
					
				// The service locator OID is always rejected with a ParseException. parse turns
				// that into an UnparsedCertExtension when the extension is non-critical.
				throw new ParseException("Will not obey service locator OCSP request extension " + value, 0);

				} else if (oid.matches(Asn1ObjectId.SMIME_CAPABILITIES)) {
					
				certExt = new SmimeCapabilities(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.OCSP_NO_CHECK)) {
					
				certExt = new OcspNoCheck(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.ROLE_ATTRIBUTE)) {
					
				certExt = new RoleAttribute(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.EMPTY_EXTENSION)) {
					
				certExt = new EmptyExtension(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.CA_VERSION)) {
					
				certExt = new CaVersion(oid, crit, value);

			} else if (oid.matches(Asn1ObjectId.PREVIOUS_CA_CERT_HASH)) {
					
				certExt = new PreviousCaCertHash(oid, crit, value);

			} else if (oid.matches(RawValue.ACME_IDENTIFIER)) {

				certExt = new RawValue(oid, crit, value);

			} else if (crit) {
		
				// Only OIDs matched by no branch above reach here. An unknown critical extension
				// is rejected, with its value shown as hex DER.
				throw new ParseException("Found unknown critical extension, OID=" + oid.getName() +
						", DER coded value=" + HexEncoder.toHexString(value.getDerBytes()), 0);

		} else {

			 // An unknown non-critical extension is logged at info level and kept unparsed with
			 // its decoded value.
			 Log.info("Unhandled uncritical certificate extension: " + oid.getName() + " value= " + HexEncoder.toHexString(value.getDerBytes()));
			 
			 certExt = new UnparsedCertExtension(oid, crit, value, null);
		}
		
		// Set here rather than in the subclass constructors because the field is private;
		// extensions built by calling a constructor directly keep it false.
		certExt.forcedCritical = isForceCritical;
		return certExt;		
	}
	
	
	/**
	 * The OID of the extension.
	 * @return the oid
	 */
	public Asn1ObjectId getOid() {
		return this.oid;
	}
	
	
	/**
	 * Fetches, whether the extension is a critical certificate extension.
	 * @return true for a critical certificate extension, otherwise false
	 */
	public boolean isCritical() {
		return this.critical;
	}
	
	@Override
	public void encode(OutputStream in) throws IOException {
		// Writes the full Extension sequence rebuilt from the current fields. Throws
		// IllegalStateException through buildEncoding if neither value nor rawValue is set.
		buildEncoding().encode(in);
	}

	@Override
	public long getEncodedLength() {
		// Length of the whole encoded Extension sequence. Any exception while building it is
		// printed to standard output and reported as 0.
		try {
			return buildEncoding().getDerLength();
		} catch (Exception e) {
			System.out.println("certExt derLen " + e);
			return 0;
		}
	}

	@Override
	public byte[] getContent() {
		// Returns the DER bytes of the rebuilt Extension sequence; unlike the two length methods,
		// failures here are not caught.
		return buildEncoding().getDerBytes();
	}

	@Override
	public long getLength() {
		// Uses getValDerLength of the rebuilt sequence, whereas getEncodedLength uses
		// getDerLength; errors are printed and give 0.
		try {
			return buildEncoding().getValDerLength();
		} catch (Exception e) {
			System.out.println("certExt valDerLen " + e);
			return 0;
	}
	}

	/**
	 * Builds SEQUENCE { oid, [BOOLEAN], OCTET STRING } from the fields each time it is called. For
	 * example, critical false with forcedCritical true gives oid, BOOLEAN FALSE and the octet
	 * string, while both false gives just oid and the octet string.
	 */
	private final AsnSequence buildEncoding() { 
		AsnSequence seq = new AsnSequence(true);
		seq.add(oid);
		if (critical || forcedCritical) {
			seq.add(AsnBoolean.of(critical));
		}
		// A parsed value takes precedence and is wrapped from its getEncodedValue bytes. rawValue
		// is used only when value is null, as for extensions whose content could not be parsed.
		if (value != null) {
			seq.add(new Asn1OctetString(value.getEncodedValue()));
		} else if (rawValue != null) {
			seq.add(new Asn1OctetString(rawValue));
		} else {
			throw new IllegalStateException("No value is set for the cert extension " + oid.getName());
		}
		return seq;
	}
}
