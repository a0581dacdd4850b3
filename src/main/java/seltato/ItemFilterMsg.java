/*
 * Describes an item filter as three fields after the typed header, in this order: a boolean
 * telling whether the items are documents, a sequence of long item IDs, and a sequence of integer
 * item types. readBody and writeBody use the same order, so the fields must not be reordered on
 * one side only.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Message for filtering items.
 */
public class ItemFilterMsg extends AbstractTypedMsg {
	private boolean isDocument;
	private List<Long> itemIds;
	private List<Integer> typeOfItems;
	
	public ItemFilterMsg(int versionNumber) {
		// message type and subtype
		super(2016, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		
		Asn1Object objIsDocument = seq.get(pos++);
		if(objIsDocument instanceof AsnBoolean)
			isDocument = ((AsnBoolean) objIsDocument).getValue();
		else throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
		
		Asn1Object objItemIds = seq.get(pos++);
		if(objItemIds instanceof AsnSequence) {
			AsnSequence itemIdSeq = (AsnSequence) objItemIds;
			// Each read builds new lists instead of clearing old ones, so lists passed to the
			// setters are never changed by readBody.
			itemIds = new LinkedList<Long>();
			for(int i = 0; i < itemIdSeq.size(); i++) {
				Asn1Object objItemSeqParam = itemIdSeq.get(i);
				if(objItemSeqParam instanceof Asn1Integer)
					itemIds.add(((Asn1Integer) objItemSeqParam).getValue().longValue());
				else throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
			}
		} else throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);
		
		Asn1Object objTypeOfItems = seq.get(pos++);
		if(objTypeOfItems instanceof AsnSequence) {
			AsnSequence typeSeq = (AsnSequence) objTypeOfItems;
			typeOfItems = new LinkedList<Integer>();
			for(int i = 0; i < typeSeq.size(); i++) {
				Asn1Object objTypeSeqParam = typeSeq.get(i);
				// intValue keeps only the low 32 bits, so a type value outside the int range comes
				// back as a different number.
				if(objTypeSeqParam instanceof Asn1Integer)
					typeOfItems.add(((Asn1Integer) objTypeSeqParam).getValue().intValue());
				else throw new ParseException("Parameter 'typeSeqParam' is not of type ASNInteger", 0);
			}
		} else throw new ParseException("Parameter 'typeOfItems' is not of type ASNSequenceOrSet", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		seq.add(AsnBoolean.valueOf(isDocument));
		AsnSequence itemIdSeq = new AsnSequence(true);
		// A null list is written as an empty sequence; for example itemIds [5, 9] with typeOfItems
		// null writes the flag, a sequence of two integers and an empty sequence, which reads back
		// as an empty type list rather than null.
		if(null != itemIds)
			for(Long itemId : itemIds) {
				itemIdSeq.add(new Asn1Integer(BigInteger.valueOf(itemId)));
		}
		seq.add(itemIdSeq);

		AsnSequence typeSeq = new AsnSequence(true);
		if(null != typeOfItems)
			for(Integer typeId : typeOfItems) {
				typeSeq.add(new Asn1Integer(BigInteger.valueOf(typeId)));
		}
		seq.add(typeSeq);
	}
	
	public void setIsDocument(boolean isDocument) {
		this.isDocument = isDocument;
	}
	public void setItemIds(List<Long> itemIds) {
		this.itemIds = itemIds;
	}
	public void setTypeOfItems(List<Integer> typeOfItems) {
		this.typeOfItems = typeOfItems;
	}
}
