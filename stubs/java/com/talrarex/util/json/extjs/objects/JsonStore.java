/*
 * Stand-in for the PlusWorkflow server's ExtJS store object (com.talrarex.util.json.extjs.objects.JsonStore):
 * the rows an ExtJS JsonStore reads, with their count.
 */
package com.talrarex.util.json.extjs.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonStore {

	private boolean success = true;

	private int total;

	private List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	public void setRecords(List<Map<String, String>> records) {
		this.records = records;
		this.total = records.size();
	}
}
