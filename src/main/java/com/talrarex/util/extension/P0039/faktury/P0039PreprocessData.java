/*
 * Prepares an invoice's context before later steps run. It sets "dzialanie" from whether the
 * activity has documents, derives jednostka_gospodarcza from the barcode and, for electronic
 * invoices, rewrites identifiers and fills supplier fields from an order lookup or a NIP lookup.
 * The context lives in a static field shared by execute and both helper methods. Because execute
 * is static synchronized, calls are serialized on the class while they use that field. Changes are
 * saved to the activity and process contexts; on failure, a comment is added and the exception is
 * rethrown.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser.Methods;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039PreprocessData
{
	/**
	 * Set by execute before either helper runs; the helpers read and change this map and depend on
	 * that load.
	 */
	private static Map<String, Object> activityContextMap;
	private static	Logger log = Logger.getLogger(P0039PreprocessData.class);
	
	public static synchronized void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{

		log.trace("*************** faktury.P0039PreprocessData ********");

		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		String sError = null;
		try 
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			
			// pobranie kontekstu aktywności
			activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();

			 List<WfDocument> docs_w_zadaniu = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId);
			 // No documents attached to the activity gives "NIEZNANE"; any document gives
			 // "FAKTURA".
			 if(docs_w_zadaniu.isEmpty())
			 {
				 activityContextMap.put("dzialanie", "NIEZNANE");
			 }
			 else
			 {
				 activityContextMap.put("dzialanie","FAKTURA");
			 }
			 
			 String barcode = (String)activityContextMap.get("nr_barcode");
			 
			// nr_barcode must be a non-null String. An empty value skips the unit lookup and keeps
			// any existing jednostka_gospodarcza.
			if(barcode.compareTo("") != 0)
			{
				// Takes the second character only, e.g. "XA123" gives "A"; the barcode needs at
				// least two characters here.
				String kod_jednostki_gosp = barcode.substring(1, 2);	
				String jednostka = P0039Tools.pobierzNazweJednostkiPoLiterzeKodu(kod_jednostki_gosp );
				
				// A null lookup result leaves the earlier jednostka_gospodarcza unchanged.
				if(jednostka != null)
				{
					activityContextMap.put("jednostka_gospodarcza", jednostka);
				}		 
			}
			
			// Both keys must be present for either branch. "TAK" selects the e-invoice path;
			// otherwise a non-empty id_maila selects the scan path. This runs after the barcode
			// step, so the unit is derived before nr_barcode is overwritten, and the order lookup
			// may still replace it.
			if(activityContextMap.get("efaktura") != null && activityContextMap.get("id_maila") != null)
			{
				if(((String)activityContextMap.get("efaktura")).equals("TAK"))
				{
					efakturaPreprocessing();
				}
				else
				{
					if(!(activityContextMap.get("id_maila").equals("")))
						scanPreprocessing();
				}
			}
			
			log.debug("setActivityContext");
			activityService.setActivityContext(sProcessId, sActivityId,	activityContextMap);
			log.debug("setProcessContext");
			processService.setProcessContext(sProcessId, activityContextMap);
			
		} catch (Exception e) 
		{
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}
		
		log.trace("*************** faktury.P0039PreprocessData finished ********");
	}
	
	/**
	 * Rewrites the identifiers, then fills supplier data. It first tries t1_nr_zamowienia and
	 * falls back to a search by the supplier NIP when there is no order number or the order search
	 * returns no rows.
	 */
	private static void efakturaPreprocessing() 
	{
		log.debug("efakturaPreprocessing( )");

		String id_dokumentu = (String)activityContextMap.get("id_dokumentu");
		// replaceFirst changes only the first "F", e.g. "FV-12" becomes "EV-12". A value without
		// "F" stays unchanged.
		String new_id_dokumentu = id_dokumentu.replaceFirst("F", "E");
		activityContextMap.put("id_dokumentu", new_id_dokumentu);	
		//zmiana contextu
		String pelnyNrFaktury = (String)activityContextMap.get("pelny_nr_faktury");
		activityContextMap.put("nr_faktury", pelnyNrFaktury);
		activityContextMap.put("nr_barcode", "Faktura elektroniczna");
		
		//zmiana kontekstu procesu na podstawie nr_zamowienia - 'Litrownica' 
		List<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
		Methods m = new Methods();
		Map<String, String> mCriteria = new HashMap<String,String>();
		Map<String, String> mCustomKeys = new HashMap<String,String>();
		String nrZamowienia = (String)activityContextMap.get("t1_nr_zamowienia");
		boolean nrZamowieniaAktualny = false;
		// t1_nr_zamowienia must be non-null; an empty string goes straight to the NIP search.
		if(!nrZamowienia.equals(""))
		{
			log.debug("pobieranie danych kontrahenta na podstawie nr zamówienia");
			//metody do wyszukiwania danych
			mCriteria.put("GetDataChooserContentServlet_parameter_query",nrZamowienia);
			mCriteria.put("nr_dostawcy_sap","");			//pole nr_dostawcy_sap
			mCriteria.put("typ_faktury","");				//pole typ_faktury
			mCustomKeys.put("key", "ZAMOWIENIE");
			mCustomKeys.put("key_limitandoffset", "TRUE");
			response = m.getDataFromDB(mCustomKeys,"","",20,0,mCriteria);
			log.debug("response size:"+response.size());
			// Only the first returned row is used; it overwrites the supplier, payment, address
			// and unit fields.
			if(response.size() > 0)
			{
				nrZamowieniaAktualny = true;
				
				activityContextMap.put("t1_nr_zamowienia", nrZamowienia);
				activityContextMap.put("nr_dostawcy_sap", response.get(0).get("nr_dostawcy"));
				activityContextMap.put("nazwa_dostawcy", response.get(0).get("nazwa"));
				activityContextMap.put("nip_dostawcy_sap", response.get(0).get("nip"));
				activityContextMap.put("t1_wartosc_zamowienia",response.get(0).get("wartosc_netto"));
				activityContextMap.put("waluta", response.get(0).get("waluta"));
				activityContextMap.put("grupa_kont", response.get(0).get("grupa_kont"));
				activityContextMap.put("miasto", response.get(0).get("miasto"));
				activityContextMap.put("kod_pocztowy", response.get(0).get("kod_pocztowy"));
				activityContextMap.put("ulica", response.get(0).get("ulica"));
				activityContextMap.put("kraj", response.get(0).get("kraj"));
				activityContextMap.put("warunek_platnosci", response.get(0).get("warunki_platnosci_jednostka"));
				activityContextMap.put("forma_platnosci", response.get(0).get("forma_platnosci"));
				activityContextMap.put("dzial_gospodarczy", response.get(0).get("zaklad"));
				activityContextMap.put("jednostka_gospodarcza", response.get(0).get("jednostka"));
			}
		}
		// Reached with no order number or no order match. It reuses the same criteria and key
		// maps, overwriting their entries, and sends the NIP under the "nazwa_dostawcy" criterion.
		if(!nrZamowieniaAktualny)
		{
			log.debug("pobieranie danych kontrahenta na podstawie nipu");
			//zmiana kontekstu procesu na podstawie nipu 
			String nipDostawcy = (String)activityContextMap.get("nip_dostawcy_sap");
			mCriteria.put("nazwa_dostawcy",nipDostawcy);
			mCriteria.put("GetDataChooserContentServlet_parameter_query","");
			mCriteria.put("jednostka_gospodarcza","2000");
			mCustomKeys.put("key", "DOSTAWCA");
			response = m.getDataFromDB(mCustomKeys,"","",0,0,mCriteria);
			// No supplier row leaves the context with only the identifier changes made above.
			if(response.isEmpty())
				return;
			log.debug("response size:"+response.size());							
			activityContextMap.put("nazwa_dostawcy", response.get(0).get("nazwa"));
			activityContextMap.put("miasto", response.get(0).get("miasto"));			
			activityContextMap.put("kod_pocztowy", response.get(0).get("kod_pocztowy"));
			activityContextMap.put("miasto", response.get(0).get("miasto"));
			activityContextMap.put("ulica", response.get(0).get("ulica"));
			activityContextMap.put("kraj", response.get(0).get("kraj"));
			activityContextMap.put("nr_dostawcy_sap", response.get(0).get("nr_kontrahenta_sap"));
			activityContextMap.put("grupa_kont", response.get(0).get("grupa_kont"));
			activityContextMap.put("waluta", response.get(0).get("waluta"));
			activityContextMap.put("warunek_platnosci", response.get(0).get("warunki_platnosci_jednostka"));		
		}
	}
	
	/**
	 * Applies the same id_dokumentu rewrite and nr_barcode label as the e-invoice path, but with
	 * no supplier lookup and no nr_faktury change.
	 */
	private static void scanPreprocessing() 
	{
		log.debug("scanPreprocessing");
		String id_dokumentu = (String)activityContextMap.get("id_dokumentu");
		String new_id_dokumentu = id_dokumentu.replaceFirst("F", "E");
		activityContextMap.put("id_dokumentu", new_id_dokumentu);	
		activityContextMap.put("nr_barcode", "Faktura elektroniczna");	
	}	
}
