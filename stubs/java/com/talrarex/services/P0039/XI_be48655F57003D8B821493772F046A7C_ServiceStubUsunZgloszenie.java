/*
 * Stand-in for the SAP XI service iF_MPM_USUNZGLOSZ_OUT (SAP ERP deletes or closes lines of a purchase
 * requisition): the Axis2 client stub with the request and response types that UsunZgloszenie uses.
 * The operation makes no network call, it answers from the request:
 * - required fields (those every caller always fills): NrZglosz and at least one line (Pozycje); on
 *   each line NrPozycji;
 * - each empty one gives a message naming it, and the answer is Status E;
 * - else Status S and one message per line echoing it as deleted (Usun X) or closed (Zamknij X).
 */
package com.talrarex.services.P0039;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.log4j.Logger;

public class XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie extends Stub {

	private static Logger log = Logger.getLogger(XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.class);

	public XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie() throws AxisFault {
		_serviceClient = XiStandIn.serviceClient();
	}

	public UsunZgloszZapotrzRESE iF_MPM_USUNZGLOSZ_OUT(UsunZgloszZapotrzREQE usunZgloszZapotrzREQE) throws RemoteException {
		UsunZgloszZapotrzREQ request = usunZgloszZapotrzREQE.request == null ? new UsunZgloszZapotrzREQ() : usunZgloszZapotrzREQE.request;
		List<String> messages = new ArrayList<String>();
		List<String> done = new ArrayList<String>();
		XiStandIn.checkRequired(request, "", messages, "NrZglosz");
		if (request.items.isEmpty())
			messages.add("Brak wartości pola obowiązkowego: Pozycje");
		for (int i = 0; i < request.items.size(); i++) {
			Pozycje_type0 line = (Pozycje_type0) request.items.get(i);
			if (XiStandIn.checkRequired(line, "Pozycja " + (i + 1) + ": ", messages, "NrPozycji"))
				done.add("Pozycja " + line.str("NrPozycji") + ": " + ("X".equals(line.str("Usun")) ? "usunięta"
						: "X".equals(line.str("Zamknij")) ? "zamknięta" : "bez zmian"));
		}
		boolean bOk = messages.isEmpty();
		if (bOk)
			messages.addAll(done);
		else
			messages.add("Zgłoszenie zapotrzebowania nie zostało zmienione");
		UsunZgloszZapotrzRES response = new UsunZgloszZapotrzRES();
		response.put("Status", bOk ? "S" : "E");
		for (String sMessage : messages) {
			Komunikaty_type0 komunikat = new Komunikaty_type0();
			komunikat.put("Komunikat", sMessage);
			response.items.add(komunikat);
		}
		log.debug("iF_MPM_USUNZGLOSZ_OUT: " + request + " -> " + response);
		UsunZgloszZapotrzRESE rese = new UsunZgloszZapotrzRESE();
		rese.response = response;
		return rese;
	}

	public static class UsunZgloszZapotrzREQE {
		UsunZgloszZapotrzREQ request;

		public void setUsunZgloszZapotrzREQ(UsunZgloszZapotrzREQ request) { this.request = request; }
	}

	public static class UsunZgloszZapotrzREQ extends XiStandIn.Record {
		public void setNrZglosz(String value) { put("NrZglosz", value); }
		public void addPozycje(Pozycje_type0 pozycje) { items.add(pozycje); }
	}

	public static class Pozycje_type0 extends XiStandIn.Record {
		public void setNrPozycji(String value) { put("NrPozycji", value); }
		public void setUsun(String value) { put("Usun", value); }
		public void setZamknij(String value) { put("Zamknij", value); }
	}

	public static class UsunZgloszZapotrzRESE {
		UsunZgloszZapotrzRES response;

		public UsunZgloszZapotrzRES getUsunZgloszZapotrzRES() { return response; }
	}

	public static class UsunZgloszZapotrzRES extends XiStandIn.Record {
		/**
		 * Always an array, empty when there are no messages, where a generated ADB getter gives
		 * null for an unset element.
		 */
		public Komunikaty_type0[] getKomunikaty() { return items.toArray(new Komunikaty_type0[0]); }
		public String getStatus() { return str("Status"); }
	}

	public static class Komunikaty_type0 extends XiStandIn.Record {
		public String getKomunikat() { return str("Komunikat"); }
	}
}
