package seltato;

import java.util.List;

/**
 * The documents that one seal or sign request produced, in the order they were given.
 */
public class SealedDocuments {

    private final List<SignedDocument> documents;

    public SealedDocuments(List<SignedDocument> documents) {
        this.documents = documents;
    }

    public List<SignedDocument> getDocuments() {
        return documents;
    }
}
