package seltato;

/**
 * A file a workflow participant uploaded for an upload request.
 */
public class UploadDocument {

    private final String name;
    private final byte[] content;

    public UploadDocument(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    /** The file name, null when the upload carried none. */
    public String getName() {
        return name;
    }

    /** The file as a download named after it. */
    public HttpResponse getResponse() {
        return new HttpResponse(content, name);
    }
}
