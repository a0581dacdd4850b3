package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CBOR (RFC 8949) data items from a stream, as WebAuthn uses them for attestation objects,
 * authenticator data extensions and COSE keys. Integers become Long, byte strings byte[], text
 * strings String, arrays List, maps Map, simple values Boolean or null, floats Double.
 */
public class CborReader {

	private final InputStream in;
	/** A header read ahead by {@link #readHeader()}, consumed by the next read. */
	private CborHeader pending;

	public CborReader(InputStream in) {
		this.in = in;
	}

	/** Reads the header of the next data item; the next read call reads that item's content. */
	public CborHeader readHeader() throws IOException {
		if (pending == null) {
			int initial = in.read();
			if (initial < 0) {
				throw new EOFException("End of CBOR data");
			}
			pending = decodeHeader(initial);
		}
		return pending;
	}

	private CborHeader decodeHeader(int initial) throws IOException {
		int majorType = initial >> 5;
		int info = initial & 0x1f;
		long argument;
		if (info < 24) {
			argument = info;
		} else if (info <= 27) {
			int length = 1 << (info - 24);
			argument = 0;
			for (int i = 0; i < length; i++) {
				argument = (argument << 8) | readByte();
			}
		} else if (info == 31 && majorType >= 2 && majorType <= 5 || info == 31 && majorType == 7) {
			argument = -1;
		} else {
			throw new IOException("Invalid CBOR additional information " + info + " for " + CborHeader.majorTypeToString(majorType));
		}
		return new CborHeader(majorType, info, argument);
	}

	private CborHeader take(int expectedMajorType) throws IOException {
		CborHeader header = readHeader();
		pending = null;
		if (expectedMajorType >= 0 && header.getMajorType() != expectedMajorType) {
			throw new IOException("Expected CBOR " + CborHeader.majorTypeToString(expectedMajorType) + " but found "
					+ CborHeader.majorTypeToString(header.getMajorType()));
		}
		return header;
	}

	/** Reads an integer (major type 0 or 1) that fits into a long. */
	public long readLong() throws IOException {
		CborHeader header = take(-1);
		if (header.getMajorType() == 0 || header.getMajorType() == 1) {
			if (header.getArgument() < 0) {
				throw new IOException("CBOR integer does not fit into a long");
			}
			return header.getMajorType() == 0 ? header.getArgument() : -1 - header.getArgument();
		}
		throw new IOException("Expected a CBOR integer but found " + CborHeader.majorTypeToString(header.getMajorType()));
	}

	public byte[] readByteString() throws IOException {
		return readBytes(take(2));
	}

	public String readTextString() throws IOException {
		return new String(readBytes(take(3)), StandardCharsets.UTF_8);
	}

	/** @return the number of entries of the map that follows; -1 for an indefinite length */
	public long readMapLength() throws IOException {
		return take(5).getArgument();
	}

	/** @return the number of elements of the array that follows; -1 for an indefinite length */
	public long readArrayLength() throws IOException {
		return take(4).getArgument();
	}

	/** Reads the next data item whole; null at the end of the data (and for CBOR null). */
	public Object readObject() throws IOException {
		if (pending == null) {
			int initial = in.read();
			if (initial < 0) {
				return null;
			}
			pending = decodeHeader(initial);
		}
		CborHeader header = take(-1);
		switch (header.getMajorType()) {
		case 0:
		case 1:
			pending = header;
			return readLong();
		case 2:
		case 3:
			byte[] bytes = readBytes(header);
			return header.getMajorType() == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
		case 4: {
			List<Object> list = new ArrayList<>();
			for (long i = 0; header.getArgument() < 0 || i < header.getArgument(); i++) {
				if (header.getArgument() < 0 && isBreak()) {
					break;
				}
				readHeader();
				list.add(readObject());
			}
			return list;
		}
		case 5: {
			Map<Object, Object> map = new LinkedHashMap<>();
			for (long i = 0; header.getArgument() < 0 || i < header.getArgument(); i++) {
				if (header.getArgument() < 0 && isBreak()) {
					break;
				}
				readHeader();
				Object key = readObject();
				readHeader();
				map.put(key, readObject());
			}
			return map;
		}
		case 6:
			// A tag only annotates the item that follows.
			readHeader();
			return readObject();
		default:
			return simpleValue(header);
		}
	}

	private boolean isBreak() throws IOException {
		int initial = readByte();
		if (initial == 0xff) {
			return true;
		}
		pending = decodeHeader(initial);
		return false;
	}

	private Object simpleValue(CborHeader header) throws IOException {
		switch (header.getAdditionalInfo()) {
		case 20: return Boolean.FALSE;
		case 21: return Boolean.TRUE;
		case 22:
		case 23: return null;
		case 25: return Double.valueOf(halfToDouble((int) header.getArgument()));
		case 26: return Double.valueOf(Float.intBitsToFloat((int) header.getArgument()));
		case 27: return Double.valueOf(Double.longBitsToDouble(header.getArgument()));
		default: throw new IOException("Unsupported CBOR simple value " + header.getArgument());
		}
	}

	private static double halfToDouble(int half) {
		int exponent = (half >> 10) & 0x1f;
		int mantissa = half & 0x3ff;
		double value = exponent == 0 ? mantissa * Math.pow(2, -24)
				: exponent == 31 ? (mantissa == 0 ? Double.POSITIVE_INFINITY : Double.NaN)
				: (mantissa + 1024) * Math.pow(2, exponent - 25);
		return (half & 0x8000) != 0 ? -value : value;
	}

	private byte[] readBytes(CborHeader header) throws IOException {
		if (header.getArgument() >= 0) {
			if (header.getArgument() > Integer.MAX_VALUE) {
				throw new IOException("CBOR string too long");
			}
			byte[] bytes = in.readNBytes((int) header.getArgument());
			if (bytes.length != header.getArgument()) {
				throw new EOFException("CBOR string is cut off");
			}
			return bytes;
		}
		// indefinite length: chunks of the same major type up to the break
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!isBreak()) {
			out.write(readBytes(take(header.getMajorType())));
		}
		return out.toByteArray();
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("CBOR data is cut off");
		}
		return b;
	}
}
