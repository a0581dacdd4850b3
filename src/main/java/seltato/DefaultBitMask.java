/*
 * Concrete BitMask that adds nothing to the base behaviour.
 */
package seltato;

public class DefaultBitMask extends BitMask
{

	protected DefaultBitMask(CardContext cctx, byte[] bits)
	{
		super(cctx, bits);
	}

}
