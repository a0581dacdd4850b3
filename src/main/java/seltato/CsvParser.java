package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV text (UTF-8): the first line names the fields. The separator is a semicolon if the
 * header line has one, else a comma. A field in double quotes may hold separators, line breaks
 * and doubled quotes. Empty lines are skipped.
 */
public final class CsvParser {

	private CsvParser() {
	}

	public static CsvData parse(byte[] content) throws IOException {
		String text = new String(content, StandardCharsets.UTF_8);
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);
		int endOfHeader = text.indexOf('\n');
		String headerLine = endOfHeader < 0 ? text : text.substring(0, endOfHeader);
		char separator = headerLine.indexOf(';') >= 0 ? ';' : ',';

		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == separator) {
				record.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
					i++;
				endRecord(records, record, field);
				record = new ArrayList<>();
			} else {
				field.append(c);
			}
		}
		if (quoted)
			throw new IOException("A quoted CSV field is not closed.");
		endRecord(records, record, field);
		if (records.isEmpty())
			throw new IOException("The CSV data have no header line.");
		String[] headers = records.remove(0).stream().map(String::trim).toArray(String[]::new);
		return new CsvData(headers, records);
	}

	private static void endRecord(List<List<String>> records, List<String> record, StringBuilder field) {
		record.add(field.toString());
		field.setLength(0);
		if (record.size() > 1 || !record.get(0).isEmpty())
			records.add(record);
	}
}
