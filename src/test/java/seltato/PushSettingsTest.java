/*
 * Uploads a Firebase service account JSON for the test org to the push notification settings
 * (android query) as the "firebaseServiceAccount" part. It then reads the settings back as JSON
 * and expects the project ID and client email to appear; a GET with a path segment must be refused
 * with 400.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The push settings page of the running server: the Firebase service account of the org. */
class PushSettingsTest {

	@Test
	void firebaseServiceAccountIsStoredAndShown() throws Exception {
		TestServer server = TestServer.get();
		byte[] account = ("{\"type\":\"service_account\",\"project_id\":\"push-proj\",\"private_key_id\":\"k1\",\"private_key\":\"none\","
				+ "\"client_email\":\"push@push-proj.example\",\"token_uri\":\"http://127.0.0.1:1/token\"}").getBytes(StandardCharsets.UTF_8);
		String saved = PkiResourcesTest.upload(server, "/rest/v2/PushNotificationSettings?android", "firebaseServiceAccount", account);
		// The upload's answer is checked only for the text "not allowed", not for a status code.
		assertTrue(!saved.contains("not allowed"), saved);
		TestServer.Response shown = server.call("GET", "/rest/v2/PushNotificationSettings", null, null, true, PkiResourcesTest.JSON);
		assertEquals(200, shown.status(), shown.body());
		assertTrue(shown.body().contains("push-proj") && shown.body().contains("push@push-proj.example"), shown.body());
		// the settings take no path parameters
		assertEquals(400, server.call("GET", "/rest/v2/PushNotificationSettings/1", null, null, true, PkiResourcesTest.JSON).status());
	}
}
