/*
 * Decodes and encodes a note change: a mandatory boolean choosing delete over create/update, then
 * up to four optional context-tagged fields, tags 0 to 3, for note id, item id, owner id and raw
 * content. parse takes each optional field only when the next element carries the expected tag,
 * encode writes only non-null fields in that same tag order, and callers read the result through
 * the getters.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message sends and receives a note.
 */
public class CreateUpdateDeleteNoteMsg extends AbstractMsg {

    /** 'TRUE' means delete, 'FALSE' means create/update */
    private boolean delete;

    private Long noteId;
    private Long itemId;
    private Long ownerId;
    private byte[] content;

public CreateUpdateDeleteNoteMsg(int messageCode, int version)
{
    super(messageCode, version);
}

@Override
public String getMessageName()
{
    return "CreateUpdateDeleteNoteMsg";
}

@Override
public int parse(AsnSequence asnSeq) throws ParseException
{
    int i = super.parse(asnSeq);

    // delete
    Asn1Object parsed = asnSeq.get(i++);
    if (parsed instanceof AsnBoolean)
        this.delete = ((AsnBoolean)parsed).getValue();
    else
        throw new ParseException("Parameter 'delete' is not of type ASNBoolean", 0);

    // Each optional block runs only while elements remain and consumes an element only when its
    // tag matches, so absent fields stay null. Example: delete at index 2, then elements tagged 1
    // and 3, sets itemId and content, leaves noteId and ownerId null, and returns 5.
    if (asnSeq.size() > i) {
        // The element is cast without a type check, so an untagged element here raises
        // ClassCastException.
        Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(i);
        if (tagged.getTag() == 0) { // noteId
            this.noteId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
            i++;
        }
    }

    if (asnSeq.size() > i) {
        Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(i);
        if (tagged.getTag() == 1) { // itemId
            this.itemId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
            i++;
        }
    }

    if (asnSeq.size() > i) {
        Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(i);
        if (tagged.getTag() == 2) { // ownerId
            this.ownerId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
            i++;
        }
    }

    if (asnSeq.size() > i) {
        Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(i);
        // A decode failure is logged and raised as ParseException.
        if (tagged.getTag() == 3) { // content
            try
            {
                this.content = ((Asn1OctetString)tagged.getObject()).getOctets();                    
            }
            catch (IOException e)
            {
                Log.error("Can't decode Note: " + e.getMessage());
                // The error offset is i, the position of the content element.
                throw new ParseException("Can't decode Note: " + e.getMessage(), i);
            }
            i++;
        }
    }

    // A tag that breaks the 0 to 3 order is not consumed, so the returned index then points at it.
    return i;
}

@Override
public void encode(AsnSequence asnSeq) throws ParseException
{
    super.encode(asnSeq);

    // add mandatory 'delete'
    asnSeq.add(AsnBoolean.of(this.delete));

    // add optional/placeholder fields
    if (null != this.noteId) { // noteId
        asnSeq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.noteId)), 0, false));
    }

    if (null != this.itemId) { // itemId
        asnSeq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.itemId)), 1, false));
    }

    if (null != this.ownerId) { // ownerId
        asnSeq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.ownerId)), 2, false));
    }

    if (null != this.content) { // content
        asnSeq.add(new Asn1TaggedObject(new Asn1OctetString(this.content), 3, false));
    }
}

/* . . . . . Getters . . . . . */

public boolean isDelete()
{
    return this.delete;
}

public Long getNoteId()
{
    return this.noteId;
}

public Long getItemId()
{
    return this.itemId;
}

public Long getOwnerId()
{
    return this.ownerId;
}

public byte[] getContent()
{
    return this.content;
}

}
