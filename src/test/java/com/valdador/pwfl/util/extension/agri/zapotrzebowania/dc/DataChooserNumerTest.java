/*
 * Checks DataChooserNumer with group MPK, query 'warsz' and plant DCNZ1: only DCN-100 comes back.
 * DCN-200 lies in DCN-D2 of plant DCNZ2, DCN-300's name lacks the text, and the PSP element DCN-P1
 * is not offered for group MPK.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserNumerTest extends HostTestSupport {

	@Test
	public void findsTheCostCentresOfThePlantByNumberOrName() throws Exception {
		sql("INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('DCN-D1', 'DCNZ1'), ('DCN-D2', 'DCNZ2');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, dzial_gosp) VALUES ('DCN-100', 'Warsztat', 'DCN-D1'),"
				+ " ('DCN-200', 'Warsztat polowy', 'DCN-D2'), ('DCN-300', 'Magazyn', 'DCN-D1');"
				+ "INSERT INTO pm_cust_psp (el_psp, oznaczenie, dzial_gosp) VALUES ('DCN-P1', 'Warsztat nowy', 'DCN-D1');");

		String out = host("chooser", DataChooserNumer.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=warsz", "t1_grupa_dekretacji=MPK", "zaklad=DCNZ1");

		assertEquals("{numer=DCN-100, oznaczenie=Warsztat}\nsize=1\n", out);
	}
}
