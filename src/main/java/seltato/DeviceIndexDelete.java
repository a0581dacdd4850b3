/*
 * Adds one integer, the index of the device to delete, after the parent request's fields. parse
 * reads it at the index the parent returns and encode appends it in the same position.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DeviceIndexDelete extends AbstractSecSignIdRequest {
	private long deviceIndexToDelete;

	public DeviceIndexDelete(int clientVersion, int version) {
		super(clientVersion, version);
	}

	@Override
	public int parse(AsnSequence asnSequence) throws ParseException {
		int index = super.parse(asnSequence);
		Asn1Object numberObject = asnSequence.get(index++);
		if (numberObject instanceof Asn1Integer) {
			this.deviceIndexToDelete = ((Asn1Integer) numberObject).getValue().intValue();
		} else {
			throw new ParseException("Parameter 'deviceIndexToDelete' is not of type ASNInteger", 0);
		}
		// Returns the position just past the consumed integer so that later readers start after
		// it.
		return index;
	}

	@Override
	public void encode(AsnSequence asnSequence) throws ParseException {
		super.encode(asnSequence);
		asnSequence.add(new Asn1Integer(BigInteger.valueOf(this.deviceIndexToDelete)));
	}

	public long getDeviceIndexToDelete() {
		return this.deviceIndexToDelete;
	}
}
