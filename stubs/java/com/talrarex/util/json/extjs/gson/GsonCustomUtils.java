/*
 * Stand-in for the PlusWorkflow server's Gson helper (com.talrarex.util.json.extjs.gson.GsonCustomUtils):
 * the JSON an ExtJS JsonStore reads ({"success":true,"total":N,"records":[...]}).
 */
package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.talrarex.util.json.extjs.objects.JsonStore;

public class GsonCustomUtils {

	public String getJsonForExtJsonStore(JsonStore store) {
		return new Gson().toJson(store);
	}
}
