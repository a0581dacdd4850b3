package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * The result of verifying an evidence record (RFC 4998) for a signature: the verification of its archive time stamp
 * chain, the hash tree leaves found for the signature and its digests, the path to them, and the time from which the
 * record proves the signature's existence.
 */
public class EvidenceRecordResult {

    private final ChainVerificationResult[] chainVerification;
    private final ByteKey signatureKey;
    private final ByteKey altSignatureKey;
    private final ByteKey signatureDigestKey;
    private final ByteKey contentDigestKey;
    private final TreePath treePath;
    private final HashTreeLevel rootHashTree;
    private final String error;
    private final boolean valid;
    private final Date timestampDate;
    private final List<String> notes = new ArrayList<>();

    public EvidenceRecordResult(ChainVerificationResult[] chainVerification, ByteKey signatureKey, ByteKey altSignatureKey,
            ByteKey signatureDigestKey, ByteKey contentDigestKey, TreePath treePath, HashTreeLevel rootHashTree, String error,
            boolean valid, Date timestampDate) {
        this.chainVerification = chainVerification;
        this.signatureKey = signatureKey;
        this.altSignatureKey = altSignatureKey;
        this.signatureDigestKey = signatureDigestKey;
        this.contentDigestKey = contentDigestKey;
        this.treePath = treePath;
        this.rootHashTree = rootHashTree;
        this.error = error;
        this.valid = valid;
        this.timestampDate = timestampDate;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the generation time of the first archive time stamp, null if the record proves none.
     */
    public Date getTimestampDate() {
        return timestampDate;
    }

    /**
     * Returns the message of the verification, empty or "Not verified" without an error.
     */
    public String getError() {
        return error;
    }

    public void addNote(String note) {
        notes.add(note);
    }
}
