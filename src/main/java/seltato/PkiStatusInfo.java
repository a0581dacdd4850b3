package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>Beschreibt den Status der Zeitstempelanfrage</b>
 * <table summary="">
 * <tr>
 * <td colspan="2">
 * PkiStatusInfo ::= SEQUENCE {</td>
 * </tr>
 * <tr>
 * <td width="20"></td>
 * <td>status PkiStatus,</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>statusString PkiFreeString OPTIONAL,</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>failInfo PkiFailureInfo OPTIONAL }</td>
 * </tr>
 * </table>
 */
public class PkiStatusInfo extends Asn1Object implements Asn1Encodable {

	/**
	 * Innere Repräsentation der Statusanzeigefelder.
	 */
	private AsnSequence sequence;

	/**
	 * Status der Zeitstempelanfrage. Bei <code>0</code> wurde der Zeitstempel erteilt.
	 */
	private int status;

	/**
	 * Statustexte der Zeitstempelanfrage.
	 */
	private List<Asn1Object> statusStrings;
	
	/**
	 * Fehlerinformation der Zeitstempelanfrage.
	 */
	private PkiFailureInfo failInfo;

	/**
	 * Liest eine PkiStatusInfo aus ihrer ASN.1 Darstellung.
	 * 
	 * @param sequence
	 *          ASN.1 Darstellung der PkiStatusInfo.
	 */
	public PkiStatusInfo(AsnSequence sequence) {

		this.sequence = sequence;

		// Parsen der SEQUENCE

		// Status field
		Asn1Integer stat = (Asn1Integer) sequence.get(0);
		status = stat.getValue().intValue();

		// optionale Felder: statusString und failInfo
		for (int i = 1; i < sequence.size(); i++) {
			Asn1Object other = sequence.get(i);
			if (other instanceof AsnSequence) {
				// status string
				statusStrings = new ArrayList<>();
				AsnSequence statusStringSeq = (AsnSequence) other;
				for (int j = 0; j < statusStringSeq.size(); j++) {
					statusStrings.add(statusStringSeq.get(j));
				}
			} else {
				// failInfo
				failInfo = new PkiFailureInfo((BitStringValue) other);
			}
		}
	}

	/**
	 * Erzeugt eine PkiStatusInfo mit Status "rejection" (2), Statustexten und Fehlerbits.
	 * @param statusDescriptor Statustexte, dürfen null oder leer sein.
	 * @param badAlgorithm specified in RFC 3161
	 * @param badRequest specified in RFC 3161
	 * @param badDataFormat specified in RFC 3161
	 * @param timeNotAvailable specified in RFC 3161
	 * @param unacceptedPolicy specified in RFC 3161
	 * @param unacceptedExtension specified in RFC 3161
	 * @param addInfoNotAvailable specified in RFC 3161
	 * @param systemFailure specified in RFC 3161
	 * @throws ParseException wenn ein Statustext nicht codiert werden kann
	 */
	public PkiStatusInfo(String[] statusDescriptor, boolean badAlgorithm, boolean badRequest,
			boolean badDataFormat, boolean timeNotAvailable, boolean unacceptedPolicy,
			boolean unacceptedExtension, boolean addInfoNotAvailable, boolean systemFailure) throws ParseException {
		sequence = new AsnSequence(true);
		// Status 2: abgelehnt
		sequence.add(new Asn1Integer(BigInteger.valueOf(2)));
		this.status = 2;
		if (null != statusDescriptor && statusDescriptor.length > 0) {
			AsnSequence statiiSeq = new AsnSequence(true);
			for (String status : statusDescriptor) {
				try {
					statiiSeq.add(new AnsiPrintableString(status));
				} catch (Exception e) {
					throw new ParseException("Cannot add statusString: " + e, 0);
				}
			}
			sequence.add(statiiSeq);
			statusStrings = new ArrayList<>();
			for (int j = 0; j < statiiSeq.size(); j++) {
				statusStrings.add(statiiSeq.get(j));
			}
		}
		if (badAlgorithm || badRequest || badDataFormat || timeNotAvailable ||
            unacceptedPolicy || unacceptedExtension || addInfoNotAvailable || systemFailure) {
			failInfo = new PkiFailureInfo(
					badAlgorithm, badRequest, badDataFormat, timeNotAvailable,
					unacceptedPolicy, unacceptedExtension, addInfoNotAvailable, systemFailure);
			sequence.add(failInfo);
		}
	}

	/**
	 * Erzeugt eine PkiStatusInfo mit Status "granted" (0).
	 */
	public PkiStatusInfo() {
		sequence = new AsnSequence(true);

		// Status 0: erteilt
		sequence.add(new Asn1Integer(BigInteger.valueOf(0)));
	}

	/**
	 * Liefert den gelesenen Status.
	 *
	 * @return Servicestatus.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Liefert die Statusbeschreibung anhand des Status.
	 */
	public String getStatusText() {
		String text = "unknown";
		switch (status) {
			case 0:
				text = "Timestamp granted.";
				break;
			case 1:
				text = "Timestamp granted with modifications.";
				break;
			case 2:
				text = "Timestamp REJECTED.";
                break;
			case 3:
				text = "Timestamp granted with delay.";
				break;
			case 4:
				text = "revocation warning";
				break;
			case 5:
				text = "revocation notification";
				break;
		}
		return text;
	}

	@Override
    public byte[] getContent() {
		return sequence.getContent();
	}

	@Override
    public void encode(OutputStream out) throws IOException {
		sequence.encode(out);
	}

	@Override
    public long getLength() {
		return sequence.getLength();
	}

	@Override
    public long getEncodedLength() {
		return sequence.getEncodedLength();
	}

	/**
	 * Erzeugt eine menschenlesbare Darstellung.
	 * @param indent Einrückung
	 * @param firstLineIden ob auch die erste Zeile eingerückt wird
	 */
	@Override
	public String toIndentString(String indent, boolean firstLineIden) {
		StringBuilder b = new StringBuilder();

		String useIndent;
		useIndent = indent;
		indent = indent + "    ";

		if (firstLineIden) {
			b.append(useIndent);
		}
		b.append("{\n");

		b.append(indent + "status = ");
		b.append(getStatusText() + '\n');

		if (statusStrings != null) {
			b.append(indent + "statusString =\n");
			b.append(indent + "{\n");
			String itemIndent = useIndent + "        ";
			for (Asn1Object statusText : statusStrings) {
				b.append(itemIndent + statusText.toString() + '\n');
			}
			b.append(indent + "}\n");
		}

		if (failInfo != null) {
			b.append(indent + "Fehlerbeschreibung =\n");
			b.append(failInfo.toIndentString(indent, true) + '\n');
		}
		b.append(useIndent + "}");

		return b.toString();
	}
}
