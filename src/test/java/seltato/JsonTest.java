package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void parsesNestedObjectsArraysAndValues() throws Exception {
		JsonObject json = JsonParser.parse("{ \"a\": {\"b\": [1, -2.5e1, true, null, {\"c\": \"d\"}]}, \"big\": 123456789012345678901 }");
		JsonArray list = json.getObject("a").getArray("b");
		assertEquals(5, list.length());
		assertEquals(1L, list.get(0));
		assertEquals(-25.0, list.get(1));
		assertEquals(Boolean.TRUE, list.get(2));
		assertNull(list.get(3));
		assertEquals("d", list.getJsonObject(4).getString("c"));
		assertEquals("123456789012345678901", json.getString("big"));
	}

	@Test
	void decodesEscapes() throws Exception {
		JsonObject json = JsonParser.parse("{\"s\":\"q\\\" b\\\\ s\\/ n\\n t\\t u\\u00e4\\u20ac\"}");
		assertEquals("q\" b\\ s/ n\n t\t u\u00e4\u20ac", json.getString("s"));
	}

	@Test
	void rejectsInvalidText() {
		for (String bad : new String[] { "", "[1]", "{", "{\"a\" 1}", "{\"a\":1,}", "{\"a\":01}", "{\"a\":tru}",
				"{\"a\":\"x\ny\"}", "{\"a\":\"\\x\"}", "{\"a\":1} x", "{a:1}" })
			assertThrows(JsonParseException.class, () -> JsonParser.parse(bad), bad);
	}

	@Test
	void gettersRefuseMembersOfAnotherType() throws Exception {
		JsonObject json = JsonParser.parse("{\"o\":{}, \"a\":[\"x\", 2], \"n\":7}");
		assertThrows(JsonTypeException.class, () -> json.getJsonArray("o"));
		assertThrows(JsonTypeException.class, () -> json.getJsonObject("a"));
		assertThrows(JsonTypeException.class, () -> json.getString("o"));
		assertThrows(JsonException.class, () -> json.getJsonArray("a").getJsonObject(0));
		assertEquals("7", json.getString("n"));
		assertNull(json.getJsonObject("missing"));
	}

	@Test
	void writesJsonThatParsesBack() throws Exception {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("z", "quote \" backslash \\ line\n ctrl \u0001");
		map.put("list", List.of(1, 2.5, false));
		map.put("empty", new LinkedHashMap<>());
		map.put("none", null);
		String text = JsonUtil.toJson(map);
		assertEquals("{\"z\":\"quote \\\" backslash \\\\ line\\n ctrl \\u0001\",\"list\":[1,2.5,false],\"empty\":{},\"none\":null}", text);
		assertEquals(map.get("z"), JsonParser.parse(JsonUtil.toJson(map, true)).getString("z"));
		assertEquals("{\"empty\":{},\"list\":[1,2.5,false],\"none\":null,\"z\":\"quote \\\" backslash \\\\ line\\n ctrl \\u0001\"}",
				JsonUtil.toJson(map, false, true));
	}
}
