package welroren.secpki.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import seltato.AuthSessionRequest;
import seltato.AuthResponse;
import seltato.CancelRequest;
import seltato.FlagResponse;
import seltato.ObjectDeserializer;
import seltato.ReplicateSecSignIdResponse;
import seltato.SessionCommandResponse;
import seltato.SessionState;
import seltato.SessionStateRequest;
import seltato.ValidateRequest;
import welroren.mobile.bo.ReqGetSecSignIDSessionCommand;
import welroren.mobile.bo.ReqReplicateSecSignIDRequests;

/**
 * Client of the SecPKI API of another server of this product: each request goes serialized in an
 * HTTP POST (application/java-serialized-object) to its /SecPKIApi path, and the serialized response
 * comes back in the answer.
 */
public class SecPKIApiIntern
{
	private final URL apiUrl;
	private final int readTimeoutMillis;

	/**
	 * @param apiUrl the SecPKI API URL of the other server
	 * @param readTimeoutMillis how long an answer may take; 0 waits without limit (long polling)
	 */
	public SecPKIApiIntern(URL apiUrl, int readTimeoutMillis)
	{
		this.apiUrl = apiUrl;
		this.readTimeoutMillis = readTimeoutMillis;
	}

	/**
	 * Sends the request and returns the server's response.
	 *
	 * @param failOnError whether a response with an error code is thrown as SecPKIApiException
	 */
	public SecPKIResponse sendRequest(SecPKIRequest request, boolean failOnError) throws SecPKIApiException
	{
		final SecPKIResponse response;
		try
		{
			final HttpURLConnection http = (HttpURLConnection) apiUrl.openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setConnectTimeout(30000);
			http.setReadTimeout(readTimeoutMillis);
			http.setRequestProperty("Content-Type", "application/java-serialized-object");
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(body))
			{
				out.writeObject(request);
			}
			try (OutputStream out = http.getOutputStream())
			{
				body.writeTo(out);
			}
			final int status = http.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new SecPKIApiException(status, "The SecPKI API at " + apiUrl + " answered "
						+ request.getRequestName() + " with HTTP status " + status + ".");
			try (InputStream in = http.getInputStream())
			{
				final Object answer = ObjectDeserializer.deserialize(in.readAllBytes());
				if (!(answer instanceof SecPKIResponse))
					throw new SecPKIApiException(-1, "The SecPKI API at " + apiUrl + " answered "
							+ request.getRequestName() + " with no SecPKI response.");
				response = (SecPKIResponse) answer;
			}
		}
		catch (IOException | ParseException e)
		{
			throw new SecPKIApiException(-1, "Could not send " + request.getRequestName() + " to the SecPKI API at "
					+ apiUrl + ": " + e.getMessage(), e);
		}
		if (failOnError && response.isError())
			throw new SecPKIApiException(response.getErrorCode(), response.getErrorMessage());
		return response;
	}

	/** Asks the SecSign ID Server for its next session command; waits as long as the server holds the poll. */
	public SessionCommandResponse getSecSignIDSessionCommand(ReqGetSecSignIDSessionCommand request, boolean failOnError)
			throws SecPKIApiException
	{
		return (SessionCommandResponse) getResponseStatic(sendRequest(request, failOnError), new SessionCommandResponse());
	}

	/** Sends a batch of queued SecSign ID requests to a fallback server; the answer names the request it needs next. */
	public ReplicateSecSignIdResponse replicateSecSignIDRequests(ReqReplicateSecSignIDRequests request, boolean failOnError)
			throws SecPKIApiException
	{
		return (ReplicateSecSignIdResponse) getResponseStatic(sendRequest(request, failOnError), new ReplicateSecSignIdResponse());
	}

	/** Asks the SecSign ID Server for an authentication session that the SecSign ID's app is to confirm. */
	public AuthResponse requestAuthSession(AuthSessionRequest request) throws SecPKIApiException
	{
		return (AuthResponse) getResponseStatic(sendRequest(request, true), new AuthResponse());
	}

	/** The state of the authentication session at the SecSign ID Server. */
	public SessionState getAuthSessionState(SessionStateRequest request) throws SecPKIApiException
	{
		return (SessionState) getResponseStatic(sendRequest(request, true), new SessionState(0, null));
	}

	/** Cancels the authentication session at the SecSign ID Server. */
	public SecPKIResponse cancelAuthSession(CancelRequest request) throws SecPKIApiException
	{
		return sendRequest(request, true);
	}

	/** Whether the SecSign ID exists at the SecSign ID Server. */
	public FlagResponse validateSecSignID(ValidateRequest request) throws SecPKIApiException
	{
		return (FlagResponse) getResponseStatic(sendRequest(request, true), new FlagResponse());
	}

	/**
	 * Checks that the response is of the type of the expected one; an error response of another
	 * type is thrown with its code and message.
	 */
	public static SecPKIResponse getResponseStatic(SecPKIResponse response, SecPKIResponse expected) throws SecPKIApiException
	{
		if (expected.getClass().isInstance(response))
			return response;
		if (response != null && response.isError())
			throw new SecPKIApiException(response.getErrorCode(), response.getErrorMessage());
		throw new SecPKIApiException(-1, "Expected a " + expected.getClass().getSimpleName() + " from the SecPKI API but got "
				+ (response == null ? "none" : response.getClass().getSimpleName()) + ".");
	}
}
