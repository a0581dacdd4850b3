/*
 * One-byte flag mask that starts with bit 0 and bit 1 set, giving value 3.
 */
package seltato;

public class RoleFlags extends BitMask
{

	public RoleFlags(CardContext cctx) {
		super(cctx,new byte[1]);
		setEnabled(true);
		setActive(true);
	}
	
	public void setEnabled(boolean status) {
		setBit(0, status);
	}

	public void setActive(boolean status) {
		setBit(1, status);
	}
}
