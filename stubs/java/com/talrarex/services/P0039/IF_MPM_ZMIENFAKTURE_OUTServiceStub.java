/*
 * Stand-in for the SAP XI service IF_MPM_ZMIENFAKTURE_OUT (SAP ERP changes, corrects or deletes a posted
 * invoice): the Axis2 client stub with the request and response types that FakturyRozbiezne and
 * SAPInterfaceVariableFakturaRozbiezna use. The operation makes no network call, it answers from the
 * request (XiStandIn.answerInvoice):
 * - required fields: NrFakturySAP and RokFiskalny (the posted invoice); unless Status is 10 (deletion,
 *   where the callers send nothing else) also DataFaktury, DataWplywu, DataSprzedazy, Dostawca,
 *   NrFakturyMPM, JednGosp, FormaPlatnosci, Waluta, KwotaBrutto, KwotaNetto; on each line Nr_poz_fakt,
 *   Ilosc, Wart_netto;
 * - each empty one gives a message in Komunikaty naming it, and the answer is Status ERROR;
 * - else Status OK with the changed invoice's number and fiscal year; the lines come back with their
 *   status (S, or E with the missing fields).
 */
package com.talrarex.services.P0039;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.log4j.Logger;

/**
 * The invoice-change call, IF_MPM_ZMIENFAKTURE_OUT, hands the request's invoice record to
 * XiStandIn.answerInvoice along with a fresh response, message list, line list and line factory,
 * and that helper fills the response. The call then logs the request and answer and wraps the
 * response in FakturaRES. The request and response types only store named fields in
 * XiStandIn.Record, or one value in XiStandIn.Value, and read them back.
 */
public class IF_MPM_ZMIENFAKTURE_OUTServiceStub extends Stub {

	private static Logger log = Logger.getLogger(IF_MPM_ZMIENFAKTURE_OUTServiceStub.class);

	public IF_MPM_ZMIENFAKTURE_OUTServiceStub() throws AxisFault {
		_serviceClient = XiStandIn.serviceClient();
	}

	public FakturaRES IF_MPM_ZMIENFAKTURE_OUT(FakturaREQ fakturaREQ) throws RemoteException {
		Faktura_response response = new Faktura_response();
		XiStandIn.answerInvoice(fakturaREQ.faktura, true, response, new Komunikaty_type0(), new Pozycje_type0(), Pozycja_type0::new);
		log.debug("IF_MPM_ZMIENFAKTURE_OUT: " + fakturaREQ.faktura + " -> " + response);
		FakturaRES res = new FakturaRES();
		res.response = response;
		return res;
	}

	public static class FakturaREQ {
		Faktura faktura;

		public void setFakturaREQ(Faktura faktura) { this.faktura = faktura; }
	}

	public static class Faktura extends XiStandIn.Record {
		public void setDataFaktury(Date value) { put("DataFaktury", value); }
		public void setDataSprzedazy(Date value) { put("DataSprzedazy", value); }
		public void setDataWplywu(Date value) { put("DataWplywu", value); }
		public void setDostawca(String value) { put("Dostawca", value); }
		public void setFormaPlatnosci(String value) { put("FormaPlatnosci", value); }
		public void setJednGosp(String value) { put("JednGosp", value); }
		public void setKodPoczt(String value) { put("KodPoczt", value); }
		public void setKorekta(Korekta_type1 value) { put("Korekta", value); }
		public void setKraj(String value) { put("Kraj", value); }
		public void setKwotaBrutto(KwotaBrutto_type1 value) { put("KwotaBrutto", value); }
		public void setKwotaNaPracownika(KwotaNaPracownika_type1 value) { put("KwotaNaPracownika", value); }
		public void setKwotaNetto(KwotaNetto_type1 value) { put("KwotaNetto", value); }
		public void setKwotaVAT(KwotaVAT_type1 value) { put("KwotaVAT", value); }
		public void setMiasto(String value) { put("Miasto", value); }
		public void setNazwaDostawcy(String value) { put("NazwaDostawcy", value); }
		public void setNIP(String value) { put("NIP", value); }
		public void setNota(String value) { put("Nota", value); }
		public void setNrFakturyMPM(String value) { put("NrFakturyMPM", value); }
		public void setNrFakturySAP(String value) { put("NrFakturySAP", value); }
		public void setNrPracownika(String value) { put("NrPracownika", value); }
		public void setPozycje(Pozycje_type1 value) { put("Pozycje", value); }
		public void setRefNrFaktury(String value) { put("RefNrFaktury", value); }
		public void setRokFiskalny(String value) { put("RokFiskalny", value); }
		public void setStatus(String value) { put("Status", value); }
		public void setStawkaVAT(String value) { put("StawkaVAT", value); }
		public void setUlica(String value) { put("Ulica", value); }
		public void setWaluta(String value) { put("Waluta", value); }
		public void setWarunkiPlatnosci(String value) { put("WarunkiPlatnosci", value); }
		public void setZaliczka(Zaliczka_type1 value) { put("Zaliczka", value); }
		public void setZamowienia(Zamowienia_type0 value) { put("Zamowienia", value); }
	}

	public static class Zamowienia_type0 extends XiStandIn.Record {
		public void addZamowienie(Zamowienie_type0 zamowienie) { items.add(zamowienie); }
	}

	public static class Zamowienie_type0 extends XiStandIn.Record {
		public void setNr_zamowienia(String value) { put("Nr_zamowienia", value); }
		public void setPoz_zamow(String value) { put("Poz_zamow", value); }
	}

	public static class Pozycje_type1 extends XiStandIn.Record {
		public void addPozycja(Pozycja_type1 pozycja) { items.add(pozycja); }
	}

	public static class Pozycja_type1 extends XiStandIn.Record {
		public void setDekretacja(String value) { put("Dekretacja", value); }
		public void setElementPSP(String value) { put("ElementPSP", value); }
		public void setIlosc(Ilosc_type3 value) { put("Ilosc", value); }
		public void setJednostka(String value) { put("Jednostka", value); }
		public void setKod_podatku(String value) { put("Kod_podatku", value); }
		public void setKonto_kg(String value) { put("Konto_kg", value); }
		public void setNr_materialu(String value) { put("Nr_materialu", value); }
		public void setNr_MPK(String value) { put("Nr_MPK", value); }
		public void setNr_poz_fakt(String value) { put("Nr_poz_fakt", value); }
		public void setNr_zamowienia(String value) { put("Nr_zamowienia", value); }
		public void setOperacja(String value) { put("Operacja", value); }
		public void setPoz_zamow(String value) { put("Poz_zamow", value); }
		public void setWart_netto(Wart_netto_type3 value) { put("Wart_netto", value); }
		public void setZlecenieCO(String value) { put("ZlecenieCO", value); }
	}

	public static class Ilosc_type3 extends XiStandIn.Value {
		public void setIlosc_type2(BigDecimal value) { this.value = value; }
	}

	public static class KwotaBrutto_type1 extends XiStandIn.Value {
		public void setKwotaBrutto_type0(BigDecimal value) { this.value = value; }
	}

	public static class KwotaNaPracownika_type1 extends XiStandIn.Value {
		public void setKwotaNaPracownika_type0(BigDecimal value) { this.value = value; }
	}

	public static class KwotaNetto_type1 extends XiStandIn.Value {
		public void setKwotaNetto_type0(BigDecimal value) { this.value = value; }
	}

	public static class KwotaVAT_type1 extends XiStandIn.Value {
		public void setKwotaVAT_type0(BigDecimal value) { this.value = value; }
	}

	public static class Wart_netto_type3 extends XiStandIn.Value {
		public void setWart_netto_type2(BigDecimal value) { this.value = value; }
	}

	public static class Ilosc_type1 extends XiStandIn.Value {
		public void setIlosc_type0(BigDecimal value) { this.value = value; }
	}

	public static class Korekta_type1 extends XiStandIn.Value {
		/**
		 * The isRegisterValue flag is ignored, so no value is recorded for later lookup. The
		 * generated Axis2 ADB type behaves differently: its constructor puts the value into the
		 * type's value table when the flag is true.
		 */
		public Korekta_type1(String value, boolean isRegisterValue) { this.value = value; }
	}

	public static class Zaliczka_type1 extends XiStandIn.Value {
		/**
		 * As with Korekta_type1, the isRegisterValue flag is ignored here, whereas the generated
		 * Axis2 ADB constructor registers the value in its table when the flag is true.
		 */
		public Zaliczka_type1(String value, boolean isRegisterValue) { this.value = value; }
	}

	public static class FakturaRES {
		Faktura_response response;

		public Faktura_response getFakturaRES() { return response; }
	}

	public static class Faktura_response extends XiStandIn.Record {
		public Komunikaty_type0 getKomunikaty() { return (Komunikaty_type0) get("Komunikaty"); }
		public String getNrFaktury() { return str("NrFaktury"); }
		public String getOpis() { return str("Opis"); }
		public Pozycje_type0 getPozycje() { return (Pozycje_type0) get("Pozycje"); }
		public String getRokFiskalny() { return str("RokFiskalny"); }
		public String getStatus() { return str("Status"); }
		public String getWaluta() { return str("Waluta"); }
		public String getWarunkiPlatnosci() { return str("WarunkiPlatnosci"); }
	}

	public static class Pozycje_type0 extends XiStandIn.Record {
		public Pozycja_type0[] getPozycja() { return items.toArray(new Pozycja_type0[0]); }
	}

	public static class Pozycja_type0 extends XiStandIn.Record {
		public String getDekretacja() { return str("Dekretacja"); }
		public BigDecimal getIlosc() { return (BigDecimal) get("Ilosc"); }
		public String getJednostka() { return str("Jednostka"); }
		public String getKod_podatku() { return str("Kod_podatku"); }
		public String getKonto_KG() { return str("Konto_KG"); }
		public String getNr_MPK() { return str("Nr_MPK"); }
		public String getNr_materialu() { return str("Nr_materialu"); }
		public String getNr_pozycji() { return str("Nr_pozycji"); }
		public String getNr_zamowienia() { return str("Nr_zamowienia"); }
		public String getOpis_materialu() { return str("Opis_materialu"); }
		public String getPoz_zamow() { return str("Poz_zamow"); }
		public String getStatus() { return str("Status"); }
		public String getStatus_opis() { return str("Status_opis"); }
		public String getTekst_pozycji() { return str("Tekst_pozycji"); }
		public BigDecimal getWart_netto() { return (BigDecimal) get("Wart_netto"); }
	}

	public static class Komunikaty_type0 extends XiStandIn.Record {
		public String[] getKomunikat() { return items.toArray(new String[0]); }
	}
}
