/*
 * Exposes Spring MVC endpoints under /custom/faktury_agri that answer validation and lookup
 * requests from invoice forms, each returning a small map or list serialised into the response
 * body. Most handlers put a parameterised query into an SQLBuilder, run it through an SQLFinder
 * from FinderFactory, and reduce the rows to a single value under a key such as "message",
 * "wartosc", "ilosc" or "termin". The other handlers pass their inputs to P0039Tools,
 * P0039CheckInvoiceStatus or ProcessService and map the result to string flags. The only field is
 * a static logger, so no handler keeps state between requests and they may be called in any order.
 */
package com.valdador.pwfl.servlet.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.faktury.P0039CheckInvoiceStatus;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping (value="/custom/faktury_agri")
public class FakturyController {
	// Shared static logger and the class's only field, so every request works purely from its own
	// parameters.
	private static Logger log = Logger.getLogger(FakturyController.class);
	
	// Takes the second character of kod (index 1, so "X7123" gives "7") and answers true when
	// pm_cust_jednostki has a row whose kod equals jednostka and whose kod_litera equals that
	// character. kod needs at least two characters, or substring throws before any query runs.
	@RequestMapping(value="CheckBarcodeAndOrganization")
	public @ResponseBody Map<String, Object> CheckBarcodeAndOrganization(@RequestParam String kod, @RequestParam String jednostka)
	{
		
		String kodLitera = kod.substring(1, 2);
		
		Boolean answer = false;
		
		// The named parameter :kod carries the extracted letter and is compared with kod_litera,
		// while :jednostka is compared with the kod column, so the map keys below must match these
		// placeholder names, not the column names.
		String sQuery = "SELECT kod FROM pm_cust_jednostki WHERE kod = :jednostka AND kod_litera = :kod";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		
		Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("kod", kodLitera);
		hmWhereCondition.put("jednostka", jednostka);
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String,Object>> listOfContractors = finder.find(builder);
		
		// Any number of matching rows counts as a match; the selected value itself is never read.
		if (listOfContractors.size() > 0)
		{
			answer = true;
		}
		
		Map<String, Object> response_object = new HashMap<String, Object>();
		response_object.put("message", answer);
		return response_object;			
				

	}
	
	// Gives a three-valued answer. It is false when tab_kraje_ue has no kol_kraj column, null when
	// the record lookup returns null, true when at least one record has kol_kraj equal to kraj,
	// and false otherwise.
	@RequestMapping(value="CheckIfCountryIsInUe")
	public @ResponseBody Map<String, Object> CheckIfCountryIsInUe(@RequestParam String kraj)
	{
		Boolean answer = false;
		
		// When the column is absent the lookup is skipped and the initial false is returned, so a
		// missing table reads the same as a country not on the list.
		if(VColumn.exists("tab_kraje_ue", "kol_kraj"))
		{	
			ArrayList<Record> alRec = VRecord.getRecordsWhere("tab_kraje_ue", "kol_kraj", kraj);	
					
			if (alRec == null)
			{
				// Null is sent as the message so the client can tell a failed lookup apart from a
				// plain "not found".
				answer = null;
			}
			else
			{
				if (alRec.size() > 0)
				{
					answer = true;
				}
				else
				{
					answer = false;
				}
			}
		}

		Map<String, Object> response_object = new HashMap<String, Object>();
		response_object.put("message", answer);
		return response_object;	
	}
	
	// Looks for another correction ('korekta') invoice with the same nr_faktury and
	// nr_dostawcy_sap whose activity is at 'rejestracja' in state 1000001 or 1000003. It returns
	// that row's id_dokumentu, or an empty string when there is none.
	@RequestMapping (value = "CheckIfKorektaExist")
	public @ResponseBody Map<String, Object> CheckIfKorektaExist(@RequestParam String activityId, @RequestParam String numer, @RequestParam String dostawca)
	{
		String answer = null;

		// The Activities.Id != :activityId condition leaves out the activity making the request,
		// so a document is never reported as a duplicate of itself.
		String sQuery = "SELECT id_dokumentu FROM pm_idx_agri_fakt LEFT JOIN Activities on pm_idx_agri_fakt.processId = Activities.ProcessId WHERE ActivityDefinitionId='rejestracja' AND State IN ('1000001','1000003') AND typ_faktury='korekta' AND nr_faktury=:numer AND nr_dostawcy_sap = :dostawca AND Activities.Id != :activityId";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("id_dokumentu", StandardBasicTypes.STRING);
	
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("numer", numer);
		hmWhereCondition.put("dostawca", dostawca);
		hmWhereCondition.put("activityId", activityId);
	
		builder.setParameters(hmWhereCondition);
	
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfContractors = finder.find(builder);
	
		if (listOfContractors.size() > 0)
		{
			// Only the first row's id is returned; with no ORDER BY, which of several matches
			// comes first is up to the database.
			answer = (String) listOfContractors.get(0).get("id_dokumentu");
		}
		else
		{
			// An empty string rather than null signals "no other correction", so the client always
			// receives a string.
			answer = "";
		}
		
		Map<String, Object> response_object = new HashMap<String, Object>();
		response_object.put("message", answer);
		
		return response_object;
	}
	
	// Answers true when pm_cust_fakt_naglowek holds a header with this SAP invoice number and
	// fiscal year whose status is "99" or "98", and false otherwise. Both statuses are bound as
	// strings.
	@RequestMapping (value = "CheckInvoiceInSap")
	public @ResponseBody Map<String, Object> CheckInvoiceInSap(@RequestParam String numer, @RequestParam String rok)
	{
		log.debug("numer: "+numer+", rok fiskalny: "+rok);
		Boolean answer = null;

		String sQuery = "SELECT nr_faktury_sap FROM pm_cust_fakt_naglowek WHERE nr_faktury_sap = :numer AND rok_fiskalny = :rok AND (status = :status OR status = :status2)";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("nr_faktury_sap",StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("numer", numer);
		hmWhereCondition.put("rok", rok);
		hmWhereCondition.put("status", "99");
		hmWhereCondition.put("status2", "98");
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfContractors = finder.find(builder);
		
		if (listOfContractors.size() > 0)
		{
			answer = true;
		}
		else
		{
			answer = false;
		}
		
		Map<String, Object> response_object = new HashMap<String,Object>();
		response_object.put("message", answer);
		
		return response_object;
	}
	// Here numer is a document id, not a SAP number. The index row is joined to its header through
	// nr_faktury_sap, and the answer is true only when a linked header has status "99", which is
	// narrower than the two statuses CheckInvoiceInSap accepts.
	@RequestMapping (value = "CheckInvoiceStatusInSap")
	public @ResponseBody Map<String, Object> CheckInvoiceStatusInSap(@RequestParam String numer)
	{
		Boolean answer = null;

		String sQuery = " select distinct fn.nr_faktury_sap as nr_faktury_sap from pm_idx_agri_fakt fakt "+
				 " join pm_cust_fakt_naglowek fn on fakt.nr_faktury_sap = fn.nr_faktury_sap "+
				 " where id_dokumentu = :numer "+
				 " AND (fn.status = :status)";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("nr_faktury_sap",StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("numer", numer);
		hmWhereCondition.put("status", "99");
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfContractors = finder.find(builder);
		
		if (listOfContractors.size() > 0)
		{
			answer = true;
		}
		else
		{
			answer = false;
		}
		
		Map<String, Object> response_object = new HashMap<String,Object>();
		response_object.put("message", answer);
		
		return response_object;
	}
	
	// Checks whether amounts already requested against one order, plus the current kwota, stay
	// within the order's kwota_zaliczki total. The result key "wartosc" holds CANNOT for several
	// semicolon-separated orders, ERROR on any exception, EMPTY when the total rounds to zero,
	// FALSE when the sum exceeds it, and TRUE otherwise.
	@RequestMapping (value = "CheckWartoscZamowien")
	public @ResponseBody Map<String, Object> CheckWartoscZamowien(@RequestParam String numer, @RequestParam String kwota, 
			@RequestParam String proces, @RequestParam String processid)
	{
		log.debug("numer: "+numer+", kwota: "+kwota+", proces "+proces+", processid: "+processid);
		//wynik: EMPTY, ERROR, CANNOT, TRUE, FALSE
		
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		// The check works on a single order only, so any list of orders is answered CANNOT without
		// touching the database.
		if (numer.indexOf(";")>=0)
		{
			response_object.put("wartosc", "CANNOT");
		}
		else
		{
			try
			{
				Double suma = new Double("0");
				
				String sQuery = null;
				// For proces "zaliczka", in any letter case, the query sums other non-cancelled
				// advance-request processes for this order. For any other proces it sums
				// 'proforma' invoices for the order whose dzialanie is 'Zakończenie procesu'.
				if (proces.compareToIgnoreCase("zaliczka") == 0)
				{
					// The NOT IN subquery drops any process that also has a row of the same kind
					// for a different order, so multi-order processes are not counted. processId
					// != :PROCID drops the current process, whose amount arrives separately as
					// kwota.
					sQuery = "SELECT DISTINCT SUM(wartosc_netto) as suma FROM pm_idx_agri_fakt WHERE processId NOT IN "
							+ "(SELECT DISTINCT processId FROM pm_idx_agri_fakt WHERE wybor_procesu='Wniosek o zapłacenie zaliczki' "
							+ "AND t1_nr_zamowienia != :zamowienie ) AND processId != :PROCID "
							+ "AND wybor_procesu='Wniosek o zapłacenie zaliczki' AND t1_nr_zamowienia = :zamowienie "
							+ "AND status_procesu != 'Anulowano'";
				}
				else
				{
					sQuery = "SELECT DISTINCT SUM(wartosc_netto) as suma FROM pm_idx_agri_fakt WHERE processId NOT IN "
							+ "(SELECT DISTINCT processId FROM pm_idx_agri_fakt WHERE typ_faktury='proforma' "
							+ "AND t1_nr_zamowienia != :zamowienie ) AND processId != :PROCID "
							+ "AND typ_faktury='proforma' AND t1_nr_zamowienia = :zamowienie "
							+ "AND dzialanie='Zakończenie procesu'";
				}
				
				SQLBuilder builder = new SQLBuilder(sQuery);
				// SUM is read as a STRING scalar and parsed below, so a SUM over no rows is
				// skipped by the null, empty and "null" checks instead of being added.
				builder.addScalar("suma", StandardBasicTypes.STRING);
				
				Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
				hmWhereCondition.put("zamowienie", numer);
				hmWhereCondition.put("PROCID", processid);
				
				builder.setParameters(hmWhereCondition);
				SQLFinder finder = FinderFactory.getSQLFinder();
				
				List<Map<String, Object>> listOfMaps = finder.find(builder);
				
				// kwota must parse with a dot decimal separator. A value such as "12,5" or an
				// empty string throws, and the outer catch turns that into ERROR.
				Double obecnaKwota = new Double(kwota);
				suma = suma+obecnaKwota;				
				
				// A SUM without GROUP BY yields one row, so only a one-row result is added to the
				// current amount.
				if ((listOfMaps != null) && (listOfMaps.size() == 1))
				{
					String suma_str = (String) listOfMaps.get(0).get("suma");
					
					if ((suma_str != null) && (!suma_str.equals("")) && (!suma_str.equalsIgnoreCase("null")))
					{
						try
						{
							// An unparseable stored sum is logged and ignored, leaving suma equal
							// to the current kwota alone.
							suma = suma + Double.parseDouble(suma_str);
						}
						catch (Exception e)
						{
							log.error(e);
						}
					}
				}
				// The rounding that follows cuts suma to two decimals, so floating-point noise
				// such as 1000.0000001 does not decide the comparison against the order total.
				log.debug("suma: "+suma);
				//obsluga dla zaokrągleń
				suma = Math.round(suma*100.0)/100.0;
				
				// kwotaZaliczki accumulates kwota_zaliczki over every row the order has in
				// pm_cust_zamowienia, starting from zero.
				Double kwotaZaliczki = new Double("0");
				
				//pobranie kwot zaliczek z zamówienia
				String query = "SELECT kwota_zaliczki FROM pm_cust_zamowienia WHERE nr_zamowienia = :ZAMOWIENIE";
				SQLBuilder builder1 = new SQLBuilder(query);
				builder1.addScalar("kwota_zaliczki", StandardBasicTypes.STRING);
				
				HashMap<String,Object> hmWhereCondition1 = new HashMap<String,Object>();
				hmWhereCondition1.put("ZAMOWIENIE", numer);
				
				builder1.setParameters(hmWhereCondition1);
				
				SQLFinder finder1 = FinderFactory.getSQLFinder();
				List<Map<String, Object>> listOfMaps1 = finder1.find(builder1);
				
				// A null result list is treated as a failure and thrown, which the outer catch
				// reports as ERROR.
				if(listOfMaps1 == null)
				{
					log.error("ListOFMaps == null");
					throw new Exception("ListOFMaps == null");
				}
				else
				{
					log.debug("listOfMaps size: "+listOfMaps1.size()+", zamowienia: "+numer);
					for (Map<String, Object> map:listOfMaps1)
					{
						log.debug("kwota_zaliczki: "+map.get("kwota_zaliczki"));
						
						Object kz = map.get("kwota_zaliczki");
						
						// Strings have commas turned into dots before parsing, so "1250,50" adds
						// 1250.5. Null, empty and "null" values are skipped, and Double values are
						// added directly.
						if(kz instanceof String)
						{
							log.debug("string");
							//podmiana przecinka
							String sKwota = ((String) kz).replace(",", ".");
							if ((sKwota != null) && (!sKwota.equalsIgnoreCase("null")) && (!sKwota.equals("")))
							{
								// A string that still fails to parse throws out of the loop and
								// the whole call answers ERROR.
								kwotaZaliczki = kwotaZaliczki + (new Double(sKwota));								
							}
							
						}
						else if((map.get("kwota_zaliczki") instanceof Double) && (kz != null))
						{
							kwotaZaliczki = kwotaZaliczki + ((Double) kz);
							
						}
					}
				}
				
				//obsluga dla zaokrągleń
				kwotaZaliczki = Math.round(kwotaZaliczki*100.0)/100.0;
				
				//zwracanie wartości
				if (kwotaZaliczki == 0)
				{
					// A zero total is reported as EMPTY rather than compared, since any positive
					// amount would otherwise count as FALSE.
					response_object.put("wartosc", "EMPTY");
				}
				else
				{
					// Equality passes: with a total of 1000.00, a sum of 1000.00 gives TRUE and
					// 1000.01 gives FALSE.
					if(suma > kwotaZaliczki)
					{
						response_object.put("wartosc", "FALSE");
					}
					else
					{
						response_object.put("wartosc", "TRUE");
					}
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				// Clearing first guarantees that ERROR is the only value returned, whatever was
				// put into the map before the failure.
				response_object.clear();
				response_object.put("wartosc", "ERROR");
			}
		}
		
		return response_object;
	}
	
	// Passes the order numbers and typ to P0039Tools and maps its answer to "TRUE" or "FALSE"
	// under "message". Any exception, including unboxing a null Boolean, leaves an empty map.
	@RequestMapping (value = "CheckZnacznikZamowien")
	public @ResponseBody Map<String, Object> CheckZnacznikZamowien(@RequestParam String numerzamowien, @RequestParam String typ)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		try
		{
			Boolean czyZnacznikZaliczkiIstnieje = P0039Tools.sprawdzCzyIstniejeZnacznikZaliczkiWZamowieniach(numerzamowien, typ);
			
			if (czyZnacznikZaliczkiIstnieje)
			{
				response_object.put("message", "TRUE");
			}
			else
			{
				response_object.put("message", "FALSE");
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			response_object.clear();
		}
		
		return response_object;
	}
	
	// Performs no lookup: it echoes pelnynumerfaktury under a key named by the desination
	// parameter, so the caller picks which field receives the value.
	@RequestMapping (value = "CopyInvoiceNumber")
	public @ResponseBody Map<String, Object> CopyInvoiceNumber(@RequestParam String pelnynumerfaktury, @RequestParam String desination)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		response_object.put(desination, pelnynumerfaktury);
		
		return response_object;
	}
	
	@RequestMapping(value="FindContractor")
	public @ResponseBody Map<String, Object> FindContractor(@RequestParam String nazwa, @RequestParam String numer, @RequestParam String nip,
			@RequestParam String miasto, @RequestParam String kod, @RequestParam String ulica,		
			@RequestParam String kraj, @RequestParam String czyblokowac){
		
		log.debug("nazwa: "+nazwa+", numer: "+numer+", nip: "+nip+", kod: "+kod+", czyblokowac: "+czyblokowac);
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		//WYNIKI:
		//1 - TRUE - znaleziono dostawcę
		//2 - FALSE - ostrzeżenie, że dostawca nie istnieje
		//3 - blokująca wiadomość - EXIST

		String numerDostawcyJednorazowego = P0039Tools.pobierzNumerDostawcyJednorazowego();
		
		//obslugiwanie sytuacji, gdzie dostawca jednorazowy jest blokowany:
		//czy dostawca jednorazowy, czyblokowac = false
		if ((numer.compareTo(numerDostawcyJednorazowego) == 0) && (czyblokowac.compareToIgnoreCase("false") == 0))
		{
			// For the one-time supplier number with czyblokowac "false", only the nip is checked
			// and every other field is the "%" wildcard. Finding any contractor with that nip
			// gives EXIST; otherwise the one-time supplier is accepted with TRUE.
			Boolean czyDostawcaIstnieje = P0039Tools.sprawdzCzyKontrahentIstnieje("%", "%", nip, "%", "%", "%", "%");
			
			if (czyDostawcaIstnieje)
			{
				response_object.put("message", "EXIST"); 
			}
			else
			{
				response_object.put("message", "TRUE");
			}
		}
		else if ((numer.compareTo(numerDostawcyJednorazowego) == 0) && (czyblokowac.compareToIgnoreCase("true") == 0))
		{
			// With czyblokowac "true" the one-time supplier is refused outright as FALSE, without
			// a lookup. Any other czyblokowac value for that number falls through to the general
			// branch below.
			response_object.put("message", "FALSE");
		}
	
		//reszta przypadków
		
		else
		{
			// In the general case every submitted field is passed to the lookup, and the answer is
			// TRUE or FALSE depending on whether a matching contractor exists.
			Boolean czyDostawcaIstnieje = P0039Tools.sprawdzCzyKontrahentIstnieje(numer, nazwa, nip, miasto, kod, ulica, kraj);
			if(czyDostawcaIstnieje)
			{
				response_object.put("message", "TRUE");					
			}
			else
			{
				response_object.put("message", "FALSE");	
			}
		}
		
		return response_object;																				
	}
	
	// Asks P0039Tools whether a document of class nazwaklasy is attached for this process and
	// activity, mapping a null answer to ERROR and true or false to TRUE or FALSE.
	@RequestMapping(value="FindDocument")
	public @ResponseBody Map<String, Object> FindDocument(@RequestParam String processid, @RequestParam String activityid, @RequestParam String nazwaklasy)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		Boolean czyDokumentPodlaczono = P0039Tools.czyPodlaczonoDokument(processid, activityid, nazwaklasy);
		
		if (czyDokumentPodlaczono == null)
		{
			response_object.put("message", "ERROR");
		}
		else
		{
			if(czyDokumentPodlaczono)
			{
				response_object.put("message", "TRUE");
			}
			else
			{
				response_object.put("message", "FALSE");
			}
		}
		return response_object;
	}
	
	// Finds other agri_fakt processes with the same invoice and supplier numbers. It returns their
	// count under "ilosc" and, under "message", up to three lines such as "1 ) Data wprowadzenia:
	// <date> <time>; Wartość: <value>". Five matches, for example, give ilosc "5" and three lines.
	@RequestMapping(value="FindDuplicates")
	public @ResponseBody Map<String, Object> FindDuplicates(@RequestParam String processId, @RequestParam String numerFaktury, @RequestParam String numerDostawcy)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		ProcessService ps = ServiceFactory.getProcessService();
		
		try
		{
			//znajduję pozostałe procesy z tą fakturą
			List<String> otherProcesses = P0039Tools.FindOtherProcesses("agri_fakt", processId, numerFaktury, numerDostawcy);
			
			// A null or empty result gives ilosc "0" and no "message" key at all.
			if (otherProcesses == null || otherProcesses.size() == 0)
			{
				response_object.put("ilosc", "0");
			}
			else
			{
				response_object.put("ilosc", String.valueOf(otherProcesses.size()));
				//wypełniam co najwyżej trzy wiersze
				int ilosc = 0;
				if (otherProcesses.size()>= 3)
				{
					ilosc = 3;
				}
				else
				{
					ilosc = otherProcesses.size();
				}
				log.debug("ilosc: "+ilosc+", otherProcessess.size(): "+otherProcesses.size());
				String temp = "";
				for (int i=0; i<ilosc; i++)
				{
					//pobieram kontekst danego procesu
					
					Map<String, Object> process = ps.getProcessContext(otherProcesses.get(i));
					
					String data_wprowadzenia = (String) process.get("data_wprowadzenia");
					String godzina_wprowadzenia = (String) process.get("godzina_wprowadzenia");
					
					String data = data_wprowadzenia.concat(" ").concat(godzina_wprowadzenia);
					
					Double wartosc = (Double) process.get("wartosc_brutto");
					
					// The newline goes only between entries, so the text has no trailing line
					// break.
					if (i > 0)
					{
						temp = temp.concat("\n");
					}
					temp = temp.concat(String.valueOf(i+1)).concat(" ) Data wprowadzenia: ").concat(data).concat("; Wartość: ").concat(P0039Tools.format2(wartosc));
				}
				response_object.put("message", temp);				
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			response_object.clear();
		}
		
		return response_object;
	}
	
	// Returns rows from pm_cust_v_zamowienia matched by note or specification number (chosen by
	// typ), by contract number, or by either. When no usable criterion is given, no query runs and
	// an empty list is returned.
	@RequestMapping(value="FindPurchaseOrders")
	public @ResponseBody List<Map<String, Object>> FindPurchaseOrders(@RequestParam String typ, @RequestParam String numer, @RequestParam String nrUmowy)
	{
		log.debug("typ: "+typ+", numer: "+numer+", nrUmowy: "+nrUmowy);
		List<Map<String, Object>> response_object = new ArrayList<Map<String, Object>>();
		try
		{
			String query = "SELECT DISTINCT nr_zamowienia, nr_dostawcy, nazwa, nip, waluta, grupa_kont, kraj, miasto, ulica, warunki_platnosci_jednostka, kod_pocztowy, jednostka, zaklad, forma_platnosci FROM pm_cust_v_zamowienia ";
			Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
			
			// When nrUmowy is present the Nota and Specyfikacja branches join the two numbers with
			// OR, so orders matching either one are returned; otherwise only the contract number
			// filters.
			if (String.valueOf(nrUmowy).compareTo("") != 0)
			{
				if(typ.compareToIgnoreCase("Nota") == 0 && String.valueOf(numer).compareTo("") != 0)
				{
					query = query + "WHERE nr_noty=:numer OR nr_umowy=:nr_umowy ORDER BY nr_zamowienia";
					hmWhereCondition.put("numer", numer);
					hmWhereCondition.put("nr_umowy", nrUmowy);
				}
				else if (typ.compareToIgnoreCase("Specyfikacja") == 0 && numer.compareTo("") != 0)
				{
					query = query + "WHERE nr_specyfikacji=:numer OR nr_umowy=:nr_umowy ORDER BY nr_zamowienia";
					hmWhereCondition.put("numer", numer);
					hmWhereCondition.put("nr_umowy", nrUmowy);
				}
				else
				{
					query = query + "WHERE nr_umowy=:nr_umowy ORDER BY nr_zamowienia";
					hmWhereCondition.put("nr_umowy", nrUmowy);
				}
			}
			else
			{
				if(typ.compareToIgnoreCase("Nota") == 0 && numer.compareTo("") != 0)
				{
					query = query + "WHERE nr_noty=:numer ORDER BY nr_zamowienia";
					hmWhereCondition.put("numer", numer);
				}
				else if (typ.compareToIgnoreCase("Specyfikacja") == 0 && numer.compareTo("") != 0)
				{
					query = query + "WHERE nr_specyfikacji=:numer ORDER BY nr_zamowienia";
					hmWhereCondition.put("numer", numer);
				}
			}
			
			// An empty condition map means no WHERE clause was added, so the unfiltered query over
			// the whole view is never run.
			if (!hmWhereCondition.isEmpty())
			{				
				SQLBuilder builder = new SQLBuilder(query);
				builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);
				builder.addScalar("nr_dostawcy", StandardBasicTypes.STRING);
				builder.addScalar("nazwa", StandardBasicTypes.STRING);
				builder.addScalar("nip", StandardBasicTypes.STRING);
				builder.addScalar("waluta", StandardBasicTypes.STRING);
				builder.addScalar("grupa_kont", StandardBasicTypes.STRING);
				builder.addScalar("kraj", StandardBasicTypes.STRING);
				builder.addScalar("miasto", StandardBasicTypes.STRING);
				builder.addScalar("ulica", StandardBasicTypes.STRING);
				builder.addScalar("warunki_platnosci_jednostka", StandardBasicTypes.STRING);
				builder.addScalar("kod_pocztowy", StandardBasicTypes.STRING);
				builder.addScalar("jednostka", StandardBasicTypes.STRING);
				builder.addScalar("zaklad", StandardBasicTypes.STRING);
				builder.addScalar("forma_platnosci", StandardBasicTypes.STRING);
				builder.setParameters(hmWhereCondition);
				
				SQLFinder finder = FinderFactory.getSQLFinder();
				
				// Each query branch ends in ORDER BY nr_zamowienia, so the list the finder returns
				// is ordered by order number.
				response_object = finder.find(builder);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// On failure the client receives an empty array rather than partial results.
			response_object.clear();
		}
		
		return response_object;		
	}
	
	// Passes the issue date and payment condition to P0039Tools.WygenerujDatePlatnosci and returns
	// its result under "termin".
	@RequestMapping(value="SetTerminPlatnosci")
	public @ResponseBody Map<String, Object> SetTerminPlatnosci(@RequestParam String dataWystawienia, @RequestParam String warunekPlatnosci)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		response_object.put("termin", P0039Tools.WygenerujDatePlatnosci(dataWystawienia, warunekPlatnosci));
		
		return response_object;
	}
	
	// Works the other way from SetTerminPlatnosci: it turns an issue date and a due date, both in
	// yyyy-MM-dd form, into a four-digit day count. A due date 30 days after issue gives "0030",
	// and one five days before gives "-0005".
	@RequestMapping(value="SetWarunekPlatnosci")
	public @ResponseBody Map<String, Object> SetWarunekPlatnosci(@RequestParam String dataWystawienia, @RequestParam String terminPlatnosci)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		// A new SimpleDateFormat is created per call because instances of that class are not
		// thread-safe and this handler can run concurrently.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		try
		{
			//pobieram daty
			Date dataWyst = sdf.parse(dataWystawienia);
			Date dataPlat = sdf.parse(terminPlatnosci);
			
			//daty zmieniam na long
			Long dataWystTime = dataWyst.getTime();
			Long dataPlatTime = dataPlat.getTime();
			
			// Rounding the fractional day count absorbs the one-hour shift across a
			// daylight-saving change in the local time zone, so 29.958 days still becomes 30.
			int dni = (int) Math.round((dataPlatTime - dataWystTime)/(1000.0*60*60*24));
			
			DecimalFormat df = new DecimalFormat("0000");
			String warunekPlatnosci = df.format(dni);
			
			response_object.put("warunek", warunekPlatnosci);
		}
		catch (Exception e)
		{
			// A parse failure is only logged, so the response has no "warunek" key.
			log.error(e.getMessage(), e);
		}
		
		return response_object;
	}
	
	// Sums wartosc_netto over every row of the listed orders and returns the total as a Double
	// string, such as "1500.5". Splitting with limit -1 keeps trailing empties, so "A;B;" binds
	// :nr0, :nr1 and :nr2 to "A", "B" and "".
	@RequestMapping(value="SumPurchaseOrders")
	public @ResponseBody Map<String, Object> SumPurchaseOrders(@RequestParam String numery)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		//numery zamówień oddzielone średnikami są przekazywane jako parametry zapytania
		String[] listaNumerow = numery.split(";", -1);
		
		try
		{
		
			StringBuilder parametry = new StringBuilder();
			Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
			for (int i = 0; i < listaNumerow.length; i++)
			{
				if (i > 0)
				{
					parametry.append(", ");
				}
				// Placeholder names are numbered by position, so each IN-list entry gets its own
				// binding and the order numbers never enter the SQL text.
				parametry.append(":nr").append(i);
				hmWhereCondition.put("nr" + i, listaNumerow[i]);
			}
						
			String sQuery = "SELECT nr_zamowienia, nr_pozycji, wartosc_netto FROM pm_cust_zamowienia "
					+ "WHERE nr_zamowienia IN (" + parametry.toString() + ")";
			
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);
			builder.addScalar("nr_pozycji", StandardBasicTypes.STRING); 
			builder.addScalar("wartosc_netto", StandardBasicTypes.STRING);
			builder.setParameters(hmWhereCondition);
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> listOfMaps = finder.find(builder);
			
			Double suma = new Double ("0");
			
			for(Map<String, Object> map : listOfMaps)
			{
				String temp = (String) map.get("wartosc_netto");
				try
				{
					// A null or non-numeric amount is logged at info level and skipped, so one bad
					// row does not stop the rest of the total.
					Double part =  new Double(temp);
					suma = suma + part;
				}
				catch (Exception e)
				{
					log.info("Wartość: " + temp + " nie jest liczbą.");
				}
			}
		
			response_object.put("wartosc", suma.toString());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			response_object.clear();
		}
		
		return response_object;
	}
	
	// Calls P0039CheckInvoiceStatus.updateOrderStatus for the order and answers "TRUE" unless it
	// throws, in which case the answer is "FALSE" and only a fixed message is logged.
	@RequestMapping(value="UpdateOrderStatus")
	public @ResponseBody Map<String, Object> UpdateOrderStatus(@RequestParam String numer)
	{
		Map<String, Object> response_object = new HashMap<String,Object>();
		
		Boolean czyZaktualizowano = true;
		
		try
		{
		
			P0039CheckInvoiceStatus.updateOrderStatus(numer);
		}
		catch (Exception e)
		{
			czyZaktualizowano = false;
			log.error("wystapil blad podczas aktualizacji statusow");
		}
		
		if (czyZaktualizowano)
		{
			response_object.put("message", "TRUE");
		}
		else
		{
			response_object.put("message", "FALSE");
		}
		
		return response_object;
	}
}
