package seltato;

import java.util.List;

/**
 * An upload request of a portfolio step, by its name, with the files uploaded for it.
 */
public class UploadGroup {

    private final String name;
    private final List<UploadDocument> documents;

    public UploadGroup(String name, List<UploadDocument> documents) {
        this.name = name;
        this.documents = documents;
    }

    public String getName() {
        return name;
    }

    public List<UploadDocument> getDocuments() {
        return documents;
    }
}
