/*
 * Typed message asking to remove one identifier's access to a folder, carrying a folder id, the
 * identifier string and a group id. parse reads them as mandatory elements in that order after the
 * superclass fields and encode writes them back in the same order.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
* This message sends data for removing folder access.
*
*/
public class FolderAccessRemoveMsg extends AbstractTypedMsg {

	private long folderId;
	private String secSignIdToRemove;
	private long secSignIdGroupId;
	
	public FolderAccessRemoveMsg(int version) {
		super(2040, 1, version);
	}	
	
	@Override
	public int parse(AsnSequence seq) throws ParseException
	{
		int i = super.parse(seq);
		
		// Each mismatch throws ParseException at offset 0 and stops parsing before later fields
		// are touched.
		Asn1Object obj = seq.get(i++);
		if (obj instanceof Asn1Integer)
			this.folderId = ((Asn1Integer)obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		
		obj = seq.get(i++);
		if (obj instanceof AsnUtf8String)
			this.secSignIdToRemove = obj.toString();
		else
			throw new ParseException("Parameter 'secSignIdToRemove' is not of type ASNUTF8String", 0);
		
		obj = seq.get(i++);
		if (obj instanceof Asn1Integer)
			this.secSignIdGroupId = ((Asn1Integer)obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
		
		return i;
	}		
	
	@Override
	public void encode(AsnSequence seq) throws ParseException
	{
		super.encode(seq);
		
		// Setters must run first; otherwise the ids go out as 0 and the identifier as null.
		seq.add(new Asn1Integer(BigInteger.valueOf(this.folderId)));
		
		seq.add(new AsnUtf8String(this.secSignIdToRemove));
		
		seq.add(new Asn1Integer(BigInteger.valueOf(this.secSignIdGroupId)));
	}
	
	public void setSecSignIdToRemove(String secSignIdToRemove) {
        this.secSignIdToRemove = secSignIdToRemove;
    }
	
    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setSecSignIdGroupId(long secSignIdGroupId) {
        this.secSignIdGroupId = secSignIdGroupId;
    }

}
