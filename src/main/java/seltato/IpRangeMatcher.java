package seltato;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP network, IPv4 or IPv6, given as an address ("10.3.0.1", "::1") or in CIDR notation
 * ("10.3.0.0/16"), that tells whether an address lies in it.
 */
public final class IpRangeMatcher {

	private final byte[] network;
	private final int prefixLength;

	private IpRangeMatcher(byte[] network, int prefixLength) {
		this.network = network;
		this.prefixLength = prefixLength;
	}

	/**
	 * @param range an address or a network in CIDR notation; host names are not accepted
	 * @return the matcher, or null if the text is not such an address or network
	 */
	public static IpRangeMatcher parse(String range) {
		if (range == null)
			return null;
		String[] parts = range.trim().split("/", -1);
		String octet = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
		// only address literals, so that no name is looked up
		if (parts.length > 2 || !parts[0].matches(octet + "(\\." + octet + "){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))
			return null;
		byte[] address;
		try {
			address = InetAddress.getByName(parts[0]).getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
		int prefix = address.length * 8;
		if (parts.length == 2) {
			if (!parts[1].matches("\\d{1,3}"))
				return null;
			prefix = Integer.parseInt(parts[1]);
			if (prefix > address.length * 8)
				return null;
		}
		return new IpRangeMatcher(address, prefix);
	}

	/** @return whether the address is of the same family and lies in the network */
	public boolean matches(InetAddress address) {
		byte[] other = address.getAddress();
		if (other.length != network.length)
			return false;
		for (int bit = 0; bit < prefixLength; bit += 8) {
			int bits = Math.min(8, prefixLength - bit);
			int mask = (0xff << (8 - bits)) & 0xff;
			if ((other[bit / 8] & mask) != (network[bit / 8] & mask))
				return false;
		}
		return true;
	}
}
