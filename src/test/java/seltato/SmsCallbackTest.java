/*
 * Posts two delivery reports to the running server's SMS callback while the server log is
 * redirected to a temporary file, then checks the file. A complete report must be answered with
 * 200 and logged as one sentence naming sender, both times, status and client message ID. A report
 * with only the sender is logged as lacking deliveryReportMessageStatus.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SMS provider's delivery report, posted to the running server's SMS callback. */
class SmsCallbackTest {

	@Test
	void logsTheDeliveryReportOfAnSms(@TempDir Path dir) throws Exception {
		TestServer server = TestServer.get();
		Path log = dir.resolve("server.log");
		TestServer.Response answer;
		try {
			// The finally block undoes this redirection even when a call throws.
			Log.setLogFile(log.toString());
			answer = server.call("POST", "/SmsCallback", "application/json", "{\"senderAddress\":\"4915112345678\","
					+ "\"deliveryReportMessageStatus\":\"delivered\",\"sentOn\":\"2026-12-17T10:00:00Z\","
					+ "\"deliveredOn\":\"2026-12-17T10:00:05Z\",\"clientMessageId\":\"otp-7\"}", false);
			// Only its log line is checked, at the last assertion; its status is not.
			server.call("POST", "/SmsCallback", "application/json", "{\"senderAddress\":\"4915112345678\"}", false);
		} finally {
			Log.setLogFile(null);
		}
		assertEquals(200, answer.status());
		String text = Files.readString(log);
		assertTrue(text.contains("The SMS to '4915112345678' sent on '2026-12-17T10:00:00Z' has been delivered on "
				+ "'2026-12-17T10:00:05Z' with status 'delivered' and client message ID 'otp-7'."), text);
		assertTrue(text.contains("does not contain deliveryReportMessageStatus"), text);
	}
}
