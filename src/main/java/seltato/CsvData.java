package seltato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A parsed CSV file: the field names of its header line and its records. */
public class CsvData {

	private final String[] headers;
	private final List<List<String>> rows;

	public CsvData(String[] headers, List<List<String>> rows) {
		this.headers = headers;
		this.rows = rows;
	}

	public String[] getHeaders() {
		return headers;
	}

	public int getFieldCount() {
		return headers.length;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Iterator<List<String>> getRows() {
		return rows.iterator();
	}

	/** Each record as a map from field name to its value (one value each, as an array like a directory attribute's). */
	public List<Map<String, String[]>> getRecordMaps() {
		List<Map<String, String[]>> records = new ArrayList<>();
		for (List<String> row : rows) {
			Map<String, String[]> record = new LinkedHashMap<>();
			for (int i = 0; i < headers.length && i < row.size(); i++)
				record.put(headers[i], new String[] { row.get(i) });
			records.add(record);
		}
		return records;
	}
}
