package seltato;

/** The outcome of stopping a schedule: status code 0 and "OK", or the error. */
public class StopScheduleResponse
{
	private int statusCode;
	private String statusMsg;

	public int getStatusCode() { return statusCode; }
	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
	public String getStatusMsg() { return statusMsg; }
	public void setStatusMsg(String statusMsg) { this.statusMsg = statusMsg; }
}
