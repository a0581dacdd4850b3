package seltato;

/**
 * A file that a REST response hands out for download, by its file name.
 */
public class DownloadResponse extends HttpResponse {

	public DownloadResponse(byte[] content, String fileName) {
		super(content, fileName);
	}
}
