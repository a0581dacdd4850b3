/*
 * Typed message carrying a note change: a mandatory delete flag, then optional context-tagged
 * fields 0 to 4 for note id, item id, owner id, a nested Note structure and raw content. parse
 * takes each optional field only when the next element carries the expected tag and decodes the
 * Note through decodeNote; encode writes only non-null fields in the same tag order, building the
 * Note through encodeNote. Setters fill the fields before encoding.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import welroren.mobile.portal.bo.Note;

/**
 * This message sends/receives a note.
 */
public class NoteDetailMsg extends AbstractTypedMsg {

    /** 'TRUE' means delete, 'FALSE' means create/update */
    private boolean delete;

    private Long noteId;
    private Long itemId;
    private Long ownerId;
    private Note note;
    private byte[] content;

    public NoteDetailMsg(int version) {
        super(2088, 1, version);
    }

    @Override
    public int parse(AsnSequence asnSeq) throws ParseException {
        int index = super.parse(asnSeq);

        // delete
        Asn1Object parsed = asnSeq.get(index++);
        if (parsed instanceof AsnBoolean) {
            this.delete = ((AsnBoolean)parsed).getValue();
        }
        else
            throw new ParseException("Parameter 'delete' is not of type ASNBoolean", 0);

        // Each block consumes an element only when its tag matches, so absent fields stay null.
        // Example: delete at index 2 followed by elements tagged 0 and 3 sets noteId and note,
        // skips the rest, and returns 5.
        if (asnSeq.size() > index) {
            // Casts are unchecked, so an untagged element or a wrong inner type raises
            // ClassCastException instead of ParseException.
            Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(index);
            if (tagged.getTag() == 0) { // noteId
                this.noteId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
                index++;
            }
        }

        if (asnSeq.size() > index) {
            Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(index);
            if (tagged.getTag() == 1) { // itemId
                this.itemId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
                index++;
            }
        }

        if (asnSeq.size() > index) {
            Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(index);
            if (tagged.getTag() == 2) { // ownerId
                this.ownerId = ((Asn1Integer)tagged.getObject()).getValue().longValue();
                index++;
            }
        }

        if (asnSeq.size() > index) {
            Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(index);
            if (tagged.getTag() == 3) { // note
                // The tagged object must be a nested sequence, which decodeNote turns into a Note.
                AsnSequence noteAsnSeq = (AsnSequence)tagged.getObject();
                this.note = decodeNote(noteAsnSeq);
                index++;
            }
        }

        if (asnSeq.size() > index) {
            Asn1TaggedObject tagged = (Asn1TaggedObject)asnSeq.get(index);
            if (tagged.getTag() == 4) { // content
                try
                {
                    this.content = ((Asn1OctetString)tagged.getObject()).getOctets();                    
                }
                catch (IOException e)
                {
                    // A decode failure is only logged: content keeps its previous value and the
                    // index still moves past the element, so parsing continues.
                    Log.error("Can't decode Note: " + e.getMessage());
                }
                index++;
            }
        }

        // An element whose tag breaks the 0 to 4 order is left unconsumed, and the returned index
        // points at it.
        return index;
    }

    @Override
    public void encode(AsnSequence asnSeq) throws ParseException {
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

        if (null != this.note) { // note
            // The Note is wrapped under tag 3, matching where parse expects it.
            asnSeq.add(new Asn1TaggedObject(encodeNote(this.note), 3, false));
        }

        if (null != this.content) { // content
            asnSeq.add(new Asn1TaggedObject(new Asn1OctetString(this.content), 4, false));
        }
    }

/* . . . . . Setters . . . . .  */

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public void setNoteId(Long noteId) {
        this.noteId = noteId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

}
