package seltato;

/**
 * Bits are numbered from the lowest bit of the last byte upward.
 */
public abstract class BitMask
{

	private CardContext context;
	private byte[] bits;

	protected BitMask(CardContext cctx, byte[] bits)
	{
		context = cctx;
		this.bits = bits;
	}

	
	/**
	 * Sets the bit with the given number (counted from the last byte) to true or false
	 */
	protected void setBit(int mask, boolean value) {
		// Example: mask 9 with 2 bytes selects byte 0, bit 1.
		int intbyte = bits.length - 1 - (mask / 8);
		int intbit = mask % 8;
		if (value)
			bits[intbyte] |= 1 << intbit;
		else
			bits[intbyte] &= 255 ^ (1 << intbit);
	}

	public byte[] getBits()
	{
		// This is the live array, so callers see later setBit changes.
		return bits;
	}

}
