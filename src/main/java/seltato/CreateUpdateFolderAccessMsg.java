/*
 * Carries one folder-access grant: a folder id, a receiver identifier string, a group id and read,
 * write and delete flags. parse reads these six values as mandatory elements in that fixed order
 * after the superclass fields and stops with ParseException at the first element of the wrong
 * type; encode appends them in the same order, so the two must change together.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message sends folder access data.
 */
public class CreateUpdateFolderAccessMsg extends AbstractMsg {

    private long folderId;
    private String rcvSecSignId;
    private long rcvSecSignIdGroupId;
    private boolean canRead;
    private boolean canWrite;
    private boolean canDelete;

public CreateUpdateFolderAccessMsg(int messageCode, int version)
{
    super(messageCode, version);
}

@Override
public String getMessageName()
{
    return "CreateUpdateFolderAccessMsg";
}

@Override
public int parse(AsnSequence seq) throws ParseException
{
    int i = super.parse(seq);

    // Every ParseException in this method reports error offset 0, not the index of the failing
    // element.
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

    // The three flags are read in read, write, delete order; changing that order here without
    // changing encode would assign permissions to the wrong flags.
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

    // Six mandatory reads advance i by exactly six, for example from 2 to 8.
    return i;
}

@Override
public void encode(AsnSequence seq) throws ParseException
{
    super.encode(seq);

    // This class has no setters, so outside parse the primitives encode as 0 or false and the
    // identifier string is still null.
    seq.add(new Asn1Integer(BigInteger.valueOf(this.folderId)));

    seq.add(new AsnUtf8String(this.rcvSecSignId));

    seq.add(new Asn1Integer(BigInteger.valueOf(this.rcvSecSignIdGroupId)));

    seq.add(AsnBoolean.of(this.canRead));

    seq.add(AsnBoolean.of(this.canWrite));

    seq.add(AsnBoolean.of(this.canDelete));
}

/* . . . . . Getters . . . . . */

public long getFolderId()
{
    return this.folderId;
}

public String getRcvSecSignId()
{
    return this.rcvSecSignId;
}

public long getRcvSecSignIdGroupId()
{
    return this.rcvSecSignIdGroupId;
}

public boolean getCanRead()
{
    return this.canRead;
}

public boolean getCanWrite()
{
    return this.canWrite;
}

public boolean getCanDelete()
{
    return this.canDelete;
}

}
