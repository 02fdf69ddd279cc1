/*
 * Stand-in for the SAP XI service iF_MPM_PZ_OUT (SAP ERP posts a goods receipt, PZ, against a purchase
 * order): the Axis2 client stub with the request and response types that PZ, SAPInterfaceVariablePZ
 * and SAPInterfaceVariableFakturaRozbiezna use. The operation makes no network call, it answers from
 * the request:
 * - required fields (those every caller always fills): NrZam, DataPrzyj and at least one line
 *   (Pozycje); on each line NrPoz, Ilosc, Jedn;
 * - each empty one gives a message in Komunikaty naming it, and the answer is Status E with no document
 *   number (PZ then marks the export as failed);
 * - else Status S, NrDok "50" + the database counter SAP_PZ on 8 digits, RokFisk the year of DataPrzyj,
 *   and one message per line echoing what was received.
 */
package com.talrarex.services.P0039;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.log4j.Logger;

public class XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ extends Stub {

	private static Logger log = Logger.getLogger(XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.class);

	public XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ() throws AxisFault {
		_serviceClient = XiStandIn.serviceClient();
	}

	public PrzyjZamRES iF_MPM_PZ_OUT(PrzyjZamREQ przyjZamREQ) throws RemoteException {
		PZ_REQ request = przyjZamREQ.request == null ? new PZ_REQ() : przyjZamREQ.request;
		List<String> messages = new ArrayList<String>();
		List<String> received = new ArrayList<String>();
		XiStandIn.checkRequired(request, "", messages, "NrZam", "DataPrzyj");
		if (request.items.isEmpty())
			messages.add("Brak wartości pola obowiązkowego: Pozycje");
		for (int i = 0; i < request.items.size(); i++) {
			Pozycje_type0 line = (Pozycje_type0) request.items.get(i);
			String sNr = XiStandIn.isEmpty(line.get("NrPoz")) ? String.valueOf(i + 1) : line.str("NrPoz");
			if (XiStandIn.checkRequired(line, "Pozycja " + sNr + ": ", messages, "NrPoz", "Ilosc", "Jedn"))
				received.add("Pozycja " + sNr + ": przyjęto " + line.str("Ilosc") + " " + line.str("Jedn")
						+ ("X".equals(line.str("DostZakoncz")) ? ", dostawa zakończona" : ""));
		}
		PZ_RES response = new PZ_RES();
		if (messages.isEmpty()) {
			String sNrDok = XiStandIn.nextNumber("SAP_PZ", "50");
			String sData = request.str("DataPrzyj");
			messages.addAll(received);
			messages.add("Przyjęcie " + sNrDok + " do zamówienia " + request.str("NrZam") + " zaksięgowane");
			response.put("NrDok", sNrDok);
			response.put("RokFisk", sData.matches("\\d{4}.*") ? sData.substring(0, 4) : XiStandIn.year(null));
			response.put("Status", "S");
		} else {
			messages.add("Przyjęcie nie zostało zaksięgowane");
			response.put("NrDok", "");
			response.put("RokFisk", "");
			response.put("Status", "E");
		}
		Komunikaty_type0 komunikaty = new Komunikaty_type0();
		komunikaty.items.addAll(messages);
		response.put("Komunikaty", komunikaty);
		log.debug("iF_MPM_PZ_OUT: " + request + " -> " + response);
		PrzyjZamRES res = new PrzyjZamRES();
		res.response = response;
		return res;
	}

	public static class PrzyjZamREQ {
		PZ_REQ request;

		public void setPrzyjZamREQ(PZ_REQ request) { this.request = request; }
	}

	public static class PZ_REQ extends XiStandIn.Record {
		public void setNrZam(String value) { put("NrZam", value); }
		public void setDataPrzyj(String value) { put("DataPrzyj", value); }
		public void addPozycje(Pozycje_type0 pozycje) { items.add(pozycje); }
	}

	public static class Pozycje_type0 extends XiStandIn.Record {
		public void setDostZakoncz(String value) { put("DostZakoncz", value); }
		public void setIlosc(Ilosc_type1 value) { put("Ilosc", value); }
		public void setJedn(String value) { put("Jedn", value); }
		public void setNrPoz(String value) { put("NrPoz", value); }
	}

	public static class Ilosc_type1 extends XiStandIn.Value {
		public void setIlosc_type0(BigDecimal value) { this.value = value; }
	}

	public static class PrzyjZamRES {
		PZ_RES response;

		public PZ_RES getPrzyjZamRES() { return response; }
	}

	public static class PZ_RES extends XiStandIn.Record {
		public Komunikaty_type0 getKomunikaty() { return (Komunikaty_type0) get("Komunikaty"); }
		public String getNrDok() { return str("NrDok"); }
		public String getRokFisk() { return str("RokFisk"); }
		public String getStatus() { return str("Status"); }
	}

	public static class Komunikaty_type0 extends XiStandIn.Record {
		/**
		 * Always an array, empty when there are no messages, where a generated ADB getter gives
		 * null for an unset element.
		 */
		public String[] getKomunikat() { return items.toArray(new String[0]); }
	}

	public static class StandardMessageFault extends XiStandIn.Record {
	}
}
