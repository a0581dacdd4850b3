/*
 * Drives one mobile-app exchange on a socket. Each loop turn peeks for input, decodes one
 * gzip-wrapped ASN.1 message, lets the subclass build it with createMessage and handle it, then
 * writes the answer the handler queued. Answers are held in pendingResponse, so at most one is
 * queued at a time and sendResponse writes an older one before replacing it. The database
 * connection is owned by the session: openConnection replaces it, and finishRequest releases it at
 * the end of run.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A session of the mobile app protocol: reads gzipped messages SEQUENCE { SEQUENCE { ENUMERATED id,
 * INTEGER version }, body } from the input until it ends or handleMessage reports the exchange done,
 * and writes each answer gzipped to the output.
 */
public abstract class SocketSession extends DaoSettings
{
    private final PushbackInputStream input;
    private final OutputStream output;
    /**
     * At most one connection is held, and it is released in the finally block of run.
     */
    private Connection connection;
    protected ProtocolElement pendingResponse;

    protected SocketSession(Socket socket, String name, InputStream input, OutputStream output)
    {
        super(socket, null);
        if (name != null)
            setName(name);
        this.input = new PushbackInputStream(input);
        this.output = output;
    }

    public abstract ProtocolElement createMessage(int id, int version, AsnSequence seq) throws ParseException;

    /**
     * @return true when the exchange is over, false when a further message of the client is awaited
     */
    public abstract boolean handleMessage(ProtocolElement msg) throws ServiceException;

    public abstract void reset();

    public static RequestContext getContext()
    {
        return RequestContext.getInstance();
    }

    @Override
    public void run()
    {
        try {
            boolean done = false;
            while (!done && hasInput()) {
                ProtocolElement msg;
                try {
                    // A message whose shape differs from the expected sequence fails with a cast
                    // or index error, which the catch below handles like a parse error.
                    AsnSequence message = (AsnSequence) Asn1Parser.parse(new GZIPInputStream(input).readAllBytes());
                    AsnSequence header = (AsnSequence) message.get(0);
                    msg = createMessage(((ASNEnumerated) header.get(0)).getValue().intValue(),
                            ((Asn1Integer) header.get(1)).getValue().intValue(), (AsnSequence) message.get(1));
                } catch (ParseException | ClassCastException | IndexOutOfBoundsException ex) {
                    Log.error("Cannot read the mobile app message: " + ex.getMessage());
                    // This queues result code 1 and leaves the loop; the answer is written by the
                    // writePendingResponse call after the loop.
                    sendResultCode(1);
                    break;
                }
                try {
                    done = handleMessage(msg);
                } catch (ServiceException ex) {
                    Log.error(ex);
                    reset();
                    // Result code -1 is queued only if the handler had not already queued an
                    // answer before failing; reset runs first in either case.
                    if (pendingResponse == null)
                        sendResultCode(-1);
                    done = true;
                }
                writePendingResponse();
            }
            writePendingResponse();
        } catch (IOException | UncheckedIOException ex) {
            Log.error("Mobile app session aborted: " + ex.getMessage());
        } finally {
            finishRequest();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    Log.error(ex);
                }
            }
        }
    }

    private boolean hasInput() throws IOException
    {
        // Reading one byte and pushing it back detects end of input without losing the first byte
        // of the next message.
        int next = input.read();
        if (next < 0)
            return false;
        input.unread(next);
        return true;
    }

    private void writePendingResponse() throws IOException
    {
        if (pendingResponse == null)
            return;
        ProtocolElement response = pendingResponse;
        // The field is cleared before encoding, so an answer that fails to encode is not tried
        // again.
        pendingResponse = null;
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(output);
            gzip.write(response.toAsn().getEncoded());
            // finish completes the gzip member without closing the underlying output, so later
            // answers can still be written.
            gzip.finish();
            output.flush();
        } catch (ParseException ex) {
            throw new IOException("Cannot encode the answer of type " + response.getTag() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Holds the answer until the message is handled; an answer still held is written first.
     */
    public void sendResponse(ProtocolElement response)
    {
        if (pendingResponse != null) {
            try {
                writePendingResponse();
            } catch (IOException ex) {
                throw new UncheckedIOException("Cannot send the answer to the mobile app: " + ex.getMessage(), ex);
            }
        }
        pendingResponse = response;
    }

    public void sendResultCode(int resultCode)
    {
        sendResultCode(resultCode, null, 0);
    }

    public void sendResultCode(int resultCode, String serverMessage)
    {
        sendResultCode(resultCode, serverMessage, 0);
    }

    public void sendResultCode(int resultCode, String serverMessage, int serverMessageType)
    {
        BaseResponse response = new BaseResponse(resultCode);
        response.setServerMessage(serverMessage);
        response.setServerMessageType(serverMessageType);
        sendResponse(response);
    }

    protected Connection openConnection() throws SQLException
    {
        // The previous connection is released first, so each call leaves only the newly opened one
        // held.
        finishRequest();
        connection = getContext().getDatabase().getConnection();
        return connection;
    }

    protected void finishRequest()
    {
        if (connection != null)
            getContext().getDatabase().release(connection);
        connection = null;
    }
}
