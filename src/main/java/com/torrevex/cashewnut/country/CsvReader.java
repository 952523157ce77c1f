package com.torrevex.cashewnut.country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma-separated rows. A field in double quotes may hold commas, and "" inside quotes is
 * one quote. Blank lines are skipped.
 */
public final class CsvReader {
	private final BufferedReader reader;

	public CsvReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	/** The next row's fields, trimmed, or null at the end. */
	public String[] readNext() throws IOException {
		String line = reader.readLine();
		while (line != null && line.trim().equals(""))
			line = reader.readLine();
		if (line == null)
			return null;
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields.toArray(new String[fields.size()]);
	}
}
