/*
 * Builds TextPage objects from text runs whose glyph boxes lie 6 units apart, 5 wide and 10 high.
 * Keyword and pattern methods then place signature boxes on those pages, and the computed
 * rectangles are checked. Further tests cover phrase search, rewriting of shown strings by
 * RenderedText, PositionValue parsing and conversion of PdfColorSpace values into AWT colours.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Signature placement on a page whose glyphs are given as boxes (6 units per char, 10 high).
 */
class PdfPlacementTest {

	/**
	 * A graphics object from a 1x1 image, needed only as an argument to addGlyph and addElement.
	 */
	private final Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	/**
	 * Character i sits at index i+1 of the "(text)" string, after the opening parenthesis, and its
	 * box starts at x + 6i.
	 */
	private void line(TextPage page, String text, double x, double y) {
		page.addText("(" + text + ")", new PdfFont("Helvetica"));
		for (int i = 0; i < text.length(); i++) {
			page.addGlyph(g, new Rectangle2D.Double(x + i * 6, y, 5, 10), new TextChar(text.substring(i, i + 1), i + 1, 1, false));
		}
	}

	@Test
	void keywordPlacesBoxBesideTheWord() {
		TextPage page = new TextPage(0, 600, 800);
		line(page, "Sign here please", 100, 100);
		line(page, "Other line", 100, 300);
		KeywordPosMethod method = new KeywordPosMethod("here");
		method.configure(100, 40, HAlign.RIGHT, VAlign.CENTER);

		SigPosition pos = method.bestMatch(page, true);

		// The word "here " (with its closing space) covers x 130..159 and y 100..110: the box
		// starts at its right edge, centred.
		assertEquals(new Rectangle2D.Double(159, 85, 100, 40), pos.getBounds());
		// Vertically, the word's centre y of 105 minus half of the 40 height gives 85.
		assertEquals("here", ((KeywordSigPosition) pos).getKeyword());

		// two runs on one line, drawn without a space between them: the wide gap parts them
		TextPage two = new TextPage(0, 600, 800);
		line(two, "Signature buyer", 72, 100);
		line(two, "Signature seller", 320, 100);
		KeywordPosMethod buyer = new KeywordPosMethod("buyer");
		buyer.configure(100, 40, HAlign.RIGHT, VAlign.CENTER);
		// "buyer" starts at index 10, x 72+60=132; its last box ends at 161, where the signature
		// box begins.
		assertEquals(new Rectangle2D.Double(161, 85, 100, 40), buyer.bestMatch(two, true).getBounds());
	}

	@Test
	void boxIsPushedBackOntoThePage() {
		TextPage page = new TextPage(0, 600, 800);
		line(page, "Signature", 540, 5);
		KeywordPosMethod method = new KeywordPosMethod("signature");
		method.configure(100, 40, HAlign.RIGHT, VAlign.TOP);

		Rectangle2D r = method.bestMatch(page, true).getBounds();

		// To the right of the word, the box would start near 593 on a 600-wide page; it is moved
		// to 500 so its right edge is on the page edge, and its top is held at 0.
		assertEquals(500, r.getMinX());
		assertEquals(0, r.getMinY());
	}

	@Test
	void severalTokensMatchConsecutiveWordsOnly() {
		TextPage page = new TextPage(0, 600, 800);
		line(page, "please sign here", 100, 100);
		line(page, "sign below", 100, 300);

		// The search ignores case. "sign here" in the first line starts at index 7, x 100+42=142;
		// "sign below" does not match because "here" does not follow.
		List<TextMatch> matches = page.search("Sign Here");

		assertTrue(matches.size() >= 1);
		for (TextMatch m : matches) {
			assertEquals(100, m.getBounds().getMinY());
			assertEquals(142, m.getBounds().getMinX());
		}
		// An empty query finds nothing.
		assertTrue(page.search("").isEmpty());
	}

	@Test
	void withoutOverwritesEachCallGivesAnotherPlace() {
		TextPage page = new TextPage(0, 600, 800);
		line(page, "sign", 100, 100);
		line(page, "sign", 100, 400);
		KeywordPosMethod method = new KeywordPosMethod("sign");
		method.configure(50, 20, HAlign.START, VAlign.BOTTOM);

		SigPosition first = method.bestMatch(page, false);
		SigPosition second = method.bestMatch(page, false);

		// With false, each call returns a position different from the one before.
		assertNotEquals(first.getBounds(), second.getBounds());
		assertNull(new KeywordPosMethod("missing").bestMatch(page, false));
	}

	@Test
	void patternIsFoundWhereItsElementsRepeat() {
		// the pattern: a 200x1 line with the word "Date" 5 units above it
		TextPage template = new TextPage(0, 600, 800);
		template.addElement(g, new Rectangle2D.Double(0, 20, 200, 1));
		line(template, "Date", 0, 5);
		template.getWords();
		// Leaving out CharElement keeps the non-character elements of the template as the pattern.
		List<PageElement> pattern = template.elementsIntersecting(new Rectangle2D.Double(0, 0, 600, 800)).stream()
				.filter(e -> !(e instanceof CharElement)).collect(Collectors.toList());

		TextPage page = new TextPage(0, 600, 800);
		line(page, "Contract", 50, 50);
		page.addElement(g, new Rectangle2D.Double(300, 520, 200, 1));
		line(page, "Date", 300, 505);
		PatternPosMethod method = new PatternPosMethod(200, 30, pattern);

		List<? extends SigPosition> found = method.locate(page);

		assertEquals(1, found.size());
		assertEquals(300, found.get(0).getBounds().getMinX());
		// The page's line is at (300, 520) against (0, 20) in the template, so the match lies at
		// the template origin shifted to (300, 500).
		assertEquals(500, found.get(0).getBounds().getMinY());
	}

	@Test
	void replacementsRewriteTheShownString() {
		RenderedText text = new RenderedText("(Dear %NAME%!)", new PdfFont("Helvetica"));
		String shown = "Dear %NAME%!";
		for (int i = 0; i < shown.length(); i++) {
			text.addChar(new TextChar(shown.substring(i, i + 1), i + 1, 1, false));
		}
		text.addReplacement("%NAME%", "Anna");
		// The replaced characters are written as their own string "(Anna)" inside the original
		// one.
		assertEquals("(Dear (Anna)!)", text.applyReplacements());

		RenderedText hex = new RenderedText("<4142>", new PdfFont("Helvetica"));
		hex.addChar(new TextChar("A", 1, 2, true));
		hex.addChar(new TextChar("B", 3, 2, true));
		hex.addReplacement("B", "C");
		// In a hex string each character is two digits; the replaced character becomes the nested
		// hex string <43>.
		assertEquals("<41<43>>", hex.applyReplacements());
	}

	@Test
	void positionValuesParsePercentAndPixels() {
		PositionValue v = PositionValue.parse("25%", "10px");
		// "25%" sets the percent flag, and "10px" reads as 10.
		assertEquals(25, v.x);
		assertEquals(10, v.y);
		assertTrue(v.percent);
		// A missing value reads as -1.
		assertEquals(-1, PositionValue.parse(null, "3").x);
	}

	@Test
	void separationTintsMapThroughTheirFunction() {
		// a black separation whose PostScript function gives CMYK (0 0 0 t)
		PdfColorSpace black = PdfColorSpace.forType(PdfColorSpace.TYPE_SEPARATION);
		black.setSpaceName("DeviceCMYK");
		black.setFunctionInt(4);
		// The function moves the tint to the fourth place, giving CMYK (0, 0, 0, t): a tint of 1
		// is black, and 0.5 is grey at half.
		black.setFunctionBytes("{ 0 0 0 4 -1 roll }".getBytes());
		assertEquals(new java.awt.Color(0, 0, 0), black.toColor(new float[] { 1 }));
		assertEquals(new java.awt.Color(0.5f, 0.5f, 0.5f), black.toColor(new float[] { 0.5f }));

		// an exponential function from white (C0) to red (C1)
		PdfColorSpace red = PdfColorSpace.forType(PdfColorSpace.TYPE_SEPARATION);
		red.setFunctionInt(2);
		red.setFunctionOutputs(3);
		red.setFunctionDouble(1);
		// The coefficients give C0 = white (1, 1, 1) and C1 = red (1, 0, 0); a tint of 1 yields
		// C1.
		red.setFunctionCoefficients(new float[] { 1, 1, 1, 1, 0, 0 });
		assertEquals(java.awt.Color.red, red.toColor(new float[] { 1 }));

		PdfColorSpace indexed = PdfColorSpace.forType(PdfColorSpace.TYPE_INDEXED);
		indexed.setPalette(new int[] { 0x000000, 0x00FF00 });
		// An index past the end of the two-entry palette gives the last entry.
		assertEquals(java.awt.Color.green, indexed.toColor(new float[] { 7 }));
	}
}
