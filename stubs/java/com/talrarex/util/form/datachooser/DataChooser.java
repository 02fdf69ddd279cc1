/*
 * Stand-in for the PlusWorkflow server's data chooser interface: the form asks for one page of
 * rows matching the criteria, and for how many rows there are.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

public interface DataChooser {

	List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys);

	int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys);
}
