/*
 * Round-trips NoAnnotation objects through AnnotationDataCodec. sample() sets a non-default value
 * in every field that assertSample compares, so the short-key JSON, the long-key JSON and the
 * Base64 route all share one expectation. The coordinates test shows the page number being taken
 * from the first coordinate on decoding. The contact info test shows appendContactInfo building
 * one string from name parts by a numeric layout code, with each call replacing the value the
 * previous call left.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The annotation codec: JSON with long and short keys, Base64 input, the contact info layouts. */
class AnnotationDataCodecTest {

    /**
     * Every value differs from its Java default (null, false, zero), so a field the codec drops
     * shows up in assertSample.
     */
    private static NoAnnotation sample() {
        NoAnnotation d = new NoAnnotation();
        d.setFormField("Signature1");
        d.setReason("Approved");
        d.setDisplay(true);
        d.setWidth(220);
        d.setHeight(70);
        d.setPageNo(3);
        d.setFontColor(new float[] { 0.5f, 0f, 1f });
        d.setSigPosTemplateId(42L);
        d.setSigPosAlignment(2);
        d.setUsesPercent(true);
        d.setInitials(true);
        d.setContactInfoType(13);
        return d;
    }

    private static void assertSample(NoAnnotation back) {
        assertEquals("Signature1", back.getFormField());
        assertEquals("Approved", back.getReason());
        assertTrue(back.isDisplay() && back.isUsesPercent() && back.isInitials());
        assertEquals(220, back.getWidth());
        assertEquals(70, back.getHeight());
        assertEquals(3, back.getPageNo());
        assertArrayEquals(new float[] { 0.5f, 0f, 1f }, back.getFontColor());
        assertEquals(42L, back.getSigPosTemplateId());
        assertEquals(2, back.getSigPosAlignment());
        assertEquals(13, back.getContactInfoType());
    }

    @Test
    void encodesAndDecodesWithShortAndLongKeys() throws Exception {
        String shortJson = AnnotationDataCodec.encode(sample(), true);
        assertTrue(shortJson.contains("\"spt\""), shortJson);
        assertSample(AnnotationDataCodec.decodeRaw(shortJson));

        String longJson = AnnotationDataCodec.encode(sample(), false);
        assertTrue(longJson.contains("\"sigPosTemplateId\""), longJson);
        // The long-key JSON is decoded from the Base64 of its UTF-8 bytes, which exercises the
        // second entry point with the same data.
        assertSample(AnnotationDataCodec.decodeBase64(Base64.getEncoder().encodeToString(longJson.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void coordinatesGiveThePage() throws Exception {
        NoAnnotation d = sample();
        // sample() set page 3; after decoding, the page must be 5, the first coordinate.
        d.setCoordinates(new int[] { 5, 100, 200 });
        NoAnnotation back = AnnotationDataCodec.decodeRaw(AnnotationDataCodec.encode(d, true));
        assertArrayEquals(new int[] { 5, 100, 200 }, back.getCoordinates());
        assertEquals(5, back.getPageNo());
    }

    @Test
    void contactInfoLayouts() {
        NoAnnotation d = new NoAnnotation();
        // Layout 0 uses only the third argument as it is.
        AnnotationDataCodec.appendContactInfo(d, 0, "CN Name", null, null, null, null, null, null, null);
        assertEquals("CN Name", d.getContactInfo());
        // Layout 22 puts the title before the name with a space, then joins organization,
        // department and city with ", ", giving "Mr. Doe, John, ACME, IT, Berlin".
        AnnotationDataCodec.appendContactInfo(d, 22, null, "Doe, John", "Mr.", null, null, "ACME", "IT", "Berlin");
        assertEquals("Mr. Doe, John, ACME, IT, Berlin", d.getContactInfo());
        // Layout 2 keeps only the given name: from "Dr. John Doe" the title and surname are
        // dropped, leaving "John".
        AnnotationDataCodec.appendContactInfo(d, 2, null, "Dr. John Doe", null, null, null, null, null, null);
        assertEquals("John", d.getContactInfo());
        AnnotationDataCodec.appendContactInfo(d, 6, null, "Dr. John Doe", null, null, null, null, null, "Berlin");
        assertEquals("Doe, Berlin", d.getContactInfo());
        AnnotationDataCodec.appendContactInfo(d, 30, null, "Label", null, null, null, null, null, "Berlin");
        assertEquals("Label", d.getContactInfo());
    }
}
