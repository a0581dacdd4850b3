package seltato;

/** The body of a response with its MIME type and, for a file, its name. */
public class Binary {

	private byte[] data;
	private String mimeType;
	private final String name;

	public Binary(byte[] data, String mimeType, String name) {
		this.data = data;
		this.mimeType = mimeType;
		this.name = name;
	}

	public byte[] getData() { return data; }
	public byte[] getContent() { return data; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getName() { return name; }

	/** Drops the data once it is sent. */
	public void dispose() { data = null; }
}
