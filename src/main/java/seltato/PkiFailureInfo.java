package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * PKIFailureInfo nach RFC 3161, intern als BitString dargestellt.
 */
public class PkiFailureInfo extends Asn1Object implements Asn1Encodable {

	private boolean badAlgorithm,				// Bit 0 - Bad Algorithm
									// Es wurde eine ungeeignete Hash- oder Signaturfunktion verwendet.
									badMessageCheck, 			// Bit 1 - Bad Message Check
									// Die Gültigkeitsprüfung des Authentifikators für den Nutzer liefert einen
									// Fehler.
									badRequest,					// Bit 2 - Bad Request
									// Die vom Nutzer gewünschte Transaktion ist nicht erlaubt oder wird nicht
									// unterstützt.
									badCertId, 					// Bit 4 - Bad Cert ID
									// Das Zertifikat zur Identifikation des Nutzers konnte nicht gefunden werden.
									badDataFormat,				// Bit 5 - Bad Data Format
									// Der Zeitstempelantrag ist syntaktisch fehlerhaft.
									timeNotAvailable, 			// Bit 14 - Time not available
									// Ein Zeitstempel kann nicht generiert werden, da die Zeitquelle nicht zur
									// Verfügung steht.
									unacceptedPolicy,			// Bit 15 - unacceptedPolicy
									// Unter der angeforderten Richtlinie wird kein Zeitstempel erteilt.
									unacceptedExtension, 		// Bit 16 - unacceptedExtension
									// Der Zeitdatendienst unterstützt die angeforderte Erweiterung nicht.
									addInfoNotAvailable, 		// Bit 17 - addInfoNotAvailable
									// Die angeforderte zusätzliche Information ist unbekannt bzw. nicht
									// verfügbar.
									systemFailure;				// Bit 25 - SystemFailure
	// Der gewünschte Zeitstempel kann aufgrund eine Systemfehlers nicht generiert werden.

	private BitStringValue bitString;

	/**
	 * Liest die Fehlerbits aus einem BitString.
	 */
	public PkiFailureInfo(BitStringValue bitString) {
		this.bitString = bitString;

		badAlgorithm = bitString.getBit(0);
		badMessageCheck = bitString.getBit(1);
		badRequest = bitString.getBit(2);
		badCertId = bitString.getBit(4);
		badDataFormat = bitString.getBit(5);
		timeNotAvailable = bitString.getBit(14);
		unacceptedPolicy = bitString.getBit(15);
		unacceptedExtension = bitString.getBit(16);
		addInfoNotAvailable = bitString.getBit(17);
		systemFailure = bitString.getBit(25);
	}

	/**
	 * Instanziates the structural redundant representation of PkiFailureInfo
	 * by explicit Setting.
	 * @param badAlgorithm specified in RFC 3161
	 * @param badRequest specified in RFC 3161
	 * @param badDataFormat specified in RFC 3161
	 * @param timeNotAvailable specified in RFC 3161
	 * @param unacceptedPolicy specified in RFC 3161
	 * @param unacceptedExtension specified in RFC 3161
	 * @param addInfoNotAvailable specified in RFC 3161
	 * @param systemFailure specified in RFC 3161
	 */
	public PkiFailureInfo(boolean badAlgorithm, boolean badRequest, boolean badDataFormat,
			boolean timeNotAvailable, boolean unacceptedPolicy, boolean unacceptedExtension,
			boolean addInfoNotAvailable, boolean systemFailure)  {

		this.badAlgorithm = badAlgorithm;
		this.badRequest = badRequest;
		this.badDataFormat = badDataFormat;
		this.timeNotAvailable = timeNotAvailable;
		this.unacceptedPolicy = unacceptedPolicy;
		this.unacceptedExtension = unacceptedExtension;
		this.addInfoNotAvailable = addInfoNotAvailable;
		this.systemFailure = systemFailure;

		// Länge des BitStrings in Bytes bis zum höchsten gesetzten Bit
		int len = 1;
		if (timeNotAvailable || unacceptedPolicy) {
			len = 2;
		}
		if (unacceptedExtension || addInfoNotAvailable) {
			len = 3;
		}
		if (systemFailure) {
			len = 4;
		}
		byte[] failureInfo = new byte[len];

		/*
		 * BadAlgorithm (Bit 0). Es wurde eine ungeeignete Hash- oder
		 * Signaturfunktion verwendet.
		 */
		if (badAlgorithm) {
			failureInfo[0] |= 0x80;
		}

		/*
		 * BadRequest (Bit 2). Die vom Nutzer gewünschte Transaktion ist nicht
		 * erlaubt oder wird nicht unterstützt.
		 */
		if (badRequest) {
			failureInfo[0] |= 0x20;
		}

		/*
		 * BadDataFormat (Bit 5). Der Zeitstempelantrag ist syntaktisch
		 * fehlerhaft.
		 */
		if (badDataFormat) {
			failureInfo[0] |= 0x04;
		}

		/*
		 * Time not available (Bit 14). Ein Zeitstempel kann nicht generiert
		 * werden, da die Zeitquelle nicht zur Verfügung steht.
		 */
		if (timeNotAvailable) {
			failureInfo[1] |= 0x02;
		}

		/*
		 * UnacceptedPolicy (Bit 15). Unter der angeforderten Richtlinie wird
		 * kein Zeitstempel erteilt.
		 */
		if (unacceptedPolicy) {
			failureInfo[1] |= 0x01;
		}

		/*
		 * UnacceptedExtension (Bit 16). Der Zeitdatendienst unterstützt die
		 * angeforderte Erweiterung nicht.
		 */
		if (unacceptedExtension) {
			failureInfo[2] |= 0x80;
		}

		/*
		 * AddInfoNotAvailable (Bit 17). Die angeforderte zusätzliche
		 * Information ist unbekannt bzw. nicht verfügbar.
		 */
		if (addInfoNotAvailable) {
			failureInfo[2] |= 0x40;
		}

		/*
		 * SystemFailure (Bit 25). Der gewünschte Zeitstempel kann aufgrund
		 * eine Systemfehlers nicht generiert werden.
		 */
		if (systemFailure) {
			failureInfo[3] |= 0x40;
		}

		// BitString von PkiFailureInfo
		this.bitString = new BitStringValue((byte) 0, failureInfo);
	}

	/**
	 * Liefert PkiFailureBits.
	 */
	@Override
	public byte[] getContent() throws IOException {
		return bitString.getContent();
	}

	/**
	 * Schreibt die PkiFailureInfo in einen OutputStream.
	 * @param 	out<code>OutputStream</code>
	 */
	@Override
	public void encode(OutputStream out) throws IOException {
		bitString.encode(out);
	}

	/**
	 * Liefert die Länge der Evaluierungsinformation.
	 * @return Größe der Evaluierungsinformation.
	 */
	@Override
	public long getLength() {
		return bitString.getLength();
	}

	/**
	 * Liefert die Absoluttengröße der Evaluierungsinformation.
	 * @return Größe der Evaluierungsinformation.
	 */
	@Override
	public long getEncodedLength() {
		return bitString.getEncodedLength();
	}

	/**
	 * Liefert eine menschenlesbare Darstellung des Fehlers.
	 * @param indent Einrückung des Anzeigestringfragment.
	 * @return	Menschlich lesbares beschreibendes Fragment des Fehlers.
	 */
	@Override
	public String toIndentString(String indent, boolean addIndent) {

		StringBuilder b = new StringBuilder();

		String oldIndent = indent;
		indent = indent + "    ";

		if (addIndent) {
			b.append(oldIndent);
		}
		b.append("{\n");

		// Fehlerausgabe
		if (badAlgorithm) {
			b.append(indent + "Es wurde eine ungeeignete Hash- oder Signaturfunktion verwendet.\n");
		}
		if (badMessageCheck) {
			b.append(indent + "Die Gültigkeitsprüfung des Authentifikators für " +
											"den Nutzer liefert einen Fehler.\n");
		}
		if (badRequest) {
			b.append(
			indent + "Die vom Nutzer gewünschte Transaktion ist nicht erlaubt oder wird nicht unterstützt.\n");
		}
		if (badCertId) {
			b.append(
				indent + "Das Zertifikat zur Identifikation des Nutzers konnte nicht gfunden werden.\n");
		}
		if (badDataFormat) {
			b.append(indent + "Der Zeitstempelantrag ist syntaktisch fehlerhaft.\n");
		}
		if (timeNotAvailable) {
			b.append(indent +
											"Ein Zeitstempel kann nicht generiert werden, da die " +
											"Zeitquelle nicht zur Verfügung steht.\n");
		}
		if (unacceptedPolicy) {
			b.append(
				indent + "Unter der angeforderten Richtlinie wird kein Zeitstempel erteilt.\n");
		}
		if (unacceptedExtension) {
			b.append(
				indent + "Der Zeitdatendienst unterstützt die angeforderte Erweiterung nicht.\n");
		}
		if (addInfoNotAvailable) {
			b.append(indent +
											"Die angeforderte zusätzliche Information ist unbekannt bzw. nicht verfügbar.\n");
		}
		if (systemFailure) {
			b.append(indent + "Der gewünschte Zeitstempel kann aufgrund " +
											"eine Systemfehlers nicht generiert werden.\n");
		}
		b.append(oldIndent + "}");

		return b.toString();
	}
}
