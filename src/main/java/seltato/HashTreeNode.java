package seltato;

import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A node of a hash tree of an archive time stamp (RFC 4998): a leaf holding a hash or a level holding nodes.
 */
public abstract class HashTreeNode implements TreeNode {

    /** The children of a leaf. */
    protected static final Enumeration<HashTreeNode> noChildren = Collections.emptyEnumeration();

    private final HashTreeNode parent;
    private final Asn1ObjectId hashAlgorithmOid;
    /** Which of the hashes of the node the time stamp covers: 1 sorted, 2 original, 3 unsorted; 0 unknown. */
    private int hashOrder;

    protected HashTreeNode(HashTreeNode parent, Asn1ObjectId hashAlgorithmOid) {
        this.parent = parent;
        this.hashAlgorithmOid = hashAlgorithmOid;
    }

    /**
     * Reads a node: an OCTET STRING is a leaf, a SEQUENCE a level of nodes.
     */
    public static HashTreeNode parse(Asn1Object asn, HashTreeLevel parent, Asn1ObjectId hashAlgorithmOid)
            throws ParseException {
        try {
            if (asn instanceof Asn1OctetString) {
                return new HashTreeLeaf(((Asn1OctetString) asn).getValue(), parent, hashAlgorithmOid);
            }
            if (asn instanceof AsnSequence) {
                return new HashTreeLevel((AsnSequence) asn, parent, hashAlgorithmOid);
            }
        } catch (java.io.IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
        throw new ParseException("A hash tree node is an OCTET STRING or a SEQUENCE, not " + asn.getClass().getSimpleName(), 0);
    }

    /**
     * Computes the hashes of this node.
     */
    public abstract HashTree computeHash() throws ParseException;

    public HashTree getHashTree() throws ParseException {
        return computeHash();
    }

    /**
     * Returns a new hash function of the algorithm of the tree.
     */
    protected HashAlgorithm createHashFunction() throws ParseException {
        try {
            return CertificateVerifierFactory.create(hashAlgorithmOid);
        } catch (UnsupportedAlgorithmException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public HashAlgorithm getHashAlgorithm() throws ParseException {
        return createHashFunction();
    }

    public int getHashOrder() {
        return hashOrder;
    }

    public void setHashOrder(int hashOrder) {
        this.hashOrder = hashOrder;
    }

    /**
     * Returns the depth of the subtree below this node, 1 for a leaf.
     */
    public int getDepth() {
        return 1;
    }

    /**
     * Returns a text for this node in a tree display: the hash of a leaf, the number of nodes of a level.
     */
    public String getLabel() {
        if (this instanceof HashTreeLeaf) {
            return HexEncoder.encode(((HashTreeLeaf) this).getHash());
        }
        return getChildCount() + " nodes";
    }

    /**
     * Returns this node and all nodes below it, each level before its children.
     */
    public Enumeration<HashTreeNode> enumerateNodes() {
        List<HashTreeNode> nodes = new LinkedList<>();
        LinkedList<HashTreeNode> pending = new LinkedList<>();
        pending.add(this);
        while (!pending.isEmpty()) {
            HashTreeNode node = pending.removeFirst();
            nodes.add(node);
            List<HashTreeNode> children = Collections.list(node.children());
            pending.addAll(0, children);
        }
        return Collections.enumeration(nodes);
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public abstract Enumeration<HashTreeNode> children();
}
