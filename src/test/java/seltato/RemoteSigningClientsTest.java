/*
 * Checks that every remote signing client shown here refuses construction with a ServiceException
 * naming the missing licence option when the request context holds empty configuration properties.
 * Each test installs a fresh context of its own first, because the context instance is global and
 * other tests set it too. The last test also checks the static builder of upload names.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The clients of the remote signature providers stand behind their licence options: without a
 * licence none of them is created.
 */
class RemoteSigningClientsTest {

    @Test
    void docuSignApplianceClientIsRefusedWithoutTheLicenceOption() {
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
        ServiceException refused = assertThrows(ServiceException.class, () -> new DocuSignClient("127.0.0.1"));
        assertTrue(refused.getMessage().contains("Licence option is missing"));
    }

    @Test
    void swisscomSigningClientIsRefusedWithoutTheLicenceOption() {
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
        String local = "https://127.0.0.1:8443/";
        ServiceException refused = assertThrows(ServiceException.class, () -> new SwisscomRemoteSigApi(null,
                local + "sign", local + "pending", local + "verify", local + "token", local + "providers",
                local + "identifications", local));
        assertTrue(refused.getMessage().contains("Licence option is missing"));
    }

    @Test
    void signMeIdentifierIsRefusedWithoutTheLicenceOption() {
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
        ServiceException refused = assertThrows(ServiceException.class, () -> new SignMeIdentifier("cloud-ref", 1L,
                "user", "client", null, "secret", null, "FT_E_ID"));
        assertTrue(refused.getMessage().contains("Licence option is missing"));
    }

    @Test
    void signMeRemoteSignerIsRefusedWithoutTheLicenceOptionAndNamesUploadsSafely() {
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
        ServiceException refused = assertThrows(ServiceException.class, () -> new SignMeRemoteSigner("cloud-ref", 1L,
                "user", "client", null, "secret", null));
        assertTrue(refused.getMessage().contains("Licence option is missing"));
        // the upload's name: lower case, unsafe characters replaced, the user's name appended, at most 80 characters
        assertEquals("my_doc_1_.pdf_ada", SignMeRemoteSigner.buildSafeName("My Doc(1).PDF", "ada"));
        // Two hundred characters plus the user suffix pass the limit, so the result is cut to
        // exactly 80 characters.
        assertEquals(80, SignMeRemoteSigner.buildSafeName("x".repeat(200), "ada").length());
    }
}
