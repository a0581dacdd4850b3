package seltato;

/**
 * The initial byte of a CBOR data item (RFC 8949): its major type and its argument (a value, a
 * length or a count; -1 for an indefinite length).
 */
public class CborHeader {

	private final int majorType;
	private final int additionalInfo;
	private final long argument;

	public CborHeader(int majorType, int additionalInfo, long argument) {
		this.majorType = majorType;
		this.additionalInfo = additionalInfo;
		this.argument = argument;
	}

	public int getMajorType() {
		return majorType;
	}

	public int getAdditionalInfo() {
		return additionalInfo;
	}

	public long getArgument() {
		return argument;
	}

	public static String majorTypeToString(int majorType) {
		switch (majorType) {
		case 0: return "unsigned integer";
		case 1: return "negative integer";
		case 2: return "byte string";
		case 3: return "text string";
		case 4: return "array";
		case 5: return "map";
		case 6: return "tag";
		case 7: return "simple value or float";
		default: return "unknown major type " + majorType;
		}
	}
}
