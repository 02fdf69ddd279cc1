/*
 * Stand-in for a record of a PlusWorkflow virtual table (com.talrarex.util.virtualtables.Record):
 * its values by column name.
 */
package com.talrarex.util.virtualtables;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	void setValue(String columnId, Object value) {
		values.put(columnId, value);
	}

	public Object getValue(String columnId) {
		return values.get(columnId);
	}

	public String toString() {
		return values.toString();
	}
}
