/*
 * Holds one archive time stamp: a time stamp token, an optional reduced hash tree and the digest
 * algorithm, read from or written to ASN.1. parseSequence reads the elements in order: an optional
 * digest algorithm, an optional [1] attribute list carrying an overhash insert position, the
 * tagged reduced hash tree, and finally the token as the last element. toSequence rebuilds the
 * sequence on each call, so getEncoded, encode and toIndentString always reflect the current root
 * level and token.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class ArchiveTimeStamp extends Asn1Object implements Asn1Encodable {

  /**
   * Constructor used when parsing the ArchiveTimeStamp form the encoded AsnSequence.
   * @param sequence the encoded archive time stamp
   * @throws IOException
   * @throws ParseException
   */
  public ArchiveTimeStamp(AsnSequence sequence) throws IOException, ParseException {
    parseSequence(sequence);
  }

  /**
   * Constructor used when building an evidence record from scratch.
   * @param rootLevel root level of the reduced hash tree
   * @param timeStampToken time stamp over the hash tree
   */
  public ArchiveTimeStamp(HashTreeLevel rootLevel, TimestampToken timeStampToken) {
    this.rootLevel = rootLevel;
    this.timeStampToken = timeStampToken;
    // Only the OID is set here; algorithmIdentifier stays null for time stamps built this way.
    hashAlgorithmOid = Asn1ObjectId.of(Asn1ObjectId.DEFAULT_DIGEST_OID);
  }

  private final void parseSequence(AsnSequence sequence) throws ParseException, IOException {
    int i = 0;

    Asn1ObjectId hashAlgorithmOid = null;
    boolean explicitdigestAlgorithm = true;
    AlgorithmIdentifier digestAlgorithmIdentifier = null;
    // The first element is a digest algorithm if it is tagged [0], or if it is an untagged
    // sequence with more elements after it. A lone untagged sequence is the token itself.
    Asn1Object asn = sequence.get(0);
    if (asn instanceof Asn1TaggedObject) {
      Asn1TaggedObject taggedObject = (Asn1TaggedObject) asn;
      if (taggedObject.getTagNo() == 0) {
        // 16 is the ASN.1 universal tag number for SEQUENCE.
        digestAlgorithmIdentifier = new AlgorithmIdentifier((AsnSequence) taggedObject.getObject(16));
      }
    } else if (asn instanceof AsnSequence && sequence.size() > 1) {
      // The untagged form later rules out the RFC 4998 attempt for the reduced hash tree.
      explicitdigestAlgorithm = false;
      digestAlgorithmIdentifier = new AlgorithmIdentifier((AsnSequence) asn);
    }
    if (null != digestAlgorithmIdentifier) {
      this.hashAlgorithmOid = digestAlgorithmIdentifier.getAlgorithm();
      this.algorithmIdentifier = digestAlgorithmIdentifier;
      hashAlgorithmOid = this.hashAlgorithmOid;
      // i counts the leading elements consumed, so later lookups start after the algorithm.
      i++;
    }

    // Parse the timestamp which is the last element of every archive time stamp.
    timeStampToken = new TimestampToken((AsnSequence) sequence.get(sequence.size() - 1));

    // Get the digest algorithm from the timestamp only unless we already know it
    if (null == hashAlgorithmOid) {
      // Only the local variable is set here, so the field stays null and toSequence will write no
      // [0] element.
      AlgorithmIdentifier timestampAlgorithmIdentifier = timeStampToken.getDigestAlgorithm();
      if (null == timestampAlgorithmIdentifier) {
        throw new ParseException("Digest algorithm never given", 0);
      }
      hashAlgorithmOid = timestampAlgorithmIdentifier.getAlgorithm();
    }
    int oldPositionAttributePosition = 0;
    // The attribute element is read only when at least three elements remain from i. For example,
    // with size 4 and i = 1, elements are attributes, tree, token. With size 3 and i = 1, element
    // 1 is the tree. The element at i is skipped even if it is not tagged [1].
    if (i < sequence.size() - 2) {
      asn = sequence.get(i);
      if (asn instanceof Asn1TaggedObject) {
        Asn1TaggedObject taggedObject = (Asn1TaggedObject) asn;
        if (taggedObject.getTagNo() == 1) {
          // 17 is the ASN.1 universal tag number for SET.
          AsnSequence attrs = (AsnSequence) taggedObject.getObject(17);
          for (int k = 0; k < attrs.size(); k++) {
            AsnSequence attribute = (AsnSequence) attrs.get(k);
            if (((Asn1ObjectId) attribute.get(0)).matches(Asn1ObjectId.OVERHASH_POSITION_OID)) {
              // If several position attributes appear, the last one wins.
              oldPositionAttributePosition = ((Asn1Integer) attribute.get(1)).getValue().intValue();
              Log.debug("Overhash tree insert position below root node is " + oldPositionAttributePosition);
            }
          }
        }
      }
      i++;
    }
    // If this element is not tagged, for example a sequence holding only the token, rootLevel
    // stays null.
    asn = sequence.get(i);
    if (asn instanceof Asn1TaggedObject) {
      Asn1TaggedObject taggedObject = (Asn1TaggedObject) asn;

      // Whether the reduced hash tree is first tried in the format of RFC 4998 (true) or parsed generically (false).
      boolean std185Conforming = explicitdigestAlgorithm && taggedObject.getTagNo() == 2;
      AsnSequence sequenceOfReducedTrees = (AsnSequence) taggedObject.getObject(16);
      // The last partial hash tree is the root level, and HashTreeLevel builds the lower levels
      // from the earlier indexes.
      int partialHashTreeIndex = sequenceOfReducedTrees.size() - 1;
      if (0 > partialHashTreeIndex) {
        throw new ParseException("The sequence of partial hash trees is empty.", 0);
      }
      HashTreeNode root = null;
      if (std185Conforming) {
        try {
          // The position read from the attribute decides where the child level is inserted among
          // the root's leaves.
          root = new HashTreeLevel(sequenceOfReducedTrees, partialHashTreeIndex, null, hashAlgorithmOid, oldPositionAttributePosition);
        } catch (Exception e) {
          std185Conforming = false;
          Log.warn("The reduced hash tree does not seem to be in the format of RFC 4998: " + e.getMessage());
        }
      }
      if (!std185Conforming) {
        root = HashTreeNode.parse(sequenceOfReducedTrees, null, hashAlgorithmOid);
      }
      if (!(root instanceof HashTreeLevel)) {
        throw new ParseException("The root hash tree node is not of type HashTreeLevel but " + root.getClass().getName(), 0);
      }
      rootLevel = (HashTreeLevel) root;
    }
  }

  public HashTreeLevel getRootLevel() {
    return rootLevel;
  }

  public TimestampToken getTimeStampToken() {
    return timeStampToken;
  }

  /**
   * Builds the ASN.1 sequence of this archive time stamp.
   * @return the encoded structure
   * @throws ParseException
   */
  private final AsnSequence toSequence() throws ParseException {
    boolean mustAddPositionAttribute = false;
    if (null != rootLevel) {
      // Check whether the timestamp is built over the root hash of the binary sorted hash tree or not
      HashTree rootHash = rootLevel.computeHash();
      // A token that does not cover the sorted root hash means a different order was used, so the
      // child level's position must travel with the encoding.
      mustAddPositionAttribute = !timeStampToken.matchesHash(rootHash.getSortedHash());
    }

    AsnSequence sequence = new AsnSequence(true);
    if (null != hashAlgorithmOid) {
      // The parameters are always written as NULL, whatever the parsed identifier carried.
      AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(hashAlgorithmOid, Asn1Null.INSTANCE);
      sequence.add(new Asn1TaggedObject(digestAlgorithmIdentifier, 0, true));
    }
    if (null != rootLevel) {
      // Build the structure which RFC4998 wants
      OverHashInfo ohi = rootLevel.buildOverHashInfo();
      if (mustAddPositionAttribute) {
        Log.info("The archive time stamp's digest was not computed over the root hash of the binary sorted hash tree."
            + " Will add an attribute to the archive time stamp which allows the verifier to reconstruct the original"
            + " ordering of the hash tree.");
        Integer oldPosition = ohi.getPosition();
        // Without a child level there is no position, and no attribute is written.
        if (null != oldPosition) {
          AsnSequence positionAttr = new AsnSequence(true);
          positionAttr.add(Asn1ObjectId.of(Asn1ObjectId.OVERHASH_POSITION_OID));
          positionAttr.add(new Asn1Integer(BigInteger.valueOf(oldPosition)));

          AsnSequence positionAttributes = new AsnSequence(false);
          positionAttributes.add(positionAttr);
          // This is the [1] element that parseSequence reads as a SET of attributes.
          sequence.add(new Asn1TaggedObject(positionAttributes, 1, true));
        }
      }
      sequence.add(new Asn1TaggedObject(ohi.getSequence(), 2, true));
    }
    // The token goes last, which is where parseSequence looks for it.
    sequence.add(timeStampToken);
    return sequence;
  }

  @Override
  public byte[] getEncoded() throws IOException {
    AsnSequence ats = null;
    try {
      ats = toSequence();
    } catch (ParseException e) {
      Log.error(e);
      // toSequence fails with ParseException, for example on a level with two child levels;
      // callers of the encoding methods see that failure as an IOException.
      throw new IOException("ParseException in ArchiveTimeStamp.getValueDer()" + e.getMessage());
    }
    return ats.getEncoded();
  }

  @Override
  public void encode(OutputStream os) throws IOException {
    AsnSequence ats = null;
    try {
      ats = toSequence();
    } catch (ParseException e) {
      Log.error(e);
      throw new IOException("ParseException in ArchiveTimeStamp.getEncoded()" + e.getMessage());
    }
    ats.encode(os);
  }

  @Override
  public long getLength() {
    try {
      return toSequence().getNotBeforeTime();
    } catch (ParseException e) {
      // Building the sequence can fail, for example on a level with two child levels; this method
      // then returns 0 instead of throwing.
      return 0;
    }
  }

  @Override
  public long getEncodedLength() {
    try {
      return toSequence().getNotAfterTime();
    } catch (ParseException e) {
      return 0;
    }
  }

  /**
   * This is non-null only when the digest algorithm was present in the parsed sequence.
   */
  public AlgorithmIdentifier getAlgorithmIdentifier() {
    return algorithmIdentifier;
  }

  @Override
  public String toIndentString(String filler, boolean all) throws ParseException {
    return toSequence().describe(filler, all);
  }

  private HashTreeLevel rootLevel;
  private TimestampToken timeStampToken;
  private Asn1ObjectId hashAlgorithmOid;
  private AlgorithmIdentifier algorithmIdentifier;
}
