package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for any chain of archive time stamps, containing also their verification routines and associated data.
 */
public abstract class ArchiveTimeStampChain extends Asn1Object {

  /**
   * Cache that stores for each archive time stamp position the leaves of its root hash tree level, keyed by their hash.
   */
  private HashMap<Integer, HashMap<ByteKey, HashTreeLeaf>> leafCache = new HashMap<>();
  
  public abstract Integer getInsertPosition();
  
  /**
   * The ArchiveTimeStamp chain for this Evidence Record that's parsed out of an Evidence Record
   */
  protected ArchiveTimeStamp[] archiveTimeStamps;


  /**
   * Imports an archive time stamp from another Evidence Archive System or certified storage facility.
   * @param position position of the archive time stamp in the chain
   * @param cv validator for the time stamp's certificates
   * @param flags verification flags
   * @throws ParseException if the archive time stamp is not valid
   */
  public void importTimeStamp(int position, CertificateChainValidator cv, int flags) throws ParseException {

    // Certificate details are gathered but not passed on. Only the result's errors are logged
    // before throwing.
    List<VerificationMessage> verificationIssues = new ArrayList<>();
    // Checked against the current date and never as a contemporary signature.
    ChainVerificationResult result = verifyTimeStampAt(new Date(), position, cv, flags, verificationIssues, false);
    if (!result.isValid()) {
      String errorToBePrinted = "The archive timestamp " + position + " to be imported is not valid.";
      Log.error(errorToBePrinted);
      for (String error : result.getErrors()) {
        Log.error(error);
      }
      throw new ParseException(errorToBePrinted, 0);
    }
  }

  public ArchiveTimeStamp[] getArchiveTimeStamps() {
    return archiveTimeStamps;
  }

  /**
   * Verifies the archive time stamp at the given position of the chain. The binary sorted hash order is checked
   * first; for the first archive time stamp the original order and the original order over binary sorted
   * sub-over-hashes are tried as well.
   *
   * @param evidenceGenerationDate reference date for the last archive time stamp, the current date if null
   * @param orderingPosition position in chain 0 = first element
   * @param cv validator for the time stamp's certificates
   * @param flags verification flags
   * @param targetForVerificationIssues receives the verification details, may be null
   * @param isContemporarySignature passed on to the time stamp verification
   * @return the verification result
   * @throws ParseException if the archive time stamp cannot be verified
   */
  protected ChainVerificationResult verifyTimeStampAt(Date evidenceGenerationDate, int orderingPosition,
      CertificateChainValidator cv, int flags, List<VerificationMessage> targetForVerificationIssues, boolean isContemporarySignature)
      throws ParseException, UnsupportedAlgorithmException {

    List<String> errorList = new ArrayList<>();
    List<String> stacktraceList = new ArrayList<>();
    boolean correctOrderIsKnown = false;

    // Both throw ArrayIndexOutOfBoundsException for a position outside the chain.
    TimestampToken currentTimeStampToken = this.archiveTimeStamps[orderingPosition].getTimeStampToken();
    HashTreeNode currentRootHashTreeNode = this.archiveTimeStamps[orderingPosition].getRootLevel();
    Date currentTimeStampGenerationTime = currentTimeStampToken.getGenerationDate();

    // For a position above 0, holds the encoded token of the previous archive time stamp.
    byte[] alsoBefore = null;
    byte[] preSortedBytesOfRoot = null;
    byte[] bytesToVerify = null;
    byte[] sortedBytesOfRoot = null;
    byte[] orderedBytesOfRoot = null;

    // The first archive time stamp needs a hash tree, the later ones cover the previous time stamp
    if (orderingPosition == 0) {
      if (null == currentRootHashTreeNode) {
        String s = ButtonTexts.getMessage(90000099);
        errorList.add(s);
        stacktraceList.add(this.archiveTimeStamps[0].toString());
        throw new ParseException(s, 0);
      }
    } else {
      ArchiveTimeStamp previousArcTs = this.archiveTimeStamps[orderingPosition - 1];
      try {
        alsoBefore = previousArcTs.getTimeStampToken().getTokenBytes();
      } catch (Exception e) {
        Log.error(e);
        String s = ButtonTexts.getMessage(90000089) + e.getMessage();
        errorList.add(s);
        stacktraceList.add(e.toString());
        throw new ParseException(s, 0);
      }

    }

    // With a tree, three root hashes are computed: binary sorted, original order, and original
    // order over sorted sub-over-hashes.
    if (null != currentRootHashTreeNode) {
      try {
        HashTree hashTree = currentRootHashTreeNode.computeHash();

        sortedBytesOfRoot = hashTree.getSortedHash();

        orderedBytesOfRoot = hashTree.getOriginalHash();
        preSortedBytesOfRoot = hashTree.getUnsortedHash();
      } catch (Exception e) {
        Log.error(e);
        String s = ButtonTexts.getMessage(90000089) + e.getMessage();
        errorList.add(s);
        stacktraceList.add(e.toString());
        throw new ParseException(s, 0);
      }

      // Check that the digest of the previous timestamp is contained in the Merkle tree
      if (orderingPosition != 0) {
        // The previous token is hashed with the current token's algorithm. The digest must appear
        // as a leaf of the current tree, otherwise the chain is broken.
        AlgorithmIdentifier aid =
            this.archiveTimeStamps[orderingPosition].getTimeStampToken().getHashAlgorithm();

        HashAlgorithm hf = CertificateVerifierFactory.create(aid.getAlgorithm());
        hf.update(alsoBefore);

        byte[] hashOfPreviousArcTSElement = hf.digest();

        // Leaf maps are cached per position, so repeated checks do not walk the tree again.
        Map<ByteKey, HashTreeLeaf> leafMap = getLeafMap(orderingPosition);

        HashTreeLeaf existingNode = leafMap.get(new ByteKey(hashOfPreviousArcTSElement));
        if (null == existingNode) {
          String s = ButtonTexts.getMessage(90001100);
          errorList.add(s);
          stacktraceList.add(this.archiveTimeStamps[orderingPosition].toString());
          throw new ParseException(s, 0);
        }
      }
    } else {
      // Without a tree the token must cover the previous token's bytes directly. Position 0 never
      // gets here because it threw above.
      bytesToVerify = alsoBefore;
    }

    if (null != targetForVerificationIssues) {
      targetForVerificationIssues.add(new VerificationMessage(1013, currentTimeStampGenerationTime));
    }

    // Determine a reference date such as generation time of next timestamp
    Date referenceDate;
    // The last time stamp is checked for the evidence date, or the current date if that is null.
    // Every other one is checked for the next time stamp's generation date.
    if (orderingPosition >= this.archiveTimeStamps.length - 1) {
      referenceDate = (null == evidenceGenerationDate)
          ? new Date()
          : evidenceGenerationDate;
    } else {
      ArchiveTimeStamp nextArcTs = this.archiveTimeStamps[orderingPosition + 1];
      TimestampToken nextTimeStampToken = nextArcTs.getTimeStampToken();
      referenceDate = nextTimeStampToken.getGenerationDate();
    }

    Log.trace("Validating the timestamp's algorithms for the date " + referenceDate);
    boolean validTimeStampInOriginalOrder = false;
    boolean validTimeStampInOverHashesOrder = false;
    boolean validTimeStampInSortedOrder;
    try {

      boolean hascodesWellAligned = true;
      List<String> lokaleErrors = new ArrayList<>();
      List<String> lokaleStacktraces = new ArrayList<>();
      List<VerificationMessage> lsmCertificateRawList = new ArrayList<>();
      List<Integer> lsmCertificateResultList = new ArrayList<>();

      byte[] messageImprint = bytesToVerify;

      Log.debug("Checking whether the timestamp matches the binary sorted hashes.");
      // The binary sorted order is always tried first. The other orders are tried only for
      // position 0 and only if this one fails.
      validTimeStampInSortedOrder  = currentTimeStampToken.verify(
              messageImprint,
              sortedBytesOfRoot,
              referenceDate,
              cv,
              lokaleErrors,
              lokaleStacktraces,
              lsmCertificateResultList,
              lsmCertificateRawList,
              flags,
              isContemporarySignature,
              hascodesWellAligned);

      // For the first archive time stamp also try the original order and the order over binary sorted sub-over-hashes
      if (!validTimeStampInSortedOrder && orderingPosition == 0) {

        // Each attempt gets its own lists, so errors from failed attempts are not reported
        // together with a successful one.
        List<String> originalOrderErrors = new ArrayList<>();
        List<String> originalOrderStacktraces = new ArrayList<>();
        List<VerificationMessage> originalOrderCertificates = new ArrayList<>();
        List<Integer> originalOrderResults = new ArrayList<>();
        Log.debug("Checking whether the timestamp matches the hashes in their original order.");
        validTimeStampInOriginalOrder  = currentTimeStampToken.verify(
                        messageImprint,
                        orderedBytesOfRoot,
                        referenceDate,
                        cv,
                        originalOrderErrors,
                        originalOrderStacktraces,
                        originalOrderResults,
                        originalOrderCertificates,
                        flags,
                        isContemporarySignature,
                        hascodesWellAligned);

        if (validTimeStampInOriginalOrder) {
          errorList.addAll(originalOrderErrors);
          stacktraceList.addAll(originalOrderStacktraces);
          if (null != targetForVerificationIssues)
            targetForVerificationIssues.addAll(originalOrderCertificates);
        } else {
          List<String> overHashErrors = new ArrayList<>();
          List<String> overHashStacktraces = new ArrayList<>();
          List<VerificationMessage> overHashCertificates = new ArrayList<>();
          List<Integer> overHashResults = new ArrayList<>();
          Log.debug("Checking whether the timestamp matches the binary sorted overhashes over document hashes in their original order.");
          validTimeStampInOverHashesOrder = currentTimeStampToken.verify(
                  messageImprint,
                  preSortedBytesOfRoot,
                  referenceDate,
                  cv,
                  overHashErrors,
                  overHashStacktraces,
                  overHashResults,
                  overHashCertificates,
                  flags,
                  isContemporarySignature,
                  hascodesWellAligned);
          if (validTimeStampInOverHashesOrder) {
            errorList.addAll(overHashErrors);
            stacktraceList.addAll(overHashStacktraces);
            if (null != targetForVerificationIssues)
              targetForVerificationIssues.addAll(overHashCertificates);
          }
        }
      }
      // The sorted attempt's errors and certificates are reported when it succeeded, and also when
      // all three attempts failed.
      if (!validTimeStampInOriginalOrder && !validTimeStampInOverHashesOrder) {
        errorList.addAll(lokaleErrors);
        stacktraceList.addAll(lokaleStacktraces);
        if (null != targetForVerificationIssues)
          targetForVerificationIssues.addAll(lsmCertificateRawList);
      }
    } catch (Exception e) {
      Log.error(e);
      String fehlerListe = "Fehler bei der Verifikation des Zeitstempels: " + e.getMessage();
      errorList.add(fehlerListe);
      stacktraceList.add(e.toString());
      throw new ParseException(fehlerListe, 0);
    }

    // Remember in the hash tree level which hash order matched
    HashTreeLevel hashTreeLevelOfTimeStamp = this.archiveTimeStamps[orderingPosition].getRootLevel();
    if (null != hashTreeLevelOfTimeStamp) {
      // 1 = binary sorted, 2 = original, 3 = over sorted sub-over-hashes; getRelevantHash reads it
      // the same way. 3 is also stored when no order matched.
      hashTreeLevelOfTimeStamp.setHashOrder(
          validTimeStampInSortedOrder
            ? 1
            : (validTimeStampInOriginalOrder ?
                2 :
                3));

    }
    Log.debug("Archive time stamp " + orderingPosition
        + " valid in original order = " + validTimeStampInOriginalOrder
        + ", in binary sorted order = " + validTimeStampInSortedOrder
        + ", in original order over binary sorted sub-over-hashes = " + validTimeStampInOverHashesOrder + ".");
    boolean valid = validTimeStampInOriginalOrder || validTimeStampInSortedOrder || validTimeStampInOverHashesOrder;
    return new ChainVerificationResult(currentTimeStampToken, currentTimeStampGenerationTime, valid, errorList, stacktraceList, correctOrderIsKnown);
  }

  /**
   * Computes the leaf map for the specified archive time stamp from the nodes of its root hash tree level.
   * @param orderingPosition position in chain 0 = first element
   */
  protected Map<ByteKey, HashTreeLeaf> getLeafMap(int orderingPosition) {
    // The map is built once per position and never refreshed. It is put in the cache before it is
    // filled.
    HashMap<ByteKey, HashTreeLeaf> leafMap = leafCache.get(orderingPosition);

    if (null == leafMap) {
      HashTreeNode currentHashTreeRoot = this.archiveTimeStamps[orderingPosition].getRootLevel();
      leafMap = new HashMap<>();
      leafCache.put(orderingPosition, leafMap);
      for (Enumeration<HashTreeNode> en = currentHashTreeRoot.enumerateNodes(); en.hasMoreElements();) {
        HashTreeNode currentNode = en.nextElement();
        if (currentNode instanceof HashTreeLeaf) {
          HashTreeLeaf leaf = (HashTreeLeaf)currentNode;
          // Leaves with equal hashes collapse to one entry; the last one enumerated wins.
          leafMap.put(new ByteKey(leaf.getHash()), leaf);
        }
      }
    }
    return leafMap;
  }

}
