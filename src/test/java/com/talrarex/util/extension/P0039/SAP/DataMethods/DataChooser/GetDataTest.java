/*
 * Checks GetData, a chooser that runs a query stored in pm_cust_query under a key, with its
 * columns described in pm_cust_columns. One test passes text typed by the user and the other lets
 * the database do the paging.
 */
package com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class GetDataTest extends HostTestSupport {

	@Test
	public void runsTheQueryStoredUnderTheKeyWithWhatTheUserTyped() throws Exception {
		sql("INSERT INTO pm_cust_waluty VALUES ('PLN'), ('EUR'), ('USD');"
				+ "INSERT INTO pm_cust_query VALUES ('test_waluty', 'N', 'SELECT kod_iso FROM pm_cust_waluty ORDER BY kod_iso');"
				+ "INSERT INTO pm_cust_query VALUES ('test_waluty', 'C', 'SELECT kod_iso FROM pm_cust_waluty WHERE kod_iso LIKE ''%'' + :val + ''%''');"
				+ "INSERT INTO pm_cust_columns VALUES ('test_waluty', 'kod_iso', 'STRING');");

		// The arguments '0' and '10' are the offset and limit, and the typed value 'U' fills :val.
		// Of PLN, EUR and USD, only EUR and USD contain U, so the output holds those two and ends
		// with size=2.
		String out = host("chooser", GetData.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=U", "--key", "key=test_waluty");

		assertTrue(out, out.contains("kod_iso=EUR") && out.contains("kod_iso=USD"));
		assertTrue(out, !out.contains("PLN") && out.endsWith("size=2\n"));
	}

	@Test
	public void aPageCutByTheDatabaseKeepsItsFirstRows() throws Exception {
		sql("INSERT INTO pm_cust_waluty VALUES ('PLN'), ('EUR'), ('USD');"
				+ "INSERT INTO pm_cust_query VALUES ('test_strona', 'N', 'SELECT kod_iso FROM pm_cust_waluty ORDER BY kod_iso OFFSET :offset ROWS FETCH NEXT :limit ROWS ONLY');"
				+ "INSERT INTO pm_cust_columns VALUES ('test_strona', 'kod_iso', 'STRING');");

		// The codes sort as EUR, PLN, USD, and offset 1 with limit 2 go into the query itself,
		// which returns PLN and USD. The output must begin with PLN, so the chooser must not skip
		// another row on top of the database's offset.
		String out = host("chooser", GetData.class.getName(), "1", "2", "--key", "key=test_strona", "--key", "key_limitandoffset=TAK");

		assertTrue(out, out.startsWith("{kod_iso=PLN}\n{kod_iso=USD}\n"));
	}
}
