/*
 * Typed message carrying a folder-access grant: folder id, receiver identifier, group id and read,
 * write and delete flags as mandatory elements, plus an optional label under context tag 0. parse
 * and encode handle the mandatory elements in one fixed order after the superclass fields, while
 * the label travels only through the handleTagged and encodeOptional overrides, which pass
 * everything else to the superclass. Setters fill the fields before encoding.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
* This message sends folder access data.
*
*/
public class FolderAccessMsg extends AbstractTypedMsg {

	private long folderId;
	private String rcvSecSignId;
	private String label;
	private long rcvSecSignIdGroupId;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;

	public FolderAccessMsg(int version) {
		super(2038, 1, version);
	}	
	
	@Override
	public int parse(AsnSequence seq) throws ParseException
	{
		int i = super.parse(seq);
		
		// Every ParseException below reports offset 0; a failure leaves later fields as they were.
		Asn1Object obj = seq.get(i++);
		if (obj instanceof Asn1Integer)
			this.folderId = ((Asn1Integer)obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		
		obj = seq.get(i++);
		if (obj instanceof AsnUtf8String)
			this.rcvSecSignId = obj.toString();
		else
			throw new ParseException("Parameter 'rcvSecSignId' is not of type ASNUTF8String", 0);
		
		obj = seq.get(i++);
		if (obj instanceof Asn1Integer)
			this.rcvSecSignIdGroupId = ((Asn1Integer)obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'rcvSecSignIdGroupId' is not of type ASNInteger", 0);
		
		obj = seq.get(i++);
		if (obj instanceof AsnBoolean)
			this.canRead = ((AsnBoolean)obj).getValue();
		else
			throw new ParseException("Parameter 'canRead' is not of type ASNBoolean", 0);
		
		obj = seq.get(i++);
		if (obj instanceof AsnBoolean)
			this.canWrite = ((AsnBoolean)obj).getValue();
		else
			throw new ParseException("Parameter 'canWrite' is not of type ASNBoolean", 0);
		
		obj = seq.get(i++);
		if (obj instanceof AsnBoolean)
			this.canDelete = ((AsnBoolean)obj).getValue();
		else
			throw new ParseException("Parameter 'canDelete' is not of type ASNBoolean", 0);
		// The label is not read here; after six mandatory reads i has grown by six.
		return i;
	}		
	
	@Override
	public void encode(AsnSequence seq) throws ParseException
	{
		super.encode(seq);
		
		// Unset primitives encode as 0 or false, and the identifier as whatever its setter last
		// gave, null if none.
		seq.add(new Asn1Integer(BigInteger.valueOf(this.folderId)));
		
		seq.add(new AsnUtf8String(this.rcvSecSignId));
		
		seq.add(new Asn1Integer(BigInteger.valueOf(this.rcvSecSignIdGroupId)));
		
		seq.add(AsnBoolean.of(this.canRead));
		
		seq.add(AsnBoolean.of(this.canWrite));
		
		seq.add(AsnBoolean.of(this.canDelete));	
	}
	
    @Override
    public void handleTagged(Asn1TaggedObject taggedObject) throws ParseException
    {
        // Tag 0 is claimed for the label; any other tag goes to super.handleTagged so superclass
        // optional fields still parse, and a non-UTF-8 object under tag 0 raises
        // ClassCastException.
        if (taggedObject.getTag() == 0) // 'label'
            this.label = ((AsnUtf8String)taggedObject.getTypedObject(12)).toString();
        else
            super.handleTagged(taggedObject);
    }

    @Override
    public void encodeOptional(AsnSequence asnSeq)
    {
        super.encodeOptional(asnSeq);

        // The label is appended after the superclass optional fields and only when non-null.
        if( this.label != null )
            asnSeq.add(new Asn1TaggedObject(new AsnUtf8String(this.label), 0, true));
    }

    public void setFolderId(final long folderId) {
        this.folderId = folderId;
    }

    public void setRcvSecSignId(final String rcvSecSignId) {
        this.rcvSecSignId = rcvSecSignId;
    }

    public void setRcvSecSignIdGroupId(long rcvSecSignIdGroupId) {
        this.rcvSecSignIdGroupId = rcvSecSignIdGroupId;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
