/*
 * Checks StringUtils' template handling, which edits StringBuilders in place: placeholder
 * replacement with optional HTML escaping, and removal of the text that marker pairs enclose.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	/** Pages fill their templates: every occurrence is replaced, null as empty, escaping on request. */
	@Test
	void fillsTemplatePlaceholders() {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("%name%", "<b>A&B</b>");
		values.put("%none%", null);
		// "%absent%" is not in the page, so it is not added to replaced; "%none%" is added even
		// though its value is null.
		values.put("%absent%", "x");
		Set<String> replaced = new HashSet<>();
		StringBuilder page = new StringBuilder("%name%|%none%|%name%");
		StringUtils.replacePlaceholders(page, values, replaced, true);
		// With escaping on, "<b>A&B</b>" becomes "&lt;b&gt;A&amp;B&lt;/b&gt;" at both places, and
		// null becomes empty.
		assertEquals("&lt;b&gt;A&amp;B&lt;/b&gt;||&lt;b&gt;A&amp;B&lt;/b&gt;", page.toString());
		assertEquals(Set.of("%name%", "%none%"), replaced);

		StringBuilder bare = new StringBuilder("%regTimeout% %x%");
		// The key "regTimeout", which has no percent signs, still fills "%regTimeout%", and 30 is
		// written as "30".
		StringUtils.fillTemplate(bare, Map.of("regTimeout", 30, "%x%", "y"));
		assertEquals("30 y", bare.toString());
		// Key "0" fills "{0}", "{1}" has no value and stays.
		assertEquals("Hi Ann, {1} 2", StringUtils.replaceVariables(new StringBuilder("Hi {0}, {1} %n%"), Map.of("0", "Ann", "%n%", "2"), false).toString());
	}

	@Test
	void removesHiddenSections() {
		StringBuilder page = new StringBuilder("a%menu%b%menu%c%keep%d%keep%");
		// In "a%menu%b%menu%c", the markers and the text between them are removed, giving "ac".
		StringUtils.removeBrackets(page, Set.of("%menu%"));
		assertEquals("ac%keep%d%keep%", page.toString());
	}
}
