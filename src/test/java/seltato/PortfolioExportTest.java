package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Sealed documents are handed out as one ZIP whose entries are marked as sealed and never share a
 * name.
 */
class PortfolioExportTest {

    @Test
    void sealedDocumentsWithTheSameNameGetUniqueZipEntries() throws Exception {
        SealedDocuments sealed = new SealedDocuments(Arrays.asList(
                new PdfDocument("contract.pdf", "first".getBytes(StandardCharsets.UTF_8)),
                new PdfDocument("contract.pdf", "second".getBytes(StandardCharsets.UTF_8))));

        HttpResponse zip = PortfolioExporter.createSealedDocumentsZip(sealed, true);

        assertEquals("sealed-documents.zip", zip.getFileName());
        List<String> names = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContent()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                names.add(entry.getName());
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Arrays.asList("contract_(sealed).pdf", "contract_(sealed)_(1).pdf"), names);
        assertEquals(Arrays.asList("first", "second"), contents);
    }
}
