package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * <b>Genauigkeit des TimeStampToken</b>
 * <table summary="">
 * <tr>
 * <td colspan="2">
 * TimeStampAccuracy ::= SEQUENCE {</td>
 * </tr>
 * <tr>
 * <td width="20"></td>
 * <td>seconds INTEGER OPTIONAL,</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>millis [0] INTEGER (1..999) OPTIONAL,</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>micros [1] INTEGER (1..999) OPTIONAL }</td>
 * </tr>
 * </table>
 */
public class TimeStampAccuracy extends Asn1Object implements Asn1Encodable {

	/**
	 * Innere Repräsentation der TimeStampAccuracy.
	 */
	private AsnSequence	sequence;

	/**
	 * Erzeugt die Genauigkeit des TimeStampToken aus den übergebenen
	 * Parametern (seconds, millis und microseconds). Nur Werte größer 0 werden codiert.
	 *
	 * @param seconds
	 *          Genauigkeit in Sekunden.
	 * @param milliseconds
	 *          Genauigkeit in Millisekunden.
	 * @param microseconds
	 *          Genauigkeit in Mikrosekunden.
	 * @throws ParseException
	 *           wenn Milli- oder Mikrosekunden außerhalb von [0..999] liegen.
	 */
	public TimeStampAccuracy(int seconds, int milliseconds, int microseconds)
			throws ParseException {

		sequence = new AsnSequence(true);

		if (microseconds < 0 || microseconds > 999) {
			throw new ParseException("Accuracy: mirco seconds out of range [1..999]", 0);
		}
		if (milliseconds < 0 || milliseconds > 999) {
			throw new ParseException("Accuracy: milli seconds out of range [1..999]", 0);
		}

		this.seconds = seconds;
		this.milliseconds = milliseconds;
		this.microseconds = microseconds;

		if (seconds > 0) {
			sequence.add(new Asn1Integer(new BigInteger("" + this.seconds)));
		}
		if (milliseconds > 0) {
			sequence.add(new Asn1TaggedObject(new Asn1Integer(new BigInteger(""
					+ this.milliseconds)), 0, false));
		}
		if (microseconds > 0) {
			sequence.add(new Asn1TaggedObject(new Asn1Integer(new BigInteger("" + this.microseconds)), 1,
					false));
		}
	}
	
	/**
	 * Liest eine TimeStampAccuracy aus ihrer ASN.1 Darstellung.
	 * 
	 * @param sequence
	 *          ASN.1 Darstellung der Genauigkeit.
	 * @throws ParseException
	 *           wenn Milli- oder Mikrosekunden außerhalb von [0..999] liegen.
	 */
	public TimeStampAccuracy(AsnSequence sequence) throws ParseException {

		this.sequence = sequence;

		for (int i = 0; i < sequence.size(); i++) {
			Asn1Object other = sequence.get(i);
			
			if (other instanceof Asn1TaggedObject) {
				Asn1TaggedObject objTag = (Asn1TaggedObject) other;
				Asn1Integer val = (Asn1Integer) objTag.getObject(2);
				
				switch (objTag.getTagNumber()) {
					case 0:
						
						this.milliseconds = val.getValue().intValue();
						if (milliseconds < 0 || milliseconds > 999) {
							throw new ParseException("Accuracy: milli seconds out of range [1..999]", 0);
						}

						break;
					case 1:
						
						this.microseconds = val.getValue().intValue();
						if (microseconds < 0 || microseconds > 999) {
							throw new ParseException("Accuracy: micro seconds out of range [1..999]", 0);
						}

						break;
				}
			} else {
				// ungetaggtes Element: seconds
				seconds = ((Asn1Integer) other).getValue().intValue();
			}
		}
	}

	/**
	 * Genauigkeit in Sekunden, Millisekunden und Mikrosekunden.
	 */
	private int	seconds;
	private int	milliseconds;
	private int	microseconds;

	/**
	 * Sekundengenauigkeit der TimeStampToken.
	 *
	 * @return Sekundengenauigkeit.
	 */
	public int getSeconds() {
		return seconds;
	}

	/**
	 * Millisekundengenauigkeit der TimeStampToken.
	 *
	 * @return Millisekundengenauigkeit.
	 */
	public int getMilliseconds() {
		return milliseconds;
	}

	/**
	 * Mikrosekundengenauigkeit der TimeStampToken.
	 *
	 * @return Mikrosekundengenauigkeit.
	 */
	public int getMicroseconds() {
		return microseconds;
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

	// Stringdarstellung
	@Override
	public String toIndentString(String indent, boolean firstLineIden) {
		StringBuilder strbuf = new StringBuilder();

		String oldIndent = indent;
		indent = indent + "    ";	

		if (firstLineIden) {
			strbuf.append(oldIndent);
		}
		strbuf.append("{\n");

		strbuf.append(indent + "seconds = " + getSeconds() + '\n');
		strbuf.append(indent + "milli seconds = " + getMilliseconds() + '\n');
		strbuf.append(indent + "micro seconds = " + getMicroseconds() + '\n');

		strbuf.append(oldIndent + "}");

		return strbuf.toString();
	}
}
