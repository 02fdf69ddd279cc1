/*
 * Groups chooser checks for the request form. They cover fixed lists paged by the first two
 * arguments, a decision list that depends on the activity id and a line's status text, and the
 * list of people a request can be made for, which depends on the creator's role. chooser prefixes
 * 'chooser' and the class name to the arguments, so each check reads as one call.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039DataChoosersTest extends HostTestSupport {

	/**
	 * The first two args act as a start offset and a limit, as every call here passes them; the
	 * later args are name=value form fields.
	 */
	private String chooser(Class<?> chooser, String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = "chooser";
		command[1] = chooser.getName();
		System.arraycopy(args, 0, command, 2, args.length);
		return host(command);
	}

	@Test
	public void theFixedListsComeInThePagesTheFormAsksFor() throws Exception {
		// size counts the whole list, not the page: starting at 1 leaves only the second of the
		// two entries.
		assertEquals("{indeks=indeks 2}\nsize=2\n", chooser(P0039DataChooserIndeks.class, "1", "10"));
		assertEquals("{jednostka=jednostka 1}\nsize=2\n", chooser(P0039DataChooserJednostka.class, "0", "1", "t1_indeks=M1"));
		// Offset 1 of a three-entry list returns entries two and three, while size still reports
		// 3.
		assertEquals("{numer=numer 2}\n{numer=numer 3}\nsize=3\n", chooser(P0039DataChooserNumerMpk.class, "1", "5"));
		assertEquals("{waluta=PLN}\n{waluta=EUR}\nsize=2\n", chooser(P0039DataChooserWaluta.class, "0", "10"));
		assertEquals("{zlecenie=zlecenie 1}\n{zlecenie=zlecenie 2}\nsize=2\n", chooser(P0039DataChooserZlecenie.class, "0", "2"));
	}

	@Test
	public void offersTheDecisionsThatFitTheActivityAndSapStatus() throws Exception {
		// The same chooser gives different decisions depending on the activityId passed.
		assertEquals("{t1_akceptacja=Akceptuję}\n{t1_akceptacja=Odrzucam}\nsize=2\n",
				chooser(P0039DataChooserAkceptacja.class, "0", "10", "activityId=12_ax_zapot_akceptacja"));
		// For the 'modZwrotSap' activity the choices follow t1_status_sap: '02-Zmiana' gives two
		// decisions, while '04-Zamknięte' gives only 'Do zamknięcia'.
		assertEquals("{t1_akceptacja=Do akceptacji}\n{t1_akceptacja=Do usunięcia}\nsize=2\n",
				chooser(P0039DataChooserAkceptacja.class, "0", "10", "activityId=12_ax_zapot_modZwrotSap", "t1_status_sap=02-Zmiana"));
		assertEquals("{t1_akceptacja=Do zamknięcia}\nsize=1\n",
				chooser(P0039DataChooserAkceptacja.class, "0", "10", "activityId=12_ax_zapot_modZwrotSap", "t1_status_sap=04-Zamknięte"));
	}

	@Test
	public void aRequesterForHimselfOnlyGetsHimself() throws Exception {
		sql("MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('zdl_jan', 'Jan', 'Kowal');");

		// A creator without the role for others, searching with an empty value, gets only
		// themselves, named firstname then lastname.
		assertEquals("{userid=zdl_jan, username=Jan Kowal}\nsize=1\n", chooser(P0039DataChooserZapotrzebowanieDla.class, "0", "10",
				"tworzacy_zapotrzebowanie_login=zdl_jan", "zapotrzebowanie_dla="));
	}

	@Test
	public void aRequesterForOthersFindsThemBySurnameFirst() throws Exception {
		// The role 'zapZapotrzebowujacyDlaInnych' reaches the creator through a position and
		// pm_position_roles. The list's query is stored in pm_cust_query under
		// UZYTKOWNIK_ZAPOTRZEBOWANIE, with its column types in pm_cust_columns, and it selects
		// every zdl_ user. The doubled quotes are SQL escapes inside the stored query text.
		sql("MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('zdl_anna', 'Z1', 'Anna', 'Nowak'), ('zdl_piotr', 'Z2', 'Piotr', 'Nowicki'), ('zdl_olek', 'Z3', 'Olek', 'Lis');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Zaopatrzeniowiec', 'zdl_anna', NULL);"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid, name) VALUES ('Animex_zapotrzebowania', 'ax_zapot', 'zapZapotrzebowujacyDlaInnych', 'zdl_rola');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r WHERE p.userid = 'zdl_anna' AND r.name = 'zdl_rola';"
				+ "INSERT INTO pm_cust_query VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'N', 'SELECT userid, firstname + '' '' + lastname AS username, number"
				+ " FROM UserTable WHERE userid LIKE ''zdl_%'' ORDER BY userid');"
				+ "INSERT INTO pm_cust_columns VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'userid', 'STRING'), ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'username', 'STRING'),"
				+ " ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'number', 'STRING');");

		String out = chooser(P0039DataChooserZapotrzebowanieDla.class, "0", "10",
				"tworzacy_zapotrzebowanie_login=zdl_anna", "zapotrzebowanie_dla=now");

		// The stored query builds 'first last', but the expected output shows the surname first.
		// The search 'now' matches both surnames that start with Now, including the creator's own
		// row.
		assertTrue(out, out.contains("userid=zdl_anna") && out.contains("username=Nowak Anna") && out.contains("number=Z1"));
		assertTrue(out, out.contains("username=Nowicki Piotr") && !out.contains("zdl_olek"));
		// size is 3 although the third user is absent from the output, so size is expected to
		// count the query's rows before the search filter.
		assertTrue(out, out.endsWith("size=3\n"));
	}
}
