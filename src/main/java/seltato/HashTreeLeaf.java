/*
 * Stores a single hash as a leaf of a hash tree. It has no children and encodes as an ASN.1 octet
 * string, matching how HashTreeLevel reads leaves from partial hash trees. Its computeHash hands
 * the stored hash to a parent level for every hash order.
 */
package seltato;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class HashTreeLeaf extends HashTreeNode {

  public HashTreeLeaf(byte[] hash, HashTreeNode parent, Asn1ObjectId hashAlgorithmOid) {
    super(parent, hashAlgorithmOid);
    this.hash = hash;
  }

  public byte[] getHash() {
    return hash;
  }

  protected Asn1Object toAsn1Object() {
    return new Asn1OctetString(hash);
  }

  @Override
  public HashTree computeHash() {
    // All four slots carry the same hash because a leaf has nothing to reorder. This way the
    // parent's original, alternate and sorted digests all include it unchanged.
    return new HashTree(hash, hash, hash, hash);
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public boolean getAllowsChildren() {
    return false;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public Enumeration<HashTreeNode> children() {
    return noChildren;
  }

  @Override
  public TreeNode getChildAt(int index) {
    return null;
  }

  @Override
  public int getIndex(TreeNode node) {
    // Always -1, because a leaf has no children.
    return -1;
  }

  public Integer getInsertPosition() {
    return insertPosition;
  }

  public byte[] getLeftSiblingHash() {
    // This returns null when there is no sibling on that side.
    return null == leftSibling ? null : leftSibling.getHash();
  }

  public byte[] getRightSiblingHash() {
    return null == rightSibling ? null : rightSibling.getHash();
  }

  public byte[][] getChildLeafHashes() {
    // This returns null rather than an empty array when there are no child leaves.
    if (childLeaves.isEmpty()) {
      return null;
    }
    byte[][] leaves = new byte[childLeaves.size()][];
    for (int i =0; i < leaves.length; i++) {
      leaves[i] = childLeaves.get(i).getHash();
    }
    return leaves;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * Marks what the leaf stands for in an evidence record: 1 the signature, 2 its alternative encoding, 3 its digest,
   * 4 the content digest.
   */
  public void setMark(int mark) {
    this.mark = mark;
  }

  private ArrayList<HashTreeLeaf> childLeaves = new ArrayList<>();
  private HashTreeLeaf leftSibling;
  private HashTreeLeaf rightSibling;
  private byte[] hash;
  private Integer insertPosition;
  private boolean valid = true;
  private int mark;
}
