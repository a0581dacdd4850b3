package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The eID identification: the attributes asked for in the AuthnRequest and read from the identity provider's response. */
class EidTest {

    /** Only the attributes set are requested, each with its required flag, the age and the level of assurance. */
    @Test
    void requestExtensionNamesTheRequestedAttributes() throws Exception {
        String xml = AuthnRequestExtensionBuilder.createAuthnRequestExtension(new AttributeRequestBuilder().setGivenNames(true)
                .setFamilyNames(false).setAgeVerification(true, 18).setLevelOfAssurance(EidLevelOfAssurance.BUND_HOCH));

        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eid:AuthnRequestExtension"), xml);
        assertTrue(xml.contains("Name=\"GivenNames\" eid:RequiredAttribute=\"true\""), xml);
        assertTrue(xml.contains("Name=\"FamilyNames\" eid:RequiredAttribute=\"false\""), xml);
        assertTrue(xml.contains("<eid:Age>18</eid:Age>"), xml);
        assertTrue(xml.contains("http://bsi.bund.de/eID/LoA/hoch"), xml);
        assertFalse(xml.contains("DocumentType"), xml);
    }

    /** Names, the date of birth as yyyymmdd, the age check and the structured residence are read from the assertion. */
    @Test
    void readsTheAttributesOfTheResponse() throws Exception {
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " xmlns:eid=\"http://bsi.bund.de/eID/\" ID=\"r1\" InResponseTo=\"q1\" Version=\"2.0\">"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml2:Assertion ID=\"a1\" Version=\"2.0\"><saml2:Subject><saml2:NameID>pseudonym</saml2:NameID></saml2:Subject><saml2:AttributeStatement>"
                + attribute("GivenNames", "Erika") + attribute("FamilyNames", "Mustermann")
                + attribute("DateOfBirth", "<eid:DateString>19640812</eid:DateString>")
                + attribute("AgeVerification", "<eid:Request><eid:Age>18</eid:Age></eid:Request><eid:Result><eid:FulfilsRequest>true</eid:FulfilsRequest></eid:Result>")
                + attribute("PlaceOfResidence", "<eid:StructuredPlace><eid:Street>Heidestr. 17</eid:Street><eid:City>Köln</eid:City>"
                        + "<eid:ZipCode>51147</eid:ZipCode></eid:StructuredPlace>")
                + attribute("LevelOfAssurance", "http://bsi.bund.de/eID/LoA/hoch")
                + "</saml2:AttributeStatement></saml2:Assertion></samlp:Response>";
        SamlResponse saml = new SamlResponse(Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)), null, null);
        EidAttributeReader reader = new EidAttributeReader(saml);

        assertEquals("Erika", reader.getGivenNames());
        assertEquals("Mustermann", reader.getFamilyNames());
        assertEquals("1964-08-12", reader.getDateOfBirth());
        assertEquals(18, reader.getAge());
        assertTrue(reader.getAgeFulfils());
        assertEquals("Heidestr. 17", reader.getStreet());
        assertEquals("Köln", reader.getCity());
        assertEquals("51147", reader.getZipCode());
        assertNull(reader.getCountry());
        assertEquals(EidLevelOfAssurance.BUND_HOCH, reader.getLevelOfAssurance());
    }

    /**
     * A sign-up that asks for the eID starts an identification session and sends the browser to its status page, which shows the
     * session's state, the QR code that moves it to a phone and the link that starts the local eID client; the client then fetches its
     * SAML request at the TC token URL in that link. No licence enables eID here, so that is refused and the state stays. On the phone
     * the eid:// client is started, and the phone ends on the switch-back page; an unknown session is refused.
     */
    @Test
    void eIdClientOfTheSignUpIsAnsweredBehindTheLicence() throws Exception {
        TestServer server = TestServer.get();
        String[] json = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
        String form = "{\"twostepsignup\":\"false\",\"inviteduration\":\"7\",\"enableselfenroll\":\"%1$s\",\"eididentactive\":\"%1$s\","
                + "\"signupitems\":[{\"field\":{\"name\":\"email\",\"alias\":\"E-mail\",\"mandatory\":true,\"username\":true}}]}";
        assertEquals(200, server.call("POST", "/rest/v1/SignUp/config", "application/json", String.format(form, "true"), true, json).status());
        try {
            HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/rest/onboarding/v1/Signup").openConnection();
            browser.setInstanceFollowRedirects(false);
            assertEquals(303, browser.getResponseCode());
            String statusPage = browser.getHeaderField("Location");
            assertTrue(statusPage.startsWith("/rest/v2/Eid/?eidSessionId="), statusPage);
            TestServer.Response page = server.call("GET", statusPage, null, null, false);
            assertEquals(200, page.status(), page.body());
            assertTrue(page.body().contains("<p id=\"state\">NOT_YET_STARTED</p>"), page.body());
            assertTrue(page.body().contains("<img id=\"switchqrcode\" alt=\"Continue on your phone\" src=\"data:image/png;base64,"), page.body());
            Matcher link = Pattern.compile("href=\"http://127.0.0.1:24727/eID-Client\\?tcTokenURL=([^\"]+)\"").matcher(page.body());
            assertTrue(link.find(), page.body());
            String tcTokenUrl = URLDecoder.decode(link.group(1), StandardCharsets.UTF_8);
            assertTrue(tcTokenUrl.endsWith("/eIdSamlRequest?" + statusPage.substring(statusPage.indexOf('?') + 1)), tcTokenUrl);
            // the org's base URL names another port than the test server's
            assertEquals(400, server.call("GET", new URL(tcTokenUrl).getFile(), null, null, false).status());
            assertTrue(server.call("GET", statusPage, null, null, false).body().contains("NOT_YET_STARTED"));

            page = server.call("GET", statusPage + "&switchedfromdesktop", null, null, false);
            assertTrue(page.body().contains("href=\"eid://127.0.0.1:24727/eID-Client?tcTokenURL="), page.body());
            assertFalse(page.body().contains("switchqrcode"), page.body());
            page = server.call("GET", "/rest/v2/Eid/SwitchBackToDesktop", null, null, false);
            assertTrue(page.body().contains("Please switch back to your desktop."), page.body());
            page = server.call("GET", "/rest/v2/Eid/?eidSessionId=unknown", null, null, false);
            assertEquals(400, page.status());
            assertTrue(page.body().contains("Session unknown does not exist."), page.body());
        } finally {
            // the public sign-up page and the eID are switched off again for the other tests
            server.call("POST", "/rest/v1/SignUp/config", "application/json", String.format(form, "false"), true, json);
        }
    }

    private static String attribute(String name, String value) {
        return "<saml2:Attribute Name=\"" + name + "\"><saml2:AttributeValue>" + value + "</saml2:AttributeValue></saml2:Attribute>";
    }
}
