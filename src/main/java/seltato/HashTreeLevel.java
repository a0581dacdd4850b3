package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

public class HashTreeLevel extends HashTreeNode implements Asn1Encodable {

  /**
   * Keeps the given list itself, so later changes to it by the caller affect this level.
   */
  public HashTreeLevel(List<HashTreeNode> list, HashTreeNode parent, Asn1ObjectId hashAlgorithmOid) {
    super(parent, hashAlgorithmOid);
    this.children = list;
  }

  /**
   * Constructs a hash tree node of a hash tree and ALL its children from a sequence of hash chain elements.
   *
   * @param iterable An ASN.1 encoded sequence of hash chain elements (either an octet string or another nested hash
   * chain sequence).
   * @param parent Parent node of this node.
   * @throws IOException If the sequence is invalid somehow.
   * @throws ParseException
   */
  public HashTreeLevel(Iterable<Asn1Object> iterable, HashTreeNode parent, Asn1ObjectId hashAlgorithmOid) throws IOException, ParseException {
    super(parent, hashAlgorithmOid);
    children = Collections.synchronizedList(new LinkedList<HashTreeNode>());
    for (Asn1Object asn : iterable) {
      HashTreeNode node = HashTreeNode.parse(asn, this, hashAlgorithmOid);
      children.add(node);
    }
  }

  /**
   * Constructs the level for the given index of a sequence of partial hash trees (see RFC 4998), together with
   * the levels for all lower indexes as child levels.
   * @param partialHashTreeSequence the sequence of partial hash trees
   * @param partialHashTreeIndex index of the partial hash tree for this level
   * @param parent parent node of this node
   * @param hashAlgorithmOid hash algorithm of the tree
   * @param insertPosition position at which the child level is inserted among this level's leaves
   * @throws IOException
   * @throws ParseException
   */
  public HashTreeLevel(AsnSequence partialHashTreeSequence, int partialHashTreeIndex,
      HashTreeNode parent, Asn1ObjectId hashAlgorithmOid, int insertPosition) throws IOException, ParseException {
    super(parent, hashAlgorithmOid);
    children = Collections.synchronizedList(new LinkedList<HashTreeNode>());
    if (partialHashTreeIndex < 0) {
      throw new ParseException("partialHashTreeIndex must not be <0.", 0);
    }
    if (partialHashTreeSequence.size() - partialHashTreeIndex < 0) {
      throw new ParseException(
              "There are not enough partial hash trees in the reduced hash tree of the evidence record's archive timestamp.", 0);
    }

    // Add leaves
    for (Asn1Object asn : (AsnSequence) partialHashTreeSequence.get(partialHashTreeIndex)) {
      // Every element of a partial hash tree must be an octet string. A ClassCastException here
      // sends ArchiveTimeStamp to the generic parse.
      HashTreeLeaf leaf = new HashTreeLeaf(((Asn1OctetString) asn).getOctets(), this, hashAlgorithmOid);
      children.add(leaf);
    }

    // Descend to child level
    if (partialHashTreeIndex > 0) {
      // Only the top level uses the attribute's position. Deeper child levels are always placed
      // first, at position 0.
      HashTreeLevel childLevel = new HashTreeLevel(partialHashTreeSequence, partialHashTreeIndex - 1, this, hashAlgorithmOid, 0);
      // The condition guards only the log line. The insert below always happens.
      if (0 != insertPosition)
      Log.debug("Child hash tree level inserted at position " + insertPosition
              + " because of the respective attribute's information.");
      // insertPosition must lie between 0 and the number of leaves, or List.add throws. For
      // example, with 3 leaves, 3 puts the child level last.
      children.add(insertPosition, childLevel);
    }
  }

  /**
   * This routine transforms the tree nodes to the partial hash tree structure required by RFC4998.
   * The hashes of this level's leaves are added after those of the child level.
   * @return the partial hash trees of this level and its child level
   */
  protected OverHashInfo buildOverHashInfo() throws ParseException {
    // Output order: the child level's partial trees come first and this level's hashes are
    // appended last. The root therefore ends up last, where the parser expects it.
    AsnSequence document_hashes = new AsnSequence(true);
    boolean has_a_right_node = false;
    OverHashInfo overHashInfo = null;
    int position_in_child_list_counter = 0;

    for (HashTreeNode child : this.children) {
      if (child instanceof HashTreeLevel) {
        // RFC 4998 allows only one child level per level.
        if (null != overHashInfo)
          throw new ParseException("Cannot encode this reduced hash tree according to RFC 4998 as it contains the child nodes of two nodes on the same level.", 0);
        overHashInfo = ((HashTreeLevel)child).buildOverHashInfo();
        // The position counts leaves and levels alike. For example, children [leaf, leaf, level]
        // give position 2.
        overHashInfo.setPosition(position_in_child_list_counter);
      } else {
        has_a_right_node = true;
        document_hashes.add(((HashTreeLeaf)(child)).toAsn1Object());
      }
      position_in_child_list_counter += 1;
    }

    // A level holding only a child level still emits an empty hash sequence.
    if (!has_a_right_node) {
      Log.warn("Must encode an empty overhash level although RFC 4998 does not allow it.");
    }

    if (null == overHashInfo)
      overHashInfo = new OverHashInfo();

    overHashInfo.getSequence().add(document_hashes);
    return overHashInfo;
  }

  @Override
  public HashTree computeHash() throws ParseException {
    // Four digests: original order, binary sorted with duplicates, binary sorted without
    // duplicates, and over the children's alternate hashes in original order.
    HashAlgorithm digester = createHashFunction();
    HashAlgorithm obsolete_unsorted_digester = createHashFunction();

    LinkedList<ByteKey> unsorted_timestamped_hash_list_predecessor_al = new LinkedList<>();
    for (HashTreeNode child : children) {
      HashTree childHash = child.computeHash();
      // Child order matters for this digest and for the alternate one, but not for the sorted
      // ones.
      digester.update(childHash.getOriginalHash());
      obsolete_unsorted_digester.update(childHash.getAlternateHash());
      unsorted_timestamped_hash_list_predecessor_al.add(new ByteKey(childHash.getSortedHash()));
    }

    TreeSet<ByteKey> unsorted_timestamped_hash_list_binary_sorted_al = new TreeSet<>();

    HashAlgorithm binary_sorted_digester = createHashFunction();
    HashAlgorithm binary_sorted_digester_later = createHashFunction();

    // Sorted in ByteKey order. Equal hashes are digested once per occurrence here.
    Collections.sort(unsorted_timestamped_hash_list_predecessor_al);
    for (ByteKey digest : unsorted_timestamped_hash_list_predecessor_al) {
      binary_sorted_digester.update(digest.getBytes());
      unsorted_timestamped_hash_list_binary_sorted_al.add(digest);
    }
    // The set drops duplicate hashes
    for (ByteKey digest : unsorted_timestamped_hash_list_binary_sorted_al) {
      binary_sorted_digester_later.update(digest.getBytes());
    }
    // Cached for getRelevantHash, which throws a NullPointerException if computeHash was never
    // called.
    hashTree = new HashTree(
            digester.digest(),
            binary_sorted_digester.digest(),
            binary_sorted_digester_later.digest(),
            obsolete_unsorted_digester.digest());

    return hashTree;
  }

  public byte[] getRelevantHash() {
    Objects.requireNonNull(hashTree, "Over hash is null when looking for the relevant over hash.");
    switch (getHashOrder()) {
    case 1:
      return hashTree.getSortedHash();
    case 2:
      return hashTree.getOriginalHash();
    case 3:
      return hashTree.getUnsortedHash();
    default:
      throw new IllegalArgumentException("Correct hash order is unknown when looking for the relevant hash.");
    }
  }
  
  // TreeNode stuff

  @Override
  public int getChildCount() {
    return children.size();
  }

  @Override
  public boolean getAllowsChildren() {
    return true;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  public Enumeration<HashTreeNode> children() {
    return Collections.enumeration(children);
  }

  @Override
  public TreeNode getChildAt(int index) {
    return children.get(index);
  }

  @Override
  public int getIndex(TreeNode node) {
    return children.indexOf(node);
  }

  /**
   * Tells the depth of the tree seen from this node.
   * @return the depth of the tree
   */
  @Override
  public int getDepth() {
    // Depth-first walk with an explicit iterator stack instead of recursion.
    LinkedList<Iterator<HashTreeNode>> stack = new LinkedList<>();
    // The count starts at 2 for this level and its leaves. Each nested level adds 1, so a root
    // with one child level returns 3, and an empty level returns 2.
    int depth = 2;
    int maxdepth = depth;
    Iterator<HashTreeNode> currentIterator = children.iterator();
    while (null != currentIterator) {
      if (currentIterator.hasNext()) {
        HashTreeNode currentNode = currentIterator.next();
        if (currentNode instanceof HashTreeLevel) {
          stack.addFirst(currentIterator);
          currentIterator = ((HashTreeLevel)currentNode).children.iterator();
          depth++;
          maxdepth = Math.max(depth, maxdepth);
        }
      } else {
        // Step one node up again
        currentIterator = stack.pollFirst();
        // The loop ends once the stack is empty and pollFirst returns null.
        depth--;
      }
    }
    return maxdepth;
  }

  private List<HashTreeNode> children;
  private HashTree hashTree;
}
