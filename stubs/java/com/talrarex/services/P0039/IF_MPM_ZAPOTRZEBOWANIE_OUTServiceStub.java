/*
 * Stand-in for the SAP XI service IF_MPM_ZAPOTRZEBOWANIE_OUT (SAP ERP creates or changes a purchase
 * requisition): the Axis2 client stub with the request and response types that Zgloszenie and
 * SAPInterfaceVariableZgloszenie use. The operation makes no network call, it answers from the request:
 * - required fields (those every caller always fills): DataRealizacji and at least one line (Pozycje);
 *   on each line NrPozycji, Zaklad, Ilosc, JednMiary, Opis, Waluta, WartoscNetto, Zlecajacy;
 * - each empty one gives a message in Komunikaty naming it, and the answer is Status E with no document
 *   number (the export jobs take any status but S or OK as a failure);
 * - else Status S and NrDoc: the requisition's own number when the request names one (a change), else
 *   "10" + the database counter SAP_ZAPOTRZEBOWANIE on 8 digits;
 * - StatusPozycji echoes each line: its number, its Opis and its status (S, or E if a field is missing).
 */
package com.talrarex.services.P0039;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.log4j.Logger;

public class IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub extends Stub {

	private static Logger log = Logger.getLogger(IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.class);

	public IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub() throws AxisFault {
		_serviceClient = XiStandIn.serviceClient();
	}

	public ZgloszZapotrzRESE IF_MPM_ZAPOTRZEBOWANIE_OUT(ZgloszZapotrzREQE zgloszZapotrzREQE) throws RemoteException {
		ZgloszZapotrzREQ request = zgloszZapotrzREQE.request == null ? new ZgloszZapotrzREQ() : zgloszZapotrzREQE.request;
		List<String> messages = new ArrayList<String>();
		XiStandIn.checkRequired(request, "", messages, "DataRealizacji", "Pozycje");
		Pozycje_type0 lines = (Pozycje_type0) request.get("Pozycje");
		StatusPozycji_type0 statusPozycji = new StatusPozycji_type0();
		for (int i = 0; lines != null && i < lines.items.size(); i++) {
			PozycjaZgloszenia line = (PozycjaZgloszenia) lines.items.get(i);
			String sNr = XiStandIn.isEmpty(line.get("NrPozycji")) ? String.valueOf(i + 1) : line.str("NrPozycji");
			boolean bOk = XiStandIn.checkRequired(line, "Pozycja " + sNr + ": ", messages, "NrPozycji", "Zaklad", "Ilosc",
					"JednMiary", "Opis", "Waluta", "WartoscNetto", "Zlecajacy");
			Pozycja_type0 status = new Pozycja_type0();
			status.put("NrPozycji", line.str("NrPozycji"));
			status.put("Opis", line.str("Opis"));
			status.put("Status", bOk ? "S" : "E");
			statusPozycji.items.add(status);
		}
		ZgloszZapotrzRES response = new ZgloszZapotrzRES();
		if (messages.isEmpty()) {
			boolean bChange = !XiStandIn.isEmpty(request.get("NrZapotrzSAP"));
			String sNrDoc = bChange ? request.str("NrZapotrzSAP") : XiStandIn.nextNumber("SAP_ZAPOTRZEBOWANIE", "10");
			messages.add("Zapotrzebowanie " + sNrDoc + (bChange ? " zmienione" : " utworzone"));
			response.put("NrDoc", sNrDoc);
			response.put("Status", "S");
		} else {
			messages.add("Zapotrzebowanie nie zostało zapisane");
			response.put("NrDoc", "");
			response.put("Status", "E");
		}
		Komunikaty_type0 komunikaty = new Komunikaty_type0();
		komunikaty.items.addAll(messages);
		response.put("Komunikaty", komunikaty);
		response.put("StatusPozycji", statusPozycji);
		log.debug("IF_MPM_ZAPOTRZEBOWANIE_OUT: " + request + " -> " + response);
		ZgloszZapotrzRESE rese = new ZgloszZapotrzRESE();
		rese.response = response;
		return rese;
	}

	public static class ZgloszZapotrzREQE {
		ZgloszZapotrzREQ request;

		public void setZgloszZapotrzREQ(ZgloszZapotrzREQ request) { this.request = request; }
	}

	public static class ZgloszZapotrzREQ extends XiStandIn.Record {
		public void setDataRealizacji(Date value) { put("DataRealizacji", value); }
		public void setMiejsceDostawy(MiejsceDost value) { put("MiejsceDostawy", value); }
		public void setNrDostawcy(String value) { put("NrDostawcy", value); }
		public void setNrZapotrzSAP(String value) { put("NrZapotrzSAP", value); }
		public void setPozycje(Pozycje_type0 value) { put("Pozycje", value); }
		public void setTekst(String value) { put("Tekst", value); }
		public void setZakupAwar(String value) { put("ZakupAwar", value); }
	}

	public static class MiejsceDost extends XiStandIn.Record {
		public void setKod_poczt(String value) { put("Kod_poczt", value); }
		public void setKraj(String value) { put("Kraj", value); }
		public void setMiasto(String value) { put("Miasto", value); }
		public void setNazwa(String value) { put("Nazwa", value); }
		public void setUlica(String value) { put("Ulica", value); }
	}

	public static class Pozycje_type0 extends XiStandIn.Record {
		public void addPozycja(PozycjaZgloszenia pozycja) { items.add(pozycja); }
	}

	public static class PozycjaZgloszenia extends XiStandIn.Record {
		public void setDaneDostawcy(String value) { put("DaneDostawcy", value); }
		public void setDataDost(String value) { put("DataDost", value); }
		public String getDataDost() { return str("DataDost"); }
		public void setIlosc(Ilosc_type1 value) { put("Ilosc", value); }
		public void setJednMiary(String value) { put("JednMiary", value); }
		public void setMaterial(String value) { put("Material", value); }
		public void setNrMPK(String value) { put("NrMPK", value); }
		public void setNrPozycji(String value) { put("NrPozycji", value); }
		public void setNrPSP(String value) { put("NrPSP", value); }
		public void setNrZlecenia(String value) { put("NrZlecenia", value); }
		public void setOpis(String value) { put("Opis", value); }
		public void setSklad(String value) { put("Sklad", value); }
		public void setTypDekretacji(String value) { put("TypDekretacji", value); }
		public void setWaluta(String value) { put("Waluta", value); }
		public void setWartoscNetto(String value) { put("WartoscNetto", value); }
		public void setZaklad(String value) { put("Zaklad", value); }
		public void setZlecajacy(String value) { put("Zlecajacy", value); }
	}

	public static class Ilosc_type1 extends XiStandIn.Value {
		public void setIlosc_type0(BigDecimal value) { this.value = value; }
	}

	public static class ZgloszZapotrzRESE {
		ZgloszZapotrzRES response;

		public ZgloszZapotrzRES getZgloszZapotrzRES() { return response; }
	}

	public static class ZgloszZapotrzRES extends XiStandIn.Record {
		public Komunikaty_type0 getKomunikaty() { return (Komunikaty_type0) get("Komunikaty"); }
		public String getNrDoc() { return str("NrDoc"); }
		public String getStatus() { return str("Status"); }
		public StatusPozycji_type0 getStatusPozycji() { return (StatusPozycji_type0) get("StatusPozycji"); }
	}

	public static class Komunikaty_type0 extends XiStandIn.Record {
		/**
		 * Always an array, empty when there are no messages; a generated ADB getter gives null for
		 * an array element that was never set.
		 */
		public String[] getKomunikat() { return items.toArray(new String[0]); }
	}

	public static class StatusPozycji_type0 extends XiStandIn.Record {
		/**
		 * Also never null here: an answer with no lines gives an empty array.
		 */
		public Pozycja_type0[] getPozycja() { return items.toArray(new Pozycja_type0[0]); }
	}

	public static class Pozycja_type0 extends XiStandIn.Record {
		public String getNrPozycji() { return str("NrPozycji"); }
		public String getOpis() { return str("Opis"); }
		public String getStatus() { return str("Status"); }
	}
}
