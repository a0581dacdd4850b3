package seltato;

import java.util.Arrays;

/**
 * Bytes as a value: equal when their contents are equal, ordered by their contents as unsigned
 * bytes (a shorter key that is the start of a longer one comes first). Usable as a map key.
 */
public final class ByteKey implements Comparable<ByteKey> {

	private final byte[] bytes;

	public ByteKey(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public int compareTo(ByteKey other) {
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteKey && Arrays.equals(bytes, ((ByteKey) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return HexEncoder.encode(bytes);
	}
}
