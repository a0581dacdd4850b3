/*
 * Contract for producing a response from one request message and its request parameters.
 */
package seltato;

import java.io.IOException;

public interface MessageHandler {
	public ResponseMessage handle(RequestMessage requestMessage, RequestParams httpRequest) throws IOException;

}
