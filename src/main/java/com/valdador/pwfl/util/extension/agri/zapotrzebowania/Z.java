/*
 * Holds constants only: the thirteen t1_ column ids of the requisition cost table and six public
 * text labels, all declared static final.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

public class Z {

	// id kolumn tabeli kosztów zapotrzebowania
	public final static String[] idsTabelaKosztowZapotrzebowania = { "t1_opis_pozycji",
			"t1_indeks", "t1_jednostka", "t1_ilosc", "t1_typ_dekretacji", "t1_dekretacja", 
			"t1_grupa_dekretacji", "t1_numer", "t1_data_dostawy", "t1_szacunkowa_cena_jednostkowa",
			"t1_szacunkowa_wartosc", "t1_status_sap", "t1_akceptacja" };
	
	public final static String AKCEPTUJE = "Akceptuj\u0119";
	public final static String ODRZUCAM = "Odrzucam";
	public final static String DO_USUNIECIA = "Do usuni\u0119cia";
	public final static String DO_AKCEPTACJI = "Do akceptacji";
	public final static String DO_ZAMKNIECIA = "Do zamkni\u0119cia";
	public final static String ZAAKCEPTOWANA = "Zaakceptowana";
}
