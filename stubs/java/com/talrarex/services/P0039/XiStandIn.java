/*
 * Stand-in for SAP PI (XI) and SAP ERP behind the XI service stubs of this package: what the stubs
 * share. A real ServiceClient of the served Axis2 built without any network call, the requests and
 * responses as named values, the check of the required fields of a request (one message naming each
 * empty one) and the document numbers, taken from counters kept in the database.
 */
package com.talrarex.services.P0039;

import com.valdador.pwfl.database.sequence.SequenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public class XiStandIn {

	private static ConfigurationContext context;

	/** A ServiceClient as Axis2 builds it, on an empty configuration: nothing is read from the network. */
	static synchronized ServiceClient serviceClient() throws AxisFault {
		if (context == null)
			context = ConfigurationContextFactory.createEmptyConfigurationContext();
		// With a null AxisService, Axis2 makes an anonymous service, and no endpoint address is
		// set in the options. A generated stub builds the client on its own service description
		// and sets its service's endpoint.
		return new ServiceClient(context, null);
	}

	/** The next number of a SAP document kind: its prefix and the counter's value on 8 digits. */
	static String nextNumber(String sCounter, String sPrefix) {
		return sPrefix + String.format("%08d", SequenceUtils.nextValue(sCounter));
	}

	static String year(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date == null ? new Date() : date);
		return String.valueOf(calendar.get(Calendar.YEAR));
	}

	static boolean isEmpty(Object value) {
		if (value instanceof Value)
			return isEmpty(((Value) value).value);
		if (value instanceof Record)
			return ((Record) value).items.isEmpty() && ((Record) value).values.isEmpty();
		return value == null || value.toString().trim().equals("");
	}

	/** Adds to the messages one message for each named field of the record that is empty; true if none. */
	static boolean checkRequired(Record record, String sWhere, List<String> messages, String... names) {
		boolean bOk = true;
		for (String sName : names) {
			if (isEmpty(record == null ? null : record.get(sName))) {
				messages.add(sWhere + "Brak wartości pola obowiązkowego: " + sName);
				bOk = false;
			}
		}
		return bOk;
	}

	/**
	 * SAP's answer to an invoice (or, with bChange, to a change of a posted invoice): checks the required
	 * fields, echoes the lines with their status and, when nothing is missing, gives the document number
	 * (a new one from the counter, or the changed invoice's own) and its fiscal year; status OK or ERROR.
	 */
	static void answerInvoice(Record faktura, boolean bChange, Record response, Record komunikaty, Record pozycje,
			Supplier<? extends Record> newLine) {
		if (faktura == null)
			faktura = new Record();
		List<String> messages = new ArrayList<String>();
		boolean bDelete = bChange && "10".equals(faktura.str("Status"));
		if (bChange)
			checkRequired(faktura, "", messages, "NrFakturySAP", "RokFiskalny");
		if (!bDelete)
			checkRequired(faktura, "", messages, "DataFaktury", "DataWplywu", "DataSprzedazy", "Dostawca", "NrFakturyMPM",
					"JednGosp", "FormaPlatnosci", "Waluta", "KwotaBrutto", "KwotaNetto");
		Record lines = (Record) faktura.get("Pozycje");
		for (int i = 0; lines != null && i < lines.items.size(); i++) {
			Record line = (Record) lines.items.get(i);
			String sNr = isEmpty(line.get("Nr_poz_fakt")) ? String.valueOf(i + 1) : line.str("Nr_poz_fakt");
			List<String> lineMessages = new ArrayList<String>();
			boolean bOk = checkRequired(line, "Pozycja " + sNr + ": ", lineMessages, "Nr_poz_fakt", "Ilosc", "Wart_netto");
			Record answer = newLine.get();
			answer.values.putAll(line.plain());
			answer.put("Nr_pozycji", line.str("Nr_poz_fakt"));
			answer.put("Konto_KG", line.str("Konto_kg"));
			answer.put("Status", bOk ? "S" : "E");
			answer.put("Status_opis", bOk ? "Pozycja przyjęta" : String.join("; ", lineMessages));
			pozycje.items.add(answer);
			messages.addAll(lineMessages);
		}
		String sNr = "";
		String sRok = "";
		String sOpis = "Faktura nie została " + (bChange ? "zmieniona" : "zaksięgowana");
		if (messages.isEmpty()) {
			sNr = bChange ? faktura.str("NrFakturySAP") : nextNumber("SAP_FAKTURA", "51");
			sRok = bChange ? faktura.str("RokFiskalny") : year((Date) faktura.get("DataFaktury"));
			sOpis = "Faktura " + sNr + "/" + sRok + (bDelete ? " usunięta" : bChange ? " zmieniona" : " zaksięgowana");
		}
		messages.add(sOpis);
		komunikaty.items.addAll(messages);
		response.put("Status", sNr.equals("") ? "ERROR" : "OK");
		response.put("NrFaktury", sNr);
		response.put("RokFiskalny", sRok);
		response.put("Opis", sOpis);
		response.put("Waluta", faktura.str("Waluta"));
		response.put("WarunkiPlatnosci", faktura.str("WarunkiPlatnosci"));
		response.put("Komunikaty", komunikaty);
		if (lines != null)
			response.put("Pozycje", pozycje);
	}

	/** A request or response of SAP: its named fields and its repeated elements. */
	public static class Record {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		final List<Object> items = new ArrayList<Object>();

		void put(String sName, Object value) {
			values.put(sName, value);
		}

		Object get(String sName) {
			return values.get(sName);
		}

		/** The field as plain text (a typed value is unwrapped); null if not set. */
		String str(String sName) {
			Object value = values.get(sName);
			if (value instanceof Value)
				value = ((Value) value).value;
			return value == null ? null : value.toString();
		}

		/** The record's fields with the typed values unwrapped. */
		Map<String, Object> plain() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : values.entrySet())
				map.put(entry.getKey(), entry.getValue() instanceof Value ? ((Value) entry.getValue()).value : entry.getValue());
			return map;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + values + (items.isEmpty() ? "" : items.toString());
		}
	}

	/** A typed simple value of SAP (amount, quantity, flag). */
	public static class Value {
		Object value;

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}
}
