package seltato;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * A signed algorithm catalog changes no end-of-life date unless its signature holds and its signer is authorized.
 */
class AlgorithmCatalogTest {

    @Test
    void refusesAnUnauthorizedSignerAndADamagedSignature() throws Exception {
        PkiTestKeys signer = new PkiTestKeys("CN=Catalog Signer", "KU=digitalSignature");
        byte[] signed = TimestampGenerator.generate("<AlgorithmCatalog/>".getBytes(StandardCharsets.UTF_8), new Sha256Digest(),
                signer.pkcs12, PkiTestKeys.PASSWORD, null).getTimestampToken();

        ParseException refused = assertThrows(ParseException.class, () -> new AlgorithmCatalog(signed));
        assertTrue(refused.getMessage().contains("not signed by an authorized"), refused.getMessage());

        byte[] damaged = signed.clone();
        damaged[damaged.length - 1] ^= 1;
        ParseException broken = assertThrows(ParseException.class, () -> new AlgorithmCatalog(damaged));
        assertTrue(broken.getMessage().contains("damaged"), broken.getMessage());
    }
}
