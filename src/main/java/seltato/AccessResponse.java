package seltato;

/** The outcome of changing the access of organisations to trusted CAs: status code 0 and "OK", or the error. */
public class AccessResponse
{
	private int statusCode;
	private String statusMsg;

	public int getStatusCode() { return statusCode; }
	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
	public String getStatusMsg() { return statusMsg; }
	public void setStatusMsg(String statusMsg) { this.statusMsg = statusMsg; }
}
