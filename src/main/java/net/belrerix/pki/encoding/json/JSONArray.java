/*
 * An ordered list of JSON values, written as comma-separated text in brackets.
 */
package net.belrerix.pki.encoding.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public class JSONArray extends JSON {

	private final List<JSON> items = new ArrayList<JSON>();

	public JSONArray() {
	}

	public void add(JSON item) {
		items.add(item);
	}

	public JSON get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	@Override
	void encode(StringBuilder sb) {
		sb.append('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Entries may be Java null, coming from a parsed null, and the static encode writes
			// them as the literal null.
			encode(sb, items.get(i));
		}
		sb.append(']');
	}
}
