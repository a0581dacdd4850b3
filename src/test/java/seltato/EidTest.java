package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
     * A sign-up that asks for the eID starts an identification session; the eID client then fetches its SAML request at the TC token
     * URL the program hands out (base URL + /eIdSamlRequest). No licence enables eID here, so it is refused at once.
     */
    @Test
    void eIdClientOfTheSignUpIsAnsweredBehindTheLicence() throws Exception {
        TestServer server = TestServer.get();
        String[] json = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
        String form = "{\"twostepsignup\":\"false\",\"inviteduration\":\"7\",\"enableselfenroll\":\"%1$s\",\"eididentactive\":\"%1$s\","
                + "\"signupitems\":[{\"field\":{\"name\":\"email\",\"alias\":\"E-mail\",\"mandatory\":true,\"username\":true}}]}";
        assertEquals(200, server.call("POST", "/rest/v1/SignUp/config", "application/json", String.format(form, "true"), true, json).status());
        try {
            TestServer.Response signUp = server.call("GET", "/rest/onboarding/v1/Signup", null, null, false, json);
            java.util.regex.Matcher session = java.util.regex.Pattern.compile("eidSessionId=([A-Za-z0-9_-]+)").matcher(signUp.body());
            assertTrue(session.find(), signUp.body());
            java.net.HttpURLConnection client = (java.net.HttpURLConnection) new java.net.URL(EidSamlService.buildSamlRequestUrl(
                    "http://127.0.0.1:" + server.port, session.group(1), false)).openConnection();
            client.setReadTimeout(10000);
            assertEquals(400, client.getResponseCode());
        } finally {
            // the public sign-up page and the eID are switched off again for the other tests
            server.call("POST", "/rest/v1/SignUp/config", "application/json", String.format(form, "false"), true, json);
        }
    }

    private static String attribute(String name, String value) {
        return "<saml2:Attribute Name=\"" + name + "\"><saml2:AttributeValue>" + value + "</saml2:AttributeValue></saml2:Attribute>";
    }
}
