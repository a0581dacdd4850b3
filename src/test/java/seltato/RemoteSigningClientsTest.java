package seltato;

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
}
