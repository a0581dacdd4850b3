package seltato;

import java.text.ParseException;

/**
 * Walks the parsed SecurityInfos of EF.CardAccess or EF.CardSecurity entry by entry, dispatching
 * on each entry's OID at index 0 to fill the PACE, chip authentication and restricted
 * identification fields. Each entry holds its data at index 1 and may carry a third element. An
 * unmatched OID, or an unaccepted version or algorithm, aborts with a ParseException at offset 0.
 * After the loop the PACE parameters must be set, and the chip public key too when the subclass
 * passes true; subclasses read the results through the protected getters.
 */
public abstract class SecurityInfos
{
	/**
	 * Set by a PACEDomainParameterInfo entry or by a known PACEInfo parameter id; a later matching
	 * entry overwrites an earlier one.
	 */
	private DomainParams paceParams;
	/**
	 * Built next to paceParams from the same source, then cleared.
	 */
	private DomainParams paceAuxParams;
	/**
	 * Only set by a ChipAuthenticationDomainParameterInfo entry; stays null otherwise.
	 */
	private DomainParams chipAuthParams;
	/**
	 * Content of the chip authentication public key's BIT STRING; required only when the flag is
	 * true.
	 */
	private byte[] chipPublicKey;
	/**
	 * Key id from a RestrictedIdentificationInfo entry, stored in A or B according to its useKeyA
	 * flag; stays 0 if no such entry appears.
	 */
	private int restrictedIdKeyA;
	private int restrictedIdKeyB;
	/**
	 * Set to true only by a TerminalAuthenticationInfo entry of version 2 with no third element.
	 */
	private boolean terminalAuthSupported;
	/**
	 * Set to true only by a ChipAuthenticationInfo entry of version 2.
	 */
	private boolean chipAuthSupported;

	protected SecurityInfos(boolean chipAuthPublicKeyMandatory,
			byte[] efCardSecurityData) throws ParseException
	{
		// The flag also picks the file name, which is used only in log and error messages.
		String fileName = chipAuthPublicKeyMandatory ? "EF.CardSecurity"
				: "EF.CardAccess";

		// A root or entry of a different ASN.1 type fails these casts with ClassCastException
		// rather than ParseException.
		AsnSequence root = (AsnSequence) Asn1Parser.parse(efCardSecurityData);

		for (int i = 0; i < root.size(); ++i)
		{
			AsnSequence securityInfo = (AsnSequence) root.get(i);
			Asn1ObjectId oid = (Asn1ObjectId) securityInfo.get(0);

			Log.debug("Protocol OID in " + fileName + ": " + oid);

			if (oid.matches(Asn1ObjectId.PACE_DOMAIN_PARAMS))
			{
				AsnSequence paceInfo = (AsnSequence) securityInfo.get(1);
				Asn1ObjectId ka = (Asn1ObjectId) paceInfo.get(0);
				// Only the generic key agreement algorithm OID is accepted for explicit PACE
				// parameters.
				if (!ka.matches(Asn1ObjectId.KEY_AGREEMENT_ALGORITHM))
				{
					throw new ParseException("PACEDomainParameterInfo" +
							" algorithm " + ka + " not supported.", 0);
				}

				Asn1Object domainParameter = paceInfo.get(1);
				paceParams = DomainParams.parse(domainParameter);

				// The same element is parsed a second time for the aux parameters, which are then
				// cleared.
				paceAuxParams =DomainParams.parse(domainParameter);
				paceAuxParams.clear();

				// The parameter id is logged but ignored, since the parameters were given
				// explicitly.
				if (securityInfo.size() > 2)
				{
					Asn1Integer parameterID = (Asn1Integer) securityInfo
							.get(2);
					int paramID = parameterID.getValue().intValue();
					Log.debug(
							"Ignored PACEDomainParameterInfo.parameterId "
									+ paramID  );
				}
			}

			else if (oid.matches(Asn1ObjectId.PACE_DH_GM)
					|| oid.matches(Asn1ObjectId.PACE_ECDH_GM))
			{
				Asn1Integer version = (Asn1Integer) securityInfo.get(1);
				int paceInfoVersion = version.getValue().intValue();
				// Versions 1 and 2 pass; any other value is rejected.
				if (paceInfoVersion == 1 || paceInfoVersion == 2)
				{
				}
				else
				{
					throw new ParseException("PACEInfo.version has to be 1 or 2,"
							+ " not " + paceInfoVersion, 0);
				}

				// Without a parameter id, this entry leaves both PACE fields unchanged.
				if (securityInfo.size() > 2)
				{
					Asn1Integer parameterID = (Asn1Integer) securityInfo
							.get(2);
					int paramID = parameterID.getValue().intValue();
					Log.debug("PACEInfo.parameterId " + paramID);
					
					// Ids 8 to 18 each create two fresh objects of one fixed group or curve, e.g.
					// id 12 gives an EcCurveP256 for each field; any other id only logs a warning
					// and keeps earlier values, or null.
					switch (paramID)
					{
						case 8:
							paceParams = new DhGroup1024();
							paceAuxParams = new DhGroup1024();
							break;
						case 9:
							paceParams = new DhGroup2048();
							paceAuxParams = new DhGroup2048();
							break;
						case 10:
							paceParams = new DhGroup2048Q224();
							paceAuxParams = new DhGroup2048Q224();
							break;
						case 11:
							paceParams = new DhGroup2048Q256();
							paceAuxParams = new DhGroup2048Q256();
							break;
						case 12:
							paceParams = new EcCurveP256();
							paceAuxParams = new EcCurveP256();
							break;
						case 13:
							paceParams = new EcCurveBrainpoolP256();
							paceAuxParams = new EcCurveBrainpoolP256();
							break;
						case 14:
							paceParams = new EcCurveBrainpoolP224();
							paceAuxParams = new EcCurveBrainpoolP224();
							break;
						case 15:
							paceParams = new EcCurveP384();
							paceAuxParams = new EcCurveP384();
							break;
						case 16:
							paceParams = new EcCurveBrainpoolP384();
							paceAuxParams = new EcCurveBrainpoolP384();
							break;
						case 17:
							paceParams = new EcCurveBrainpoolP512();
							paceAuxParams = new EcCurveBrainpoolP512();
							break;
						case 18:
							paceParams = new EcCurveP521();
							paceAuxParams = new EcCurveP521();
							break;
						default:
							Log.warn(
									"Ignored PACEInfo.parameterId " + paramID);
					}
					
					// an unknown parameter id may leave the aux params unset
					if (paceAuxParams != null)
					{
						paceAuxParams.clear();
					}
				}
			}

			else if (oid.matches(Asn1ObjectId.TERMINAL_AUTH_INFO))
			{
				Asn1Integer version = (Asn1Integer) securityInfo.get(1);
				int taiVersion = version.getValue().intValue();
				// Only version 2 is accepted, and that version may not carry a third element.
				if (taiVersion != 2)
				{
					throw new ParseException("TerminalAuthenticationInfo" +
							".version has to be 2" +
							", not " + taiVersion , 0);
				}

				if (securityInfo.size() > 2)
				{
					throw new ParseException("TerminalAuthenticationInfo" +
							".efCVCA MUST NOT be used for " +
							"version 2.", 0);
				}
				terminalAuthSupported = true;
			}

			else if (oid.matches(Asn1ObjectId.CHIP_AUTH_INFO))
			{
				Asn1Integer version = (Asn1Integer) securityInfo.get(1);
				int caiVersion = version.getValue().intValue();
				// Only version 2 is accepted; a key id is logged and discarded.
				if (caiVersion != 2)
				{
					throw new ParseException("ChipAuthenticationInfo" +
							".version has to be 2" +
							", not " + caiVersion, 0);
				}

				if (securityInfo.size() > 2)
				{
					Asn1Integer keyId = (Asn1Integer) securityInfo.get(2);
					caiVersion = keyId.getValue().intValue();
					Log.debug("Ignored ChipAuthenticationInfo.keyId "
							+ caiVersion );
				}
				chipAuthSupported = true;
			}

			else if (oid.matches(Asn1ObjectId.CHIP_AUTH_DOMAIN_PARAMS))
			{
				AsnSequence cadpi = (AsnSequence) securityInfo
						.get(1);

				Asn1ObjectId ka = (Asn1ObjectId) cadpi.get(0);
				// Same algorithm check as for the PACE domain parameters before the chip auth
				// parameters are parsed.
				if (!ka.matches(Asn1ObjectId.KEY_AGREEMENT_ALGORITHM))
				{
					throw new ParseException(
							"ChipAuthenticationDomainParameterInfo" +
									" algorithm " + ka + " not supported.",
							0);
				}

				chipAuthParams = DomainParams.parse(cadpi.get(1));

				if (securityInfo.size() > 2)
				{
					Asn1Integer keyId = (Asn1Integer) securityInfo.get(2);
					int iKeyId = keyId.getValue().intValue();
					Log.debug(
							"Ignored ChipAuthenticationDomainParameterInfo" +
									".keyId " +	iKeyId );
				}
			}

			else if (oid.matches(Asn1ObjectId.CHIP_AUTH_PUBLIC_KEY))
			{
				AsnSequence cakpi = (AsnSequence) securityInfo
						.get(1);

				// AlgorithmIdentifier
				AsnSequence algId = (AsnSequence) cakpi.get(0);
				Asn1ObjectId objId = (Asn1ObjectId) algId.get(0);
				if (!objId.matches(Asn1ObjectId.CHIP_AUTH_PUBLIC_KEY_TYPE))
				{
					throw new ParseException(
							"Chip authentication public key type " + objId
									+ " not supported.",
							0);
				}

				// The algorithm identifier must contain only its OID, with no parameters.
				if (algId.size() > 1)
				{
					throw new ParseException(
							"Chip auth algorithm parameters are known" +
									" from ChipAuthenticationDomainParameterInfo" +
									" already.",
							0);
				}

				// Keeps the key bytes; a later public key entry replaces an earlier one.
				chipPublicKey = ((BitStringValue) cakpi.get(1)).getContent();

				if (securityInfo.size() > 2)
				{
					Asn1Integer keyId = (Asn1Integer) securityInfo.get(2);
					int iKeyId = keyId.getValue().intValue();
					Log.debug(
							"Ignored ChipAuthenticationDomainParameterInfo" +
									".keyId " +	iKeyId );
				}
			}

			else if (oid.matches(Asn1ObjectId.CARD_INFO_LOCATOR))
			{
				// The locator is logged only; nothing from it is stored.
				String URL = securityInfo.get(1).toString();
				Log.debug("Card Info URL " + URL);

				if (securityInfo.size() > 2)
				{
					Log.debug("Ignored CardInfoLocator.efCardInfo");
				}
			}

			else if (oid.matches(Asn1ObjectId.RESTRICTED_IDENTIFICATION))
			{
				AsnSequence ri = (AsnSequence) securityInfo
						.get(1);

				Asn1Integer rFI = (Asn1Integer) ri.get(0);
				int reFiVersion = rFI.getValue().intValue();
				// ProtocolParams are read as version, key id and useKeyA boolean, with version
				// fixed at 1.
				if (reFiVersion != 1)
				{
					throw new ParseException("RestrictedIdentificationInfo" +
							".ProtocolParams.version has to be 1" +
							", not " + reFiVersion, 0);
				}

				Asn1Integer reFiKeyId = (Asn1Integer) ri
						.get(1);
				int reFiKeyIdInt = reFiKeyId.getValue().intValue();

				AsnBoolean useKeyA = (AsnBoolean) ri
						.get(2);
				boolean reFiUseKeyA = useKeyA.getValue();

				if (securityInfo.size() > 2)
				{
					Asn1Integer maxKeyNum = (Asn1Integer) securityInfo
							.get(2);
					int intmaxKeyNum = maxKeyNum.getValue().intValue();
					Log.debug(
							"Ignored restricted identification max key len "
									+ intmaxKeyNum);
				}

				// The boolean picks which of the two key ids is stored; the other keeps its
				// previous value.
				if (reFiUseKeyA)
				{
					restrictedIdKeyA = reFiKeyIdInt;
				}
				else
				{
					restrictedIdKeyB = reFiKeyIdInt;
				}
			}

			else
			{
				// Any OID not handled above makes the whole file fail to parse.
				throw new ParseException("Unsupported entry in " + fileName +
						" OID=" + oid.getOid(), 0);
			}
		}

		// Terminal and/or Chip Auth parameter optional

		if (null == paceParams)
		{
			// Reached when no entry set PACE parameters, for example a PACEInfo with a missing or
			// unknown id and no domain parameter entry.
			throw new ParseException("PACEDomainParameterInfo missing in "
					+ fileName, 0);
		}
		// A missing key is accepted when the flag is false.
		if (chipAuthPublicKeyMandatory && (null == chipPublicKey))
		{
			throw new ParseException("ChipAuthentication public key missing in "
					+ fileName, 0);
		}
	}

	/**
	 * Both getters return the stored objects themselves.
	 */
	protected DomainParams getPaceParams()
	{
		return paceParams;
	}

	protected DomainParams getPaceAuxParams()
	{
		return paceAuxParams;
	}

}
