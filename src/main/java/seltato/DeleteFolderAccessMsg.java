/*
 * Message that removes one identifier's access to a folder, carrying a folder id, the identifier
 * string and a group id. parse reads the three as mandatory elements in that order after the
 * superclass fields, and encode writes them back in the same order.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteFolderAccessMsg extends AbstractMsg {

	private long folderId;
	private String secSignIdToRemove;
	private long secSignIdGroupId;
	
public DeleteFolderAccessMsg(int msgCode, int version)
{
    super(msgCode, version);
}

@Override
public String getMessageName()
{
    return "DeleteFolderAccessMsg";
}

@Override
public int parse(AsnSequence seq) throws ParseException
{
    int i = super.parse(seq);

    // Each type mismatch below throws ParseException with offset 0 and stops parsing, leaving
    // later fields as they were.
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
    
    // No setters exist, so outside parse the ids encode as 0 and the identifier as null.
    seq.add(new Asn1Integer(BigInteger.valueOf(this.folderId)));
    
    seq.add(new AsnUtf8String(this.secSignIdToRemove));
    
    seq.add(new Asn1Integer(BigInteger.valueOf(this.secSignIdGroupId)));
}

/* . . . . . Getters . . . . . */

public long getFolderId()
{
    return this.folderId;
}

public String getSecSignIdToRemove()
{
    return this.secSignIdToRemove;
}

public long getSecSignIdGroupId()
{
    return this.secSignIdGroupId;
}

}
