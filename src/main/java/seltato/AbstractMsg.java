package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.user.bo.UserCertificate;

/**
 *         AbstractMsg is the common base class for protocol messages. It also
 *         provides the ASN.1 encoders and decoders of the portal objects.
 */
public abstract class AbstractMsg extends ProtocolElement {

	/**
	 * The protocol version written by encode.
	 */
	public static int DEFAULT_VERSION = 0x00020000;

	private int versionNumber = 0;
	private byte[] sessionId;
	/**
	 * encode always writes writeVersion, while versionNumber only holds what parse read. A message
	 * that is parsed and then re-encoded therefore goes out with writeVersion, not with the
	 * version it arrived with.
	 */
	private int writeVersion;

	/**
	 * Constructs an instance of AbstractMsg with the given tag and setting the
	 * writeVersion to DEFAULT_VERSION.
	 * 
	 * @param tagClass
	 *            the tag's class
	 * @param tagNumber
	 *            the tag's value
	 */
	protected AbstractMsg(int tagClass, int tagNumber) {
		super(tagClass, tagNumber);
		// DEFAULT_VERSION is read once, here. It is public and not final, so changing it affects
		// only messages constructed afterwards.
		this.writeVersion = AbstractMsg.DEFAULT_VERSION;
	}

	/**
	 * Parse the ASN sequence seq to fill the fields of this message
	 * 
	 * @param seq
	 *            the ASN sequence
	 * @return the next free index in the sequence
	 * @throws ParseException
	 *             if the seq can't be used to generate this type of object
	 */
	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int currentPos = super.parse(seq);

		Asn1Object asn1ObjectVersionInfo = seq.get(currentPos++);
		if (!(asn1ObjectVersionInfo instanceof AsnSequence))
		        throw new ParseException("Message header is not of type ASNSequenceOrSet", 0);
		AsnSequence versionInfo = (AsnSequence) asn1ObjectVersionInfo;

		// get version number and optional session id
		Asn1Object asn1ObjectVersion = versionInfo.get(0);
		if (!(asn1ObjectVersion instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger",
			        0);
		}
		// Only int-range values are kept. DEFAULT_VERSION, 131072, fits.
		versionNumber = ((Asn1Integer) asn1ObjectVersion).getValue().intValue();
		// The header holds the version and optionally a session id. Elements after index 1 are
		// ignored.
		if (1 < versionInfo.size()) {
			Asn1Object asn1ObjectSessionId = versionInfo.get(1);
			if (!(asn1ObjectSessionId instanceof Asn1OctetString)) {
				throw new ParseException("Parameter 'sessionId' is not of type ASNOctetString",
				        0);
			}
			try {
				sessionId = (((Asn1OctetString) asn1ObjectSessionId).getOctets());
			} catch (IOException e) {
				throw new ParseException("Could not get the session ID's value: " + e.getMessage(),
				        0);
			}
		}
		// Only the header element is consumed here, so subclasses continue parsing at this index.
		return currentPos;
	}

	/**
	 * Encodes the fields of this message into the ASN sequence seq
	 * 
	 * @param seq
	 *            the ASN sequence
	 * @throws ParseException
	 *             if the message can't be encoded
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		// This must keep the same order as parse: superclass elements first, then the header.
		// Changing one side alone shifts every index the other side reads.
		super.encode(seq);

		AsnSequence versionInfo = new AsnSequence(true);
		seq.add(versionInfo);

		// writeVersion goes out as a plain INTEGER. With DEFAULT_VERSION, 0x00020000 is written as
		// 131072.
		versionInfo.add(new Asn1Integer(BigInteger.valueOf(writeVersion)));
		// A null session id leaves the header with one element, which parse accepts.
		if (null != sessionId) {
			versionInfo.add(new Asn1OctetString(sessionId));
		}
	}

	/**
	 * Gets the versionNumber for the object.
	 * 
	 * @return the versionNumber for the object.
	 */
	public int getVersionNumber() {
		// This stays 0 until parse has run. It is not the version encode writes.
		return versionNumber;
	}

	/**
	 * Gets the name of the message (for logging)
	 * 
	 * @return the message's name
	 */
	public abstract String getMessageName();

	/**
	 * Gets the sessionId for the object.
	 * 
	 * @return the sessionId for the object.
	 */
	public byte[] getSessionId() {
		// The field itself is returned, null when the header carried no session id.
		return sessionId;
	}

	/**
	 * Encodes a SharedAccess object into an ASNSequence.
	 * @param access
	 *            the SharedAccess object
	 * @return an ASNSequence object representing the SharedAccess
	 * @throws ParseException
	 *             if the object has not all values needed for correct encoding
	 *             a ParseException is thrown
	 */
	public static AsnSequence encodeSharedAccess(SharedAccess access) throws ParseException {
		// Field order here must match decodeSharedAccess position for position. Only the internal
		// note is optional.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(access.getId())));
		// reference (mandatory)
		seq.add(new AsnUtf8String(access.getShareReference()));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(access.getCreationDate(), true));
		// object id (mandatory)
		if (null != access.getDocumentId()) {
			// The target is a choice, and only one id is written. The document id wins over the
			// message id, which wins over the folder id. They use tags 0, 1 and 2 respectively.
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(access.getDocumentId())), 0, false));
		} else if (null != access.getMessageId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(access.getMessageId())), 1, false));
		} else if (null != access.getFolderId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(access.getFolderId())), 2, false));
		} else {
			// An access with no target cannot be encoded. The exception also aborts encodeFolder
			// or encodeSdeDocument when they call this method for a shared list.
			throw new ParseException("Neither document ID nor message ID nor folder ID are set in the SharedAccess object.", 0);
		}
		// read permission (mandatory)
		seq.add(AsnBoolean.valueOf(access.getReadPermission()));
		// export permission (mandatory)
		seq.add(AsnBoolean.valueOf(access.getExportPermission()));
		// remove permission (mandatory)
		seq.add(AsnBoolean.valueOf(access.getRemovePermission()));
		// propagate permission (mandatory)
		seq.add(AsnBoolean.valueOf(access.getPropagatePermission()));
		// valid from (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(access.getValidFrom())));
		// valid until (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(access.getValidUntil())));
		// description (mandatory)
		seq.add(new AsnUtf8String(access.getDescription() != null ? access.getDescription() : ""));
		// secret (mandatory)
		seq.add(new Asn1OctetString((access.getSecret()).getBytes()));
		// internal note (optional)
		if (access.getInternalNote() != null) {
			// Tag 3 keeps the note apart from target tags 0 to 2 in the same sequence. It must
			// stay last, because the decoder looks for it only after the secret.
			seq.add(new Asn1TaggedObject(new AsnUtf8String(access.getInternalNote()), 3, false));
		}
		return seq;
	}

	/**
	 * Decodes an SharedAccess object from an ASNSequence.
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded SharedAccess
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate an SharedAccess
	 *             object a ParseException is thrown
	 */
	public static SharedAccess decodeSharedAccess(AsnSequence seq) throws ParseException {
		// Fields are read by fixed position in the order encodeSharedAccess writes them. An
		// element of the wrong type raises ClassCastException, not ParseException. validFrom and
		// validUntil are read with intValue, so only int-range values survive. A null description
		// was sent as "", so it decodes as "" rather than null.
		SharedAccess access = new SharedAccess();
		int currentPos = 0;
		// id (mandatory)
		access.setId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// reference (mandatory)
		access.setShareReference(seq.get(currentPos++).toString());
		// creation date (mandatory)
		access.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// object id (mandatory)
		Asn1TaggedObject taggedObject = (Asn1TaggedObject) seq.get(currentPos++);
		Asn1Object tagged = taggedObject.getObject();
		// Exactly one of the three ids is set. Unknown tags are rejected here, unlike the trailing
		// note, where an unknown tag is ignored.
		switch (taggedObject.getTagNumber()) {
		case 0:
			access.setDocumentId(((Asn1Integer) tagged).getValue().longValue());
			break;
		case 1:
			access.setMessageId(((Asn1Integer) tagged).getValue().longValue());
			break;
		case 2:
			access.setFolderId(((Asn1Integer) tagged).getValue().longValue());
			break;
		default:
				throw new ParseException("SharedAccess target has the tag " + taggedObject.getTagNumber() + ".", 0);
		}
		// read permission (mandatory)
		access.setReadPermission(((AsnBoolean) seq.get(currentPos++)).booleanValue());
		// export permission (mandatory)
		access.setExportPermission(((AsnBoolean) seq.get(currentPos++)).booleanValue());
		// remove permission (mandatory)
		access.setRemovePermission(((AsnBoolean) seq.get(currentPos++)).booleanValue());
		// propagate permission (mandatory)
		access.setPropagatePermission(((AsnBoolean) seq.get(currentPos++)).booleanValue());
		// valid from (mandatory)
		access.setValidFrom(((Asn1Integer) seq.get(currentPos++)).getValue().intValue());
		// valid until (mandatory)
		access.setValidUntil(((Asn1Integer) seq.get(currentPos++)).getValue().intValue());
		// description (mandatory)
		access.setDescription((seq.get(currentPos++)).toString());
		// secret (mandatory)
		ByteKey secret;
		try {
			secret = new ByteKey(((Asn1OctetString) seq.get(currentPos++)).getOctets());
		} catch (IOException e) {
			// Only a fixed message is reported; the IOException detail is dropped.
			throw new ParseException("Can't decode secret of SharedAccess", 0);
		}
		access.setSecret(secret);
		// (internal) note (optional)
		if (seq.size() > currentPos) {
			// The trailing element must be tagged or the cast fails. A tag other than 3 is
			// ignored, as is anything after it.
			taggedObject = (Asn1TaggedObject) seq.get(currentPos);
			if (taggedObject.getTagNumber() == 3) {
				access.setInternalNote(taggedObject.getObject().toString());
			}
		}
		return access;
	}

	/**
	 * Encodes a folder object into an ASNSequence
	 * 
	 * @param folder
	 *            the folder object
	 * @return an ASNSequence object representing the folder
	 * @throws ParseException
	 *             if a shared access of the folder can't be encoded
	 */
	public static AsnSequence encodeFolder(Folder folder) throws ParseException {
		// Optional fields are appended in ascending tag order 0 to 7, the only order decodeFolder
		// accepts. A null array or list omits the field, while an empty one writes an empty
		// sequence.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(folder.getId())));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(folder.getCreationDate(), true));
		// status (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(folder.getStatus().intValue())));
		// description (mandatory)
		seq.add(new AsnUtf8String(folder.getDescription()));
		// reference (mandatory)
		seq.add(new AsnUtf8String(folder.getReference()));
		// start date (optional)
		if (null != folder.getStartDate()) {
			// The start date is sent as an integer, unlike the end date, which is a generalized
			// time.
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(folder.getStartDate())), 0, false));
		}
		// end date (optional)
		if (null != folder.getEndDate()) {
			seq.add(new Asn1TaggedObject(new ASNGeneralizedTime(folder.getEndDate(), true), 1, false));
		}
		// access (optional)
		FolderAccess[] folderAccess = folder.getFolderAccess();
		if (null != folderAccess) {
			AsnSequence subSeq = new AsnSequence(true);
			for (FolderAccess access : folderAccess) {
				subSeq.add(encodeFolderAccess(access));
			}
			seq.add(new Asn1TaggedObject(subSeq, 2, false));
		}
		// note (optional)
		Note[] notes = folder.getNotes();
		if (null != notes) {
			AsnSequence subSeq = new AsnSequence(true);
			for (Note note : notes) {
				subSeq.add(encodeNote(note));
			}
			seq.add(new Asn1TaggedObject(subSeq, 3, false));
		}
		// folder status (optional)
		if (null != folder.getFolderStatus()) {
			seq.add(new Asn1TaggedObject(encodeFolderStatus(folder.getFolderStatus()), 4, false));
		}
		// status id (optional)
		if (null != folder.getStatusId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(folder.getStatusId())), 5, false));
		}
		// traffic count (optional)
		if (null != folder.getTrafficCount()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(folder.getTrafficCount())), 6, false));
		}
		// shared with (optional)
		List<SharedAccess> sharedList = folder.getSharedAccessList();
		if (null != sharedList) {
			AsnSequence subSeq = new AsnSequence(true);
			for (SharedAccess access : sharedList) {
				// A shared access with no target throws here and aborts encoding of the whole
				// folder.
				subSeq.add(encodeSharedAccess(access));
			}
			seq.add(new Asn1TaggedObject(subSeq, 7, false));
		}
		return seq;
	}

	/**
	 * Decodes a folder object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded folder
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a folder
	 *             object a ParseException is thrown
	 */
	public static Folder decodeFolder(AsnSequence seq) throws ParseException {
		// Optional fields are taken only when the current element carries the next expected tag, 0
		// to 7 ascending. An unknown or out-of-order tag leaves it and everything after it unread,
		// without error. Status is sent and read as an int, so only int-range values survive.
		Folder folder = new Folder();
		int currentPos = 0;
		// id (mandatory)
		folder.setId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// creation date (mandatory)
		folder.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// status (mandatory)
		folder.setStatus(Long.valueOf(((Asn1Integer) seq.get(currentPos++)).getValue().intValue()));
		// description (mandatory)
		folder.setDescription((seq.get(currentPos++)).toString());
		// reference (mandatory)
		folder.setReference((seq.get(currentPos++)).toString());
		// start date (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			folder.setStartDate(((Asn1Integer) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()).getValue().longValue());
		}
		// end date (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
			folder.setEndDate(((ASNGeneralizedTime) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()).getDate());
		}
		// access (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			AsnSequence subSeq = (AsnSequence) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject();
			// An empty sequence yields an empty array, so null versus empty survives the round
			// trip.
			FolderAccess[] folderAccess = new FolderAccess[subSeq.size()];
			for (int i = 0; i < subSeq.size(); i++) {
				folderAccess[i] = decodeFolderAccess((AsnSequence) subSeq.get(i));
			}
			folder.setFolderAccess(folderAccess);
		}
		 // note (optional)
        if ((seq.size() > currentPos)
                && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 3)) {
            AsnSequence subSeq = (AsnSequence) ((Asn1TaggedObject) seq
                    .get(currentPos++)).getObject();
            List<Note> notes = new LinkedList<Note>();
            for (int i = 0; i < subSeq.size(); i++) {
                notes.add(decodeNote((AsnSequence) subSeq.get(i)));
            }
            folder.setNotes(notes.toArray(new Note[0]));
        }
		// folder status (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 4)) {
			folder.setFolderStatus(decodeFolderStatus((AsnSequence)((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()));
		}
		// status id (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 5)) {
			folder.setStatusId(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().longValue());
		}

		// traffic count (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 6)) {
			folder.setTrafficCount(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().longValue());
		}

		// shared with (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 7)) {
			AsnSequence subSeq = (AsnSequence) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject();
			// Entries are added to the list the new Folder starts with. An empty sequence adds
			// nothing.
			for (int i = 0; i < subSeq.size(); i++) {
				folder.addSharedAccess(decodeSharedAccess((AsnSequence) subSeq.get(i)));
			}
		}

		return folder;
	}

	/**
	 * Encodes a FolderAccess object into an ASNSequence
	 * 
	 * @param folderAccess
	 *            the FolderAccess object
	 * @return an ASNSequence object representing the folderAccess
	 */
	public static AsnSequence encodeFolderAccess(FolderAccess folderAccess) {
		// The seven mandatory fields sit at positions 0 to 6 because decodeFolderAccess reads
		// those indices directly. At most one optional element follows. The external user id takes
		// precedence, and the shared access id is dropped when both are set.
		AsnSequence seq = new AsnSequence(true);
		// user id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(folderAccess.getUserId())));
		// read permission (mandatory)
		seq.add(AsnBoolean.valueOf(folderAccess.getReadPermission()));
		// change permission (mandatory)
		seq.add(AsnBoolean.valueOf(folderAccess.getChangePermission()));
		// add permission (mandatory)
		seq.add(AsnBoolean.valueOf(folderAccess.getAddPermission()));
		// remove permission (mandatory)
		seq.add(AsnBoolean.valueOf(folderAccess.getRemovePermission()));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(folderAccess.getCreationDate(), true));
		// propagate permission (mandatory)
		seq.add(AsnBoolean.valueOf(folderAccess.getPropagatePermission()));
		// optional part
		if (null != folderAccess.getExternalUserId()) {
			// external user id (optional)
			seq.add(new Asn1TaggedObject(new AsnUtf8String(folderAccess.getExternalUserId()), 0, false));
		} else if (null != folderAccess.getSharedAccessId()) {
			// shared access id (optional)
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(folderAccess.getSharedAccessId())), 1, false));
		}
		return seq;
	}

	/**
	 * Decodes a FolderAccess object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded FolderAccess
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a FolderAccess
	 *             object a ParseException is thrown
	 */
	public static FolderAccess decodeFolderAccess(AsnSequence seq) throws ParseException {
		// Fixed indices are used instead of a running position, so any reordering in
		// encodeFolderAccess breaks this directly.
		FolderAccess folderAccess = new FolderAccess();
		// user id (mandatory)
		folderAccess.setUserId( ((Asn1Integer) seq.get(0)).getValue().longValue());
		// read permission (mandatory)
		folderAccess.setReadPermission(((AsnBoolean) seq.get(1)).booleanValue());
		// change permission (mandatory)
		folderAccess.setChangePermission(((AsnBoolean) seq.get(2)).booleanValue());
		// add permission (mandatory)
		folderAccess.setAddPermission(((AsnBoolean) seq.get(3)).booleanValue());
		// remove permission (mandatory)
		folderAccess.setRemovePermission(((AsnBoolean) seq.get(4)).booleanValue());
		// creation date (mandatory)
		folderAccess.setCreationDate(((ASNGeneralizedTime) seq.get(5)).getDate());
		// propagate permission (mandatory)
		folderAccess.setPropagatePermission(((AsnBoolean) seq.get(6)).booleanValue());
		// Only index 7 is examined, and anything after it is ignored. An unknown tag is silently
		// skipped, whereas decodeSharedAccess rejects one.
		if (seq.size() > 7) {
			Asn1TaggedObject taggedObject = (Asn1TaggedObject) seq.get(7);
			Asn1Object tagged = taggedObject.getObject();
			switch (taggedObject.getTagNumber()) {
			case 0: // extern user id (optional)
			{
			    String userId = tagged.toString();
				folderAccess.setExternalUserId(userId);
				break;
			}
			case 1: // shared access id (optional)
			{
			    Long shAccessId = ((Asn1Integer) tagged).getValue().longValue();
				folderAccess.setSharedAccessId(shAccessId);
				break;
			}
			default:
				break;
			}
		}
		return folderAccess;
	}

	/**
	 * Encodes a SdeDocument object into an ASNSequence
	 * 
	 * @param document
	 *            the SdeDocument object
	 * @return an ASNSequence object representing the document
	 * @throws ParseException
	 *             if a shared access of the document can't be encoded
	 */
	public static AsnSequence encodeSdeDocument(SdeDocument document) throws ParseException {
		// Optional fields follow in ascending tag order 0 to 9, which decodeSdeDocument scans in
		// that order.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(document.getId())));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(document.getCreationDate(), true));
		// folder id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(document.getFolderId())));
		// status id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(document.getStatusId())));
		// reference (mandatory)
		seq.add(new AsnUtf8String(document.getReference()));
		// (internal) note (optional)
		if (null != document.getNote()) {
			seq.add(new Asn1TaggedObject(new AsnUtf8String(document.getNote()), 0, false));
		}
		// parent id (optional)
		if (null != document.getParentId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(document.getParentId())), 1, false));
		}
		// start date (optional)
		if (null != document.getStartDate()) {
			seq.add(new Asn1TaggedObject(new ASNGeneralizedTime(document.getStartDate(), true), 2, false));
		}
		// flags (optional) (both must be present)
		DocumentFlags flags = document.getFlags();
		if (null != flags) {
			// Both flags are always written together. A document with flags therefore carries tags
			// 3 and 4 as a pair.
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(flags.getRead()), 3, false));
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(flags.getFlagged()), 4, false));
		}
		// access (optional)
		List<SharedAccess> sharedList = document.getSharedAccessList();
		if (null != sharedList) {
			AsnSequence subSeq = new AsnSequence(true);
			for (SharedAccess access : sharedList) {
				subSeq.add(encodeSharedAccess(access));
			}
			seq.add(new Asn1TaggedObject(subSeq, 5, false));
		}
		 // note (optional)
        Note[] notes = document.getNotes();
        if (null != notes) {
            AsnSequence subSeq = new AsnSequence(true);
            for (Note note : notes) {
                subSeq.add(encodeNote(note));
            }
            seq.add(new Asn1TaggedObject(subSeq, 6, false));
        }
		// traffic count (optional)
		if (null != document.getTrafficCount()) {
            seq.add(new Asn1TaggedObject(new Asn1Integer(
                    BigInteger.valueOf(document.getTrafficCount())), 7, false));
        }
		// priority (optional)
		if (null != document.getPriority()) {
			// Priority is sent via intValue and read back with intValue.
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(document.getPriority().intValue())), 8, false));
		}
		// hash value (optional)
		if (null != document.getHashSig()) {
			// Only the hash value is sent. On decoding, the signature's document id is taken from
			// the document id instead.
			seq.add(new Asn1TaggedObject(new Asn1OctetString(document.getHashSig().getHashValue().getBytes()), 9, false));
		}

		return seq;
	}

	/**
	 * Decodes a SdeDocument object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded document
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a SdeDocument
	 *             object a ParseException is thrown
	 */
	public static SdeDocument decodeSdeDocument(AsnSequence seq) throws ParseException {
		// This uses the same scanning rule as decodeFolder: the mandatory fields come first, then
		// optional tags 0 to 9 ascending. An unexpected tag ends decoding silently.
		SdeDocument document = new SdeDocument();
		int currentPos = 0;
		// document id (mandatory)
		document.setId( ((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// creation date (mandatory)
		document.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// folder id (mandatory)
		document.setFolderId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// status (mandatory)
		document.setStatusId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// reference (mandatory)
		document.setReference((seq.get(currentPos++)).toString());
		// (internal) note (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			document.setNote(((Asn1TaggedObject) seq.get(currentPos++)).getObject().toString());
		}
		// parent id (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
			document.setParentId(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().longValue());
		}
		// start date (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			document.setStartDate(((ASNGeneralizedTime) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()).getDate());
		}
		// flags (optional) (both must be present)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 3)) {
			// Tag 3 alone creates flags with flagged left at the DocumentFlags default.
			DocumentFlags flags = new DocumentFlags();
			flags.setRead(((AsnBoolean) ((Asn1TaggedObject) seq.get(currentPos++)).getObject())
			                .booleanValue());
			document.setFlags(flags);
		}
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 4)) {
			// The object created for tag 3 is reused so that both values end up together. Tag 4
			// alone is also accepted.
			DocumentFlags flags = document.getFlags();
			if (null == flags) {
				flags = new DocumentFlags();
			}
			flags.setFlagged(((AsnBoolean) ((Asn1TaggedObject) seq.get(currentPos++))
			                .getObject()).booleanValue());
			document.setFlags(flags);
		}
		// access (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 5)) {
			AsnSequence subSeq = (AsnSequence) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject();
			for (int i = 0; i < subSeq.size(); i++) {
				document.addSharedAccess(decodeSharedAccess((AsnSequence) subSeq.get(i)));
			}
		}
		// note (optional)
        if ((seq.size() > currentPos)
                && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 6)) {
            AsnSequence subSeq = (AsnSequence) ((Asn1TaggedObject) seq
                    .get(currentPos++)).getObject();
            List<Note> notes = new LinkedList<Note>();
            for (int i = 0; i < subSeq.size(); i++) {
                notes.add(decodeNote((AsnSequence) subSeq.get(i)));
            }
            document.setNotes(notes.toArray(new Note[0]));
        }
		 // traffic count (optional)
        if ((seq.size() > currentPos)
                && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 7)) {
            document.setTrafficCount(((Asn1Integer) (((Asn1TaggedObject) seq
                    .get(currentPos++)).getObject())).getValue().longValue());
        }
		// priority (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 8)) {
			document.setPriority(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().intValue());

		}
		// hash value (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 9)) {
			byte[] hashValue = null;
			try {
				// currentPos is advanced before getOctets runs, so a failure still moves past this
				// element.
				hashValue =  ((Asn1OctetString) ((Asn1TaggedObject) seq.get(currentPos++)).getObject()).getOctets();
			} catch (IOException e) {
				// A failure is only logged. hashValue then stays null, and the signature below is
				// still built from it and attached.
				Log.error(e, "Cannot decode document hash");
			}
			DocHashSig sig = new DocHashSig();
			sig.setHashValue(new ByteKey(hashValue));
			// The document id was read first, so it is already set here.
			sig.setDocumentId(document.getId());
			document.setHashSig(sig);
		}
		return document;
	}

	/**
	 * Encodes a SdeMessage object into an ASNSequence
	 * @param message
	 *            the SdeMessage object
	 * @return an ASNSequence object representing the message
	 */
	public static AsnSequence encodeSdeMessage(SdeMessage message) {
		// A null format is sent as 0 and a null local flag as false, so a decoded message always
		// has both set. Optional fields use tags 0 to 6 in ascending order.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(message.getId())));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(message.getCreationDate(), true));
		// description (mandatory)
		seq.add(new AsnUtf8String(message.getDescription()));
		// format (mandatory)
		if (message.getFormat() != null)
			seq.add(new Asn1Integer(BigInteger
			                .valueOf(message.getFormat().longValue())));
		else
         seq.add(new Asn1Integer(BigInteger.valueOf(0)));
		// content id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(message.getContentId())));
		// local message
		if (null != message.getLocalMessage())
			seq.add(AsnBoolean.valueOf(message.getLocalMessage()));
		else
			seq.add(AsnBoolean.valueOf(false));

		// text content (optional)
		if (null != message.getText()) {
			seq
			        .add(new Asn1TaggedObject(new AsnUtf8String(message
			                .getText()), 0, false));
		}
		// binary content (optional)
		if (null != message.getBinaryContent()) {
			// Binary content travels as the octets of a UTF-8 string, byte for byte.
			seq
			        .add(new Asn1TaggedObject(new AsnUtf8String(message
			                .getBinaryContent(), 12), 1, false));
		}
		// status id (optional)
		if (null != message.getStatusId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger
			                .valueOf(message.getStatusId())), 2, false));
		}
		// start date (optional)
		if (null != message.getStartDate()) {
			seq.add(new Asn1TaggedObject(new ASNGeneralizedTime(message.getStartDate(),
			                true), 3, false));
		}
		// flags (optional) (both must be present)
		MessageFlags flags = message.getFlags();
		if (null != flags) {
			// Both flags are written together as tags 4 and 5.
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(flags.getRead()), 4, false));
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(flags.getFlagged()), 5, false));
		}
		// receiver (optional)
		MessageReceiver[] receivers = message.getReceivers();
		if (null != receivers) {
			AsnSequence subSeq = new AsnSequence(true);
			for (MessageReceiver receiver : receivers) {
				// Only the address of each receiver is sent.
				subSeq.add(new AsnUtf8String(receiver.getAddress()));
			}
			seq.add(new Asn1TaggedObject(subSeq, 6, false));
		}
		return seq;
	}

	/**
	 * Decodes a SdeMessage object from an ASNSequence
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded message
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a SdeMessage
	 *             object a ParseException is thrown
	 */
	public static SdeMessage decodeSdeMessage(AsnSequence seq) throws ParseException {
		SdeMessage message = new SdeMessage();
		int currentPos = 0;
		// id (mandatory)
		message.setId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// creation date (mandatory)
		message.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// description (mandatory)
		message.setDescription(( seq.get(currentPos++)).toString());
		// format (mandatory)
		message.setFormat(((Asn1Integer) seq.get(currentPos++)).getValue().intValue());
		// content id (mandatory)
		message.setContentId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// local message (mandatory)
		message.setLocalMessage(((AsnBoolean) seq.get(currentPos++)).booleanValue());
		// text content (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			message.setText( ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject().toString());
		}
		// binary content (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
			// This reverses the encoder: the bytes are the octets of the string.
			message.setBinaryContent(( ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject().getContents()));
		}
		// status id (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			message.setStatusId(((Asn1Integer) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()).getValue().longValue());
		}
		// start date (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 3)) {
			message.setStartDate(((ASNGeneralizedTime) ((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject()).getDate());
		}
		// flags (optional) (both must be present)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 4)) {
			// Tag 4 alone creates flags with flagged left at the MessageFlags default.
			MessageFlags flags = new MessageFlags();
			flags.setRead(((AsnBoolean) ((Asn1TaggedObject) seq.get(currentPos++)).getObject()).booleanValue());
			message.setFlags(flags);
		}
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 5)) {
			// The flags from tag 4 are reused, so that both values land in one object.
			MessageFlags flags = message.getFlags();
			if (null == flags) {
				flags = new MessageFlags();
			}
			flags.setFlagged(((AsnBoolean) ((Asn1TaggedObject) seq.get(currentPos++)).getObject()).booleanValue());
			message.setFlags(flags);
		}
		// receiver (optional)
		if (seq.size() > currentPos) {
			Asn1TaggedObject taggedObject = (Asn1TaggedObject) seq.get(currentPos);
		    int t = taggedObject.getTagNumber();
		    // Unlike most optional fields, an unexpected tag here is a ParseException rather than
		    // being ignored. After the flags, only tag 6 may follow, and any elements after it are
		    // ignored.
		    if (t != 6) throw new ParseException("Message component has the tag " + t + ".", 0);
			AsnSequence subSeq = (AsnSequence) taggedObject.getObject();
			MessageReceiver[] receivers = new MessageReceiver[subSeq.size()];
			message.setReceivers(receivers);
			for (int i = 0; i < receivers.length; i++) {
				receivers[i] = new MessageReceiver();
				receivers[i].setAddress(( subSeq.get(i)).toString());
			}
		}
		return message;
	}

	/**
	 * Encodes a MesageDraft object into an ASNSequence
	 * @param draft
	 *            the MessageDraft object
	 * @return an ASNSequence object representing the message draft
	 */
	public static AsnSequence encodeMessageDraft(MessageDraft draft) {
		// Optional fields use tags 0 to 4 in ascending order. The decoder rejects unexpected tags
		// in the receiver and document slots.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(draft.getId())));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(draft.getCreationDate(), true));
		// description (mandatory)
		seq.add(new AsnUtf8String(draft.getDescription()));
		// content (optional)
		if (null != draft.getText()) {
			seq.add(new Asn1TaggedObject(new AsnUtf8String(draft.getText()), 0, false));
		}
		// binary content (optional)
		if (null != draft.getBinaryContent()) {
			// Like message content, the bytes travel as the octets of a UTF-8 string.
			byte[] value = draft.getBinaryContent();
			seq.add(new Asn1TaggedObject(new AsnUtf8String( value, 12 ), 1, false));
		}
		// encryption key id (optional)
		if (null != draft.getEncryptionKeyId()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(draft.getEncryptionKeyId())), 2, false));
		}
		// receiver (optional)
		DraftReceiver[] receivers = draft.getReceivers();
		if (null != receivers) {
			AsnSequence subSeq = new AsnSequence(true);
			for (DraftReceiver receiver : receivers) {
				subSeq.add(new AsnUtf8String(receiver.getAddress()));
			}
			seq.add(new Asn1TaggedObject(subSeq, 3, false));
		}
		// attached docs (optional)
		SdeDocument[] docs = draft.getAttachedDocuments();
		if (null != docs) {
			AsnSequence subSeq = new AsnSequence(true);
			for (SdeDocument doc : docs) {
				try {
					subSeq.add(encodeSdeDocument(doc));
				} catch (ParseException e) {
					// This method does not declare ParseException, so the failure is rethrown
					// unchecked. Only the message is carried; the cause is not chained.
					throw new IllegalStateException("Cannot encode document: "+e.getMessage());
				}
			}
			seq.add(new Asn1TaggedObject(subSeq, 4, false));
		}
		return seq;
	}

	/**
	 * Decodes a MessageDraft object from an ASNSequence
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded message draft
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a MessageDraft
	 *             object a ParseException is thrown
	 */
	public static MessageDraft decodeMessageDraft(AsnSequence seq) throws ParseException {
		MessageDraft draft = new MessageDraft();
		int currentPos = 0;
		// id (mandatory)
		draft.setId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// creation date (mandatory)
		draft.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// description (mandatory)
		draft.setDescription((seq.get(currentPos++)).toString());
		// content (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			draft.setText(
			        (((Asn1TaggedObject) seq.get(currentPos++)).getObject()).toString());
		}
		// binary content (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
			draft.setBinaryContent((
			        ((Asn1TaggedObject) seq.get(currentPos++)).getObject()).getContents());
		}
		// encryption key id (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			draft.setEncryptionKeyId((((Asn1Integer) ((Asn1TaggedObject) seq.get(currentPos++)).getObject()))
                    .getValue().longValue());
		}
		// receiver (optional)
		if (seq.size() > currentPos) {
			Asn1TaggedObject taggedObject = (Asn1TaggedObject) seq.get(currentPos);
		    int t = taggedObject.getTagNumber();
		    // Receivers are optional. A tag of 4 here means there are no receivers and attached
		    // docs follow. Any other tag is rejected.
		    if (t == 3) {
				AsnSequence subSeq = (AsnSequence) taggedObject.getObject();
				DraftReceiver[] receivers = new DraftReceiver[subSeq.size()];
				draft.setReceivers(receivers);
				// Advance only when receivers were consumed. When the tag was 4, the attached-docs
				// check below must see this same element.
				currentPos++;
				// The role is not transmitted, so every decoded receiver gets role 1 whatever it
				// had when encoded.
				for (int i = 0; i < receivers.length; i++) {
					receivers[i] = new DraftReceiver();
					receivers[i].setAddress(subSeq.get(i).toString());
					// default receiver role
					receivers[i].setRole(Integer.valueOf(1));
				}
		    } else if (t != 4) {
		    	throw new ParseException("Receivers component has the tag " + t + ".", 0);
		    }
		}
		// attached docs (optional)
		if (seq.size() > currentPos) {
			Asn1TaggedObject taggedObject = (Asn1TaggedObject) seq.get(currentPos);
		    int t = taggedObject.getTagNumber();
		    // Only tag 4 may come last, and anything after it is ignored.
		    if (t != 4) throw new ParseException("Attached Docs component has the tag " + t + ".",  0);
			AsnSequence subSeq = (AsnSequence) taggedObject.getObject();
			SdeDocument[] docs = new SdeDocument[subSeq.size()];
			draft.setAttachedDocuments(docs);
			for (int i = 0; i < docs.length; i++) {
				// Nested documents go through decodeSdeDocument with its own tag rules.
				docs[i] = decodeSdeDocument((AsnSequence) subSeq.get(i));
			}
		}

		return draft;
	}

	/**
	       *  Encodes QuotaInfo
	       * @param limits
	       *            the UserLimits object
	       * @return an ASNSequence object representing the user limits
	       */
	public static AsnSequence encodeUserLimits(QuotaInfo limits) {
		// The seven mandatory fields are written in the fixed order decodeUserLimits reads them.
		// The additional limit is optional, under tag 0.
		AsnSequence seq = new AsnSequence(true);
		// available quota (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getAvailableQuota())));
		// folder limit (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getFolderLimit())));
		// message limit (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getMessageLimit())));
		// included documents limit (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getDocumentLimit())));
		// subscriptions available (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getSubscriptionsAvailable())));
        // Max. number of unread documents (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(limits.getMaxUnreadDocuments())));
		// IMAP access allowed (mandatory)
		seq.add(AsnBoolean.valueOf(limits.isImapAccessAllowed()));

		// additional limit (optional)
		if (null != limits.getAdditionalLimit()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(limits.getAdditionalLimit())), 0, false));
		}
		return seq;
	}

    
    /**
     * Decodes a UserLimits object from an ASNSequence
     * @param seq
     *            the ASNSequence object
     * @return the decoded UserLimits object
     * @throws ParseException
     *             if the ASNSequence can't be used to generate a UserLimits
     *             object a ParseException is thrown
     */
    public static QuotaInfo decodeUserLimits(AsnSequence seq) throws ParseException {
        // Positions mirror encodeUserLimits. Elements after the optional tag 0 are ignored.
        QuotaInfo limits = new QuotaInfo();
        int currentPos = 0;
        // available quota (mandatory)
        limits.setAvailableQuota(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // folder limit (mandatory)
        limits.setFolderLimit(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // message limit (mandatory)
        limits.setMessageLimit(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // included documents limit (mandatory)
        limits.setDocumentLimit(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // subscriptions available (mandatory)
        limits.setSubscriptionsAvailable(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // max number of unread docs (mandatory)
        limits.setMaxUnreadDocuments(
                ((Asn1Integer)seq.get(currentPos++)).getValue().longValue());
        // IMAP access allowed (mandatory)
        limits.setImapAccessAllowed(((AsnBoolean) seq.get(currentPos++)).booleanValue());
        // additional limit (optional)
        if ((seq.size() >  currentPos)
                && (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 0)) {
            Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
            Asn1Object obj = t.getObject();
            limits.setAdditionalLimit(Long.valueOf(((Asn1Integer)obj).getValue().longValue()));
        }
        return limits;
    }

	/**
	 * Encodes an AddressBookEntry
	 * @param entry
	 *            the AddressBookEntry object
	 * @return an ASNSequence object representing the address book entry
	 */
	public static AsnSequence encodeAddressBookEntry(AddressBookEntry entry) {
		AsnSequence seq = new AsnSequence(true);
		// reference (mandatory)
		seq.add(new AsnUtf8String(entry.getReference()));
		// note (optional)
		if (null != entry.getNote()) {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(
                    entry.getNote()), 0, false));
        }
		// profile (optional)
		if (null != entry.getProfile()) {
			// The profile is nested as a complete UserProfile sequence inside tag 1.
			seq.add(new Asn1TaggedObject(encodeUserProfile(entry.getProfile()), 1, false));
		}
		return seq;
	}

	/**
	 * Decodes an AddressBookEntry object from an ASNSequence
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded AddressBookEntry object
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate an
	 *             AddressBookEntry object a ParseException is thrown
	 */
	public static AddressBookEntry decodeAddressBookEntry(
	        AsnSequence seq) throws ParseException {
		// The reference comes first, then tag 0 and tag 1 in that order. Any other tag ends
		// decoding silently.
		AddressBookEntry entry = new AddressBookEntry();
		int currentPos = 0;
		// reference (mandatory)
		entry.setReference( seq.get(currentPos++).toString());

		// note (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			entry.setNote( ((Asn1TaggedObject) seq.get(currentPos++)).getObject().toString());
		}
		// profile (optional)
		if ((seq.size() > currentPos)
		    && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
        entry.setProfile(decodeUserProfile((AsnSequence) ((Asn1TaggedObject) seq.get(currentPos++)).getObject()));
    }
		return entry;
	}

	/**
	 * Encodes an UserProfile
	 * @param profile
	 *            the UserProfile object
	 * @return an ASNSequence object representing the user profile
	 */
	public static AsnSequence encodeUserProfile(UserProfile profile) {
		// Optional fields are written in strictly ascending tag order. Tags 2, 5, 8, 14, 17, 20,
		// 23 and 26 to 29 are never written. A new field needs a tag that keeps ascending order at
		// its position and is also handled in decodeUserProfile.
		AsnSequence seq = new AsnSequence(true);
		// title (mandatory)
		seq.add(new AsnUtf8String(profile.getTitle()));
		// name (optional)
		if (null != profile.getName()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getName()),
			                0, false));
		}
		// name transmitable (optional)
		if (null != profile.getNameTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getNameTransmittable()), 1, false));
		}
		// Pseudo name (optional)
		if (null != profile.getPseudonym()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getPseudonym()),
			                3, false));
		}
		// Pseudonym transmitable (optional)
		if (null != profile.getPseudonymTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getPseudonymTransmittable()), 4, false));
		}
		// Firm name (optional)
		if (null != profile.getFirmName()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getFirmName()),
			                6, false));
		}
		// Firm name transmitable (optional)
		if (null != profile.getFirmNameTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getFirmNameTransmittable()), 7, false));
		}
		// Street (optional)
		if (null != profile.getStreet()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getStreet()),
			                9, false));
		}
		// Street transmitable (optional)
		if (null != profile.getStreetTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getStreetTransmittable()), 10, false));
		}
		// Street number transmitable (optional)
		if (null != profile.getStreetNumberTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getStreetNumberTransmittable()), 11, false));
		}
		// Postal Code (optional)
		if (null != profile.getPostalCode()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getPostalCode()),
			                12, false));
		}
		// Postal code transmitable (optional)
		if (null != profile.getPostalCodeTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getPostalCodeTransmittable()), 13, false));
		}
		// Phone (optional)
		if (null != profile.getPhone()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getPhone()),
			                15, false));
		}
		// Phone transmitable (optional)
		if (null != profile.getPhoneTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getPhoneTransmittable()), 16, false));
		}
		// Fax (optional)
		if (null != profile.getFax()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getFax()),
			                18, false));
		}
		// Fax transmitable (optional)
		if (null != profile.getFaxTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getFaxTransmittable()), 19, false));
		}
		// Email (optional)
		if (null != profile.getEmail()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getEmail()),
			                21, false));
		}
		// Email transmitable (optional)
		if (null != profile.getEmailTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getEmailTransmittable()), 22, false));
		}
		// Web site (optional)
		if (null != profile.getWebSite()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getWebSite()),
			                24, false));
		}
		// Web site transmitable (optional)
		if (null != profile.getWebSiteTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getWebSiteTransmittable()), 25, false));
		}
		// City flag (optional)
		if (null != profile.getCityFlag()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getCityFlag()), 30, false));
		}
		// City transmitable (optional)
		if (null != profile.getCityTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getCityTransmittable()), 31, false));
		}
		// Country flag (optional)
		if (null != profile.getCountryFlag()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getCountryFlag()), 32, false));
		}
		// Country transmitable (optional)
		if (null != profile.getCountryTransmittable()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getCountryTransmittable()), 33, false));
		}
		// Birth date flag (optional)
		if (null != profile.getBirthDateFlag()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getBirthDateFlag()), 34, false));
		}
		// Birth date transmitable (optional)
		if (null != profile.getBirthDateTransmittable()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getBirthDateTransmittable()),
			                                35, false));
		}
		// Gender flag (optional)
		if (null != profile.getGenderFlag()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getGenderFlag()), 36, false));
		}
		// Gender transmitable (optional)
		if (null != profile.getGenderTransmittable()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getGenderTransmittable()),
			                                37, false));
		}
		// Person name flag (optional)
		if (null != profile.getPersonNameFlag()) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(profile.getPersonNameFlag()), 38, false));
		}
		// Person name transmitable (optional)
		if (null != profile.getPersonNameTransmittable()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getPersonNameTransmittable()),
			                                39, false));
		}
		// Academic title flag (optional)
		if (null != profile.getAcademicTitleFlag()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getAcademicTitleFlag()),
			                                40, false));
		}
		// Academic title transmitable (optional)
		if (null != profile.getAcademicTitleTransmittable()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getAcademicTitleTransmittable()),
			                                41, false));
		}
		// Position flag (optional)
		if (null != profile.getPositionFlag()) {
			seq.add(
			                new Asn1TaggedObject(AsnBoolean
			                                .valueOf(profile.getPositionFlag()),
			                                42, false));
		}
		// Position (optional)
		if (null != profile.getPosition()) {
			seq.add(new Asn1TaggedObject(
			                new AsnUtf8String(profile.getPosition()), 43, false));
		}
		// last change (optional)
		if (null != profile.getLastChange()) {
			seq.add(new Asn1TaggedObject(
			        new ASNGeneralizedTime(profile.getLastChange(), true), 44, false));
		}
		return seq;
	}

	/**
	 * Decodes an UserProfile object from an ASNSequence
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded UserProfile object
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate an UserProfile
	 *             object a ParseException is thrown
	 */
	public static UserProfile
	        decodeUserProfile(AsnSequence seq)
	                throws ParseException {
		// Each check looks only at the element at currentPos, so fields must arrive in ascending
		// tag order. An unknown or out-of-order tag stops all further matching, and the rest of
		// the sequence is ignored without error.
		UserProfile profile = new UserProfile();
		int currentPos = 0;
		// title (mandatory)
		profile.setTitle( seq.get(currentPos++).toString());
		// name (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			Asn1TaggedObject t = (Asn1TaggedObject) seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setName(obj.toString());
		}
		// name transmitable (optional)
		if ((seq.size() > currentPos)
		    && (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 1)) {
		        Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
		        Asn1Object obj = t.getObject();
		        profile.setNameTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 2 is skipped
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			// A tag-2 element is stepped over without being read, so the fields after it still
			// match. encodeUserProfile never writes tags 2, 5, 8, 14, 17, 20, 23 or 26 to 29. Each
			// skip consumes at most one element with that tag.
			currentPos++;
		}
		// Pseudo name (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 3)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPseudonym(obj.toString());
		}
		// Pseudonym transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 4)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPseudonymTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 5 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 5)) {
			currentPos++;
		}
		// firm name (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 6)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setFirmName(obj.toString());
		}
		// Firm name transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 7)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setFirmNameTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 8 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 8)) {
			currentPos++;
		}
		// Street (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 9)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setStreet(obj.toString());
		}
		// Street transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 10)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setStreetTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Street number transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 11)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setStreetNumberTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Postal code (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 12)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPostalCode(obj.toString());
		}
		// Postal code transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 13)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPostalCodeTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 14 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 14)) {
			currentPos++;
		}
		// Phone (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 15)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPhone(obj.toString());
		}
		// Phone transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 16)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPhoneTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 17 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 17)) {
			currentPos++;
		}
		// Fax (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 18)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setFax(obj.toString());
		}
		// Fax transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 19)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setFaxTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 20 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 20)) {
			currentPos++;
		}
		// Email (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 21)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setEmail(obj.toString());
		}
		// Email transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 22)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setEmailTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tag 23 is skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 23)) {
			currentPos++;
		}
		// Web site (optional)
		if ((seq.size() > currentPos)
			&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 24)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setWebSite(obj.toString());
		}
		// Web site transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 25)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setWebSiteTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// tags 26 to 29 are skipped
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 26)) {
			// Tags 26 to 29 are each checked once and in order. Any two of them out of order stop
			// the scan.
			currentPos++;
		}
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 27)) {
			currentPos++;
		}
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 28)) {
			currentPos++;
		}
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 29)) {
			currentPos++;
		}
		// City flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 30)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setCityFlag(((AsnBoolean)obj).booleanValue());
		}
		// City transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 31)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setCityTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Country flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 32)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setCountryFlag(((AsnBoolean)obj).booleanValue());
		}
		// Country transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 33)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setCountryTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Birth date flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 34)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setBirthDateFlag(((AsnBoolean)obj).booleanValue());
		}
		// Birth date transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 35)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setBirthDateTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Gender flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 36)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setGenderFlag(((AsnBoolean)obj).booleanValue());
		}
		// Gender transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 37)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setGenderTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Person name flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 38)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPersonNameFlag(((AsnBoolean)obj).booleanValue());
		}
		// Person name transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 39)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPersonNameTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Academic title flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 40)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setAcademicTitleFlag(((AsnBoolean)obj).booleanValue());
		}
		// Academic title transmitable (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 41)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setAcademicTitleTransmittable(((AsnBoolean)obj).booleanValue());
		}
		// Position flag (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 42)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPositionFlag(((AsnBoolean)obj).booleanValue());
		}
		// Position (optional)
		if ((seq.size() > currentPos)
				&& (((Asn1TaggedObject)seq.get(currentPos)).getTagNumber() == 43)) {
			Asn1TaggedObject t = (Asn1TaggedObject)seq.get(currentPos++);
			Asn1Object obj = t.getObject();
			profile.setPosition(obj.toString());
		}
		// last change (optional)
		if (seq.size() > currentPos) {
		        Asn1TaggedObject tagged = (Asn1TaggedObject)seq.get(currentPos);
		        // Tag 44 is the last known field, so the position is not advanced. Any other tag
		        // here is ignored.
		        if (tagged.getTagNumber() == 44) {
		                ASNGeneralizedTime time = (ASNGeneralizedTime)tagged.getObject();
		                profile.setLastChange(time.getDate());
		        }
		}

		return profile;
	}

	/**
	 * Encodes a Note object into an ASNSequence
	 * 
	 * @param note
	 *            the Note object
	 * @return an ASNSequence object representing the note
	 */
	public static AsnSequence encodeNote(Note note) {
		// Optional fields use tags 0 to 2 in ascending order, which decodeNote expects.
		AsnSequence seq = new AsnSequence(true);
		// id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(note.getId())));
		// creation date (mandatory)
		seq.add(new ASNGeneralizedTime(note.getCreationDate(), true));
		// description (mandatory)
		seq.add(new AsnUtf8String(note.getDescription()));
		// create date (optional)
		if (null != note.getTimestamp()) {
			// The timestamp is sent as an integer, while the creation date is a generalized time.
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(note.getTimestamp())), 0, false));
		}
		// length (optional)
		if (null != note.getLength()) {
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(note.getLength())), 1, false));
		}
		// data (optional)
		if (null != note.getData()) {
			seq.add(new Asn1TaggedObject(new Asn1OctetString(note.getData()), 2, false));
		}
		return seq;
	}

	/**
	 * Decodes a Note object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded Note
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a Note object a
	 *             ParseException is thrown
	 */
	public static Note decodeNote(AsnSequence seq) throws ParseException {
		Note note = new Note();
		int currentPos = 0;
		// id (mandatory)
		note.setId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// creation date (mandatory)
		note.setCreationDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// description (mandatory)
		note.setDescription((seq.get(currentPos++)).toString());
		// create date (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			note.setTimestamp(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().longValue());
		}
		// length (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 1)) {
			note.setLength(((Asn1Integer) (((Asn1TaggedObject) seq
			        .get(currentPos++)).getObject())).getValue().longValue());
		}
		// data (optional)
		if ((seq.size() > currentPos)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
			try {
				note.setData(((Asn1OctetString) (((Asn1TaggedObject) seq
				        .get(currentPos++)).getObject())).getOctets());
			} catch (IOException e) {
				// The failure is only logged, and the note is returned without data. The position
				// has already moved past the element.
				Log.warn("Can't decode Note: "+e.getMessage());
			}
		}
		return note;
	}

	/**
	 * Encodes a StatusHstry object into an ASNSequence
	 * 
	 * @param history
	 *            the StatusHstry object
	 * @return an ASNSequence object representing the history
	 */
	public static AsnSequence encodeStatusHistory(StatusHstry history) {
		// Common fields come first, then the type-specific ones. Type 0 must be a
		// FolderStatusHstry and type 1 a DocStatusHstry, otherwise the casts below throw
		// ClassCastException. Any other type writes only the common part. The notice uses tag 0
		// and the type-specific optional fields start at tag 2, so tag 1 is never written.
		AsnSequence seq = new AsnSequence(true);
		// type (folder or document)
		seq.add(new Asn1Integer(BigInteger.valueOf(history.getType())));
		// object id (mandatory)
		seq.add(new Asn1Integer(BigInteger.valueOf(history.getObjectId())));
		// description (mandatory)
		seq.add(new AsnUtf8String(history.getDescription()));
		// change date (mandatory)
		seq.add(new ASNGeneralizedTime(history.getChangeDate(), true));
		// reference (mandatory)
		seq.add(new AsnUtf8String(history.getReference()));
		if (null != history.getNotice())
			seq.add(new Asn1TaggedObject(new AsnUtf8String(history.getNotice()), 0, false));

		if (history.getType() == 0) {
			// old_status_id (mandatory)
			seq.add(new Asn1Integer(BigInteger.valueOf(((FolderStatusHstry) history).getOldStatusId())));

			// status_id (mandatory)
			seq.add(new Asn1Integer(BigInteger.valueOf(((FolderStatusHstry) history).getStatusId().longValue())));
			// rule (optional)
			if (null != ((FolderStatusHstry) history).getRuleId())
				seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(((FolderStatusHstry) history).getRuleId())), 2, false));
		} else if (history.getType() == 1) {
			// old_status_id (mandatory)
			seq.add(new Asn1Integer(BigInteger.valueOf(((DocStatusHstry) history).getOldStatusId())));
			// old_folder_id (mandatory)
			seq.add(new Asn1Integer(BigInteger.valueOf(((DocStatusHstry) history).getOldFolderId())));
			// status_id (mandatory)
			seq.add(new Asn1Integer(BigInteger.valueOf(((DocStatusHstry) history).getStatusId())));
			// folder_id (optional)
			if (null != ((DocStatusHstry) history).getFolderId())
				seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(((DocStatusHstry) history).getFolderId())), 2, false));
			// role (optional)
			if (null != ((DocStatusHstry) history).getRole())
				seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(((DocStatusHstry) history).getRole())), 3, false));
		}
		return seq;
	}

	/**
	 * Decodes a StatusHstry object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded StatusHstry
	 * @throws ParseException
	 *             if the ASNSequence can't be used to generate a StatusHistory
	 *             object a ParseException is thrown
	 */
	public static StatusHstry decodeStatusHistory(AsnSequence seq) throws ParseException {
		StatusHstry history;

		// The type is read first only to pick the class. Any non-zero type yields a
		// DocStatusHstry, but only type 1 reads the document-specific fields. For other types
		// those fields stay unset and the rest of the sequence is ignored.
		long type = ((Asn1Integer) seq.get(0)).getValue().longValue();
		if (type == 0) {
			history = new FolderStatusHstry();
		} else {
			history = new DocStatusHstry();
		}
		// Position 0 held the type, so the common fields start at 1.
		int currentPos = 1;
		// object id (mandatory)
		history.setObjectId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
		// description (mandatory)
		history.setDescription((seq.get(currentPos++)).toString());
		// change date (mandatory)
		history.setChangeDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// reference (mandatory)
		history.setReference( (seq.get(currentPos++)).toString());
		// notice (optional)
		if ((seq.size() > currentPos) && (seq.get(currentPos) instanceof Asn1TaggedObject)
		        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 0)) {
			history.setNotice(((Asn1TaggedObject) seq.get(currentPos++)).getObject().toString());
		}
		// The folder status id is encoded from a long but decoded with intValue, so only values in
		// int range survive.
		if (type == 0) {
			// old_status_id (mandatory)
			((FolderStatusHstry) history).setOldStatusId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
			// status_id (mandatory)
			((FolderStatusHstry) history).setStatusId(((Asn1Integer) seq.get(currentPos++)).getValue().intValue());
			// rule (optional)
			if ((seq.size() > currentPos) && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
				((FolderStatusHstry) history).setRuleId(((Asn1Integer) (((Asn1TaggedObject) seq.get(currentPos++)).getObject())).getValue().longValue());
			}
		} else if (type == 1) {
			// old_status_id (mandatory)
			((DocStatusHstry) history).setOldStatusId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
			// old_folder_id (mandatory)
			((DocStatusHstry) history).setOldFolderId(((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
			// status_id (mandatory)
			((DocStatusHstry) history).setStatusId( ((Asn1Integer) seq.get(currentPos++)).getValue().longValue());
			// folder_id (optional)
			if ((seq.size() > currentPos)
			        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 2)) {
				((DocStatusHstry) history).setFolderId( (((Asn1Integer) ((Asn1TaggedObject) seq
				        .get(currentPos++)).getObject()))
				                .getValue().longValue());
			}
			// role (optional)
			if ((seq.size() > currentPos)
			        && (((Asn1TaggedObject) seq.get(currentPos)).getTagNumber() == 3)) {
				((DocStatusHstry) history).setRole( (((Asn1Integer) ((Asn1TaggedObject) seq
				        .get(currentPos++)).getObject())).getValue()
				                .longValue());
			}
		}
		return history;
	}

	/**
	 * Encodes a FolderStatus object into an ASNSequence
	 * 
	 * @param status
	 *            the FolderStatus object
	 * @return an ASNSequence object representing the folder status
	 */
	public static AsnSequence encodeFolderStatus(FolderStatus status) {
		// There are two mandatory fields and no optional ones.
		AsnSequence seq = new AsnSequence(true);
		// status date (mandatory)
		seq.add(new ASNGeneralizedTime(status.getStatusDate(), true));
		// name (mandatory)
		seq.add(new AsnUtf8String(status.getName()));
		return seq;
	}

	/**
	 * Decodes a FolderStatus object from an ASNSequence
	 * 
	 * @param seq
	 *            the ASNSequence object
	 * @return the decoded FolderStatus
	 */
	public static FolderStatus decodeFolderStatus(AsnSequence seq) {
		// This does not throw ParseException, so a wrong element type surfaces as
		// ClassCastException. Only the first two elements are read.
		FolderStatus folderStatus = new FolderStatus();
		int currentPos = 0;
		// status date (mandatory)
		folderStatus.setStatusDate(((ASNGeneralizedTime) seq.get(currentPos++)).getDate());
		// name (mandatory)
		folderStatus.setName((seq.get(currentPos)).toString());
		return folderStatus;
	}
	
	/**
	 * Encodes an UserCertificate object into an ASNSequence.
	 * @param certificate the UserCertificate object
	 * @return an ASNSequence object representing the certificate
	 */
	public static AsnSequence encodeUserCertificate(UserCertificate certificate) {
	    // All seven fields are mandatory and written in fixed order. A null certificate type id
	    // fails on longValue.
	    AsnSequence seq = new AsnSequence(true);
	    // certificate type id
	    seq.add(new Asn1Integer(BigInteger.valueOf(
	            certificate.getCertificateTypeId().longValue())));
	    // validity from
	    seq.add(new ASNGeneralizedTime(
	            certificate.getValidNotBefore(), true));
	    // validity to
	    seq.add(new ASNGeneralizedTime(
	            certificate.getValidNotAfter(), true));
	    // serial number
	    seq.add(new AsnUtf8String(
	            certificate.getSerialNumber()));
	    // common name of subject
	    seq.add(new AsnUtf8String(
	            certificate.getSubjectCommonName()));
	    // common name of issuer
	    seq.add(new AsnUtf8String(
	            certificate.getIssuerCommonName()));
	    // certificate value
	    seq.add(new Asn1OctetString(
	            certificate.getCertificate()));
	    
	    return seq;
	}
}
