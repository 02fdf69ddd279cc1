/*
 * Brings invoice workflow processes in line with status codes stored on invoice header rows, as a
 * job run by AktualizacjaProcesowFaktur. A closing pass ends the waiting task for headers whose
 * status is one of three closing codes. A discrepancy pass groups the rows of every other invoice
 * into one process context, then picks the next step and who should take it. Each pass collects
 * the header ids it handled and marks them status_wf='Przetworzone' only if its loop finished
 * without an escaping exception; both queries skip headers with a non-empty status_wf. All state
 * is static: the logger and the status-code constants.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPComments;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;
import org.jfree.util.Log;

/**
 * Holds only static methods and constants; the empty constructor below is never needed to call
 * them.
 */
public class CheckInvoiceStatus 
{
	/**
	 * Status codes compared with pm_cust_fakt_naglowek.status; the first three pick headers for
	 * the closing pass, and those three plus KOMUNIKAT_KOREKTA are excluded from the discrepancy
	 * pass, while KOMUNIKAT_WERYFIKACJA and KOMUNIKAT_KONTO choose the route in
	 * uaktualnijDaneFaktury. They are static but not final, so reassigning one would change every
	 * later query and comparison.
	 */
	private static String KOMUNIKAT_ZAKSIEGOWANO = "99";
	private static String KOMUNIKAT_NOTA_KORYGUJACA = "98";
	private static String KOMUNIKAT_USUNIECIE_W_SAP = "00";	
	private static String KOMUNIKAT_WERYFIKACJA = "32";
	private static String KOMUNIKAT_KONTO = "30";
	private static String KOMUNIKAT_KOREKTA = "08";
		
	private static Logger log = Logger.getLogger(CheckInvoiceStatus.class);
	

	public CheckInvoiceStatus() {	}
	
		
	/**
	 * Runs the closing pass before the discrepancy pass; a false result from the first is only
	 * logged and does not stop the second. The two status filters share no code, so each header
	 * can be picked by at most one pass in a run.
	 */
	public static void AktualizacjaProcesowFaktur ()
	{
		log.trace("*********** ZADANIE AUTOMATYCZNE: AktualizacjaProcesowFaktur *****************");
		Boolean czyOk = uaktualnijFakturyZaksiegowane();
		if (czyOk)
		{
			log.debug("Przetworzono faktury zaksięgowane.");
		}
		else
		{
			log.error("Nie udało się uaktualnić faktur zaksięgowanych.");
		}
			
		czyOk = uaktualnijFakturyRozbiezne();
		if (czyOk)
		{
			log.debug("Przetworzono faktury rozbieżne.");
		}
		else
		{
			log.error("Nie udało się uaktualnić faktur rozbieżnych.");
		}
		
		log.trace("*********** ZADANIE AUTOMATYCZNE: AktualizacjaProcesowFaktur finished *****************");
	}		
	
	/**
	 * Aktualizuje procesy faktur zaksięgowanych lub usuniętych w SAP.
	 * @return operacja zakończona sukcesem?
	 */
	private static Boolean uaktualnijFakturyZaksiegowane()
	{
		// Reads the header rows to close, ends the waiting task of each matching process, and
		// marks the handled headers in the finally block.
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		
		Boolean answer = true, wszystkoOk = true;
		
		// The IS NOT NULL test on pm_idx_agri_fakt.processId and the INNER JOIN to Activities mean
		// that headers with no indexed process never appear, despite the RIGHT JOIN. Only headers
		// with an empty or null status_wf and an 'oczekiwanie' activity in one of the two listed
		// states are returned. The three codes are bound as named parameters.
		String sQuery = "SELECT DISTINCT pm_idx_agri_fakt.processId, pm_idx_agri_fakt.nr_faktury_sap, pm_cust_fakt_naglowek.id, pm_cust_fakt_naglowek.status "
						+ "FROM pm_idx_agri_fakt RIGHT JOIN pm_cust_fakt_naglowek ON "
						+ "pm_idx_agri_fakt.nr_faktury_sap = pm_cust_fakt_naglowek.nr_faktury_sap AND pm_idx_agri_fakt.rok_fiskalny = pm_cust_fakt_naglowek.rok_fiskalny "
						+ "INNER JOIN Activities ON pm_idx_agri_fakt.processId = Activities.ProcessId "
						+ "WHERE pm_idx_agri_fakt.processId IS NOT NULL "
						+ "AND ActivityDefinitionId='oczekiwanie' "
						+ "AND State IN ('1000001','1000003') "
						+ "AND (status_wf IS NULL OR status_wf='') "
						+ "AND (status = :komunikatZaksiegowano OR status = :komunikatNotaKorygujaca OR status = :komunikatUsuniecie)";
		
		// Each scalar is typed as a string, which is why the map values below can be cast to
		// String.
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("processId", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury_sap", StandardBasicTypes.STRING);
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("status", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new java.util.HashMap<String, Object>();
		hmWhereCondition.put("komunikatZaksiegowano", KOMUNIKAT_ZAKSIEGOWANO);
		hmWhereCondition.put("komunikatNotaKorygujaca", KOMUNIKAT_NOTA_KORYGUJACA);
		hmWhereCondition.put("komunikatUsuniecie", KOMUNIKAT_USUNIECIE_W_SAP);
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		// Header ids are added only after a process has been saved and accepted; they are used in
		// the finally block.
		ArrayList<String> fakturyPrzetworzone = new ArrayList<String>(); 
		
		// A null or empty result skips all work and returns true without touching the database.
		if (listOfMaps != null && listOfMaps.size()>0)
		{
			// One try covers the whole loop, so an exception from any process stops the remaining
			// rows, and then none of the ids gathered in this run are marked, including those
			// already accepted.
			try
			{
				for (Map<String, Object> map : listOfMaps)
				{
					String processId = (String) map.get("processId"); // pobierz id processu
					log.debug("Znaleziono fakturę zaksięgowaną, proces do zamknięcia to: ".concat(processId));
	
					// Returns every activity of the process, not only open ones; the state test
					// below filters them.
					List<Activity> activities = activityFinder.findByProcessId(processId); // pobierz zadania z procesu	
	
					for (Activity a : activities) 
					{
						// szukaj zadania które zawiera "_oczekiwanie" w nazwie
						ActivityState state = a.getState();
						if (state.equals(ActivityState.NOT_STARTED) || state.equals(ActivityState.RUNNING)) 
						{
							String activity_id = a.getActivityId(); 
							
							// The context is fetched for every open activity, before the name test
							// decides whether it will be used.
							Map<String, Object> activityMap = activityService.getActivityContext(processId, activity_id); // pobierz activity context z zadania									
							// indexOf > 0 matches only when "_oczekiwanie" follows at least one
							// character, e.g. "x_oczekiwanie" matches; a null id is skipped.
							if (activity_id != null && activity_id.indexOf("_oczekiwanie") > 0) 
							{
								log.debug("Znaleziono zadanie oczekiwania na księgowanie. Nastąpi zakończenie procesu.");
								// dzialanie is the context key that zapiszZmianyWProcesieFaktur
								// also reads to pick a step; here it gets the end-of-process
								// value.
								activityMap.put("dzialanie", "Zakończenie procesu");
								String statusSap = (String)map.get("status");
								// statusSap is never null here, because the query only returns
								// rows whose status is one of the three closing codes.
								if (statusSap.compareTo(KOMUNIKAT_USUNIECIE_W_SAP) == 0)
								{
									// faktura została usunięta w SAP
									activityMap.put("status_procesu", "Faktura usunięta z SAP");
									// For a deleted invoice, assignment is cleared instead of
									// being filled from order owners.
									activityMap.put("assignment", "");
								}
								else
								{
									// faktura zaksięgowana
									activityMap.put("status_procesu", "Faktura zaksięgowana w SAP");
									String numeryZamowien = (String)activityMap.get("t1_nr_zamowienia");
									// t1_nr_zamowienia is a semicolon-separated list of order
									// numbers; the stored procedure runs once per number before
									// the owners are looked up, and a null list returns at once.
									updateOrderStatus(numeryZamowien);
									// Gets "" if any owner login is unknown; in that case an admin
									// comment is left on this activity.
									String assignment = pobierzWlascicieliDlaZamowien(processId, activity_id, numeryZamowien);									
									activityMap.put("assignment", assignment);
									
								}
								
								// typ_faktury must be present in the context; the test ignores
								// case, so "KOREKTA" also counts as a correction and flags the
								// processes of the corrected invoice.
								String typFaktury = (String)activityMap.get("typ_faktury");
								if(typFaktury.compareToIgnoreCase("korekta") == 0){
									String oryginalNumerSap = (String)activityMap.get("nr_faktury_korygowanej");
									String oryginalRokSap = (String)activityMap.get("rok_faktury_korygowanej");
									zmienZnacznikiFakturyOryginalnej(oryginalNumerSap, oryginalRokSap);									
								}
									
								// The same map is written as both activity and process context,
								// with the activity first.
								activityService.setActivityContext(processId, activity_id, activityMap); // zapisz activity context
								processService.setProcessContext(processId, activityMap); // zapisz process context
								log.debug( "Zadanie: processid: " + a.getProcessId() + ", activityid: " + a.getActivityId() + ", state: " + a.getState());
								
								// Accepts as the scheduler user from the Shark properties; every
								// double quote is removed, so "\"svc\"" becomes "svc". The
								// ownership check is turned off before accepting.
								if(state.equals(ActivityState.NOT_STARTED) || state.equals(ActivityState.RUNNING))
								{
								    log.debug("Akceptowanie zadania");
									String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
									username = username.replaceAll("[\"]", "");
									AcceptationDefinition acceptation = new AcceptationDefinition(
											processId, 
											activity_id, 
											username, 
											"");
									acceptation.setIgnoreOwnerShip(true);
									activityService.acceptActivity(acceptation);
								}
								// The header id is added once for each matching activity, so it
								// can repeat; duplicates in the later IN list do not change the
								// UPDATE.
								fakturyPrzetworzone.add((String) map.get("id"));
							}
							else
							{
								// If no activity of the process matches, its header is not marked
								// and will be selected again on the next run.
								log.debug("Nie znaleziono zadania oczekiwania na skanowanie. Faktura nie zostanie przetworzona.");
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
				// Makes the finally block skip marking and return false.
				wszystkoOk = false;
			}
			finally
			{
				// Runs after success and after a caught exception alike; only success leads to
				// marking.
				if (wszystkoOk)
				{
					answer = oznaczFakturyPrzetworzone(fakturyPrzetworzone);
				}
				else
				{
					answer = false;
				}
			}
		}
		else
		{
			log.debug("Nie znaleziono nowych faktur zaksięgowanych.");
		}
		
		return answer;
	}

	/**
	 * Finds every "agri_fakt" process indexed by the corrected invoice's number and fiscal year,
	 * and sets podpieta_korekta=Tak and wymagana_korekta=Nie on each. A failure on one process is
	 * logged without the exception and the loop goes on; no matches means no change.
	 */
	private static void zmienZnacznikiFakturyOryginalnej(
			String oryginalNumerSap, String oryginalRokSap) {
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("nr_faktury_sap", oryginalNumerSap);
		indexes.put("rok_fiskalny", oryginalRokSap);

		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		List<String> processes = processFinder.findProcessIdsByIndexes("agri_fakt", indexes);
		ProcessService ps = ServiceFactory.getProcessService();
		for(String id : processes){
			try {
				Map<String, Object> fakturaMap = ps.getProcessContext(id);
				fakturaMap.put("podpieta_korekta", "Tak");
				fakturaMap.put("wymagana_korekta", "Nie");
				ps.setProcessContext(id, fakturaMap);
				
			} catch (Exception e) {
				log.error("Nie udało się pobrać WfProcess.");
			}
		}
	}

	/**
	 * Aktualizacja list faktur rozbieżnych.
	 * @return operacja zakończona sukcesem?
	 */
	private static Boolean uaktualnijFakturyRozbiezne()
	{
		// Builds one context per invoice from its rows, saves it when the next invoice starts or
		// the rows run out, and marks the handled headers in the finally block.
		Boolean answer = true, wszystkoOk = true;
		
		// Returns one row per header, line and message combination; LEFT JOINs keep a header with
		// no lines, whose line columns come back null. The status must be non-null, not 'BRAK' and
		// none of the four excluded codes. Ordering by nr_faktury_sap puts all rows of one invoice
		// next to each other, which the loop below needs to find invoice boundaries.
		String sQuery = "SELECT DISTINCT " +
						" pm_idx_agri_fakt.processId, " +
						" pm_cust_fakt_pozycje.id as pozycje_id, " +
						" pm_cust_fakt_naglowek.id, " +
						" pm_cust_fakt_naglowek.nr_faktury_sap, " +
						" pm_cust_fakt_naglowek.status, " +
						" pm_cust_fakt_naglowek.kwota_brutto, " +
						" pm_cust_fakt_naglowek.waluta, " +
						" pm_cust_fakt_naglowek.warunki_platnosci, " +
						" pm_cust_fakt_naglowek.forma_platnosci, " +
						" pm_cust_fakt_pozycje.nr_materialu, " +
						" pm_cust_fakt_pozycje.ilosc, " +
						" pm_cust_fakt_pozycje.jednostka, " +
						" pm_cust_fakt_pozycje.wart_netto, " +
						" pm_cust_fakt_pozycje.kod_podatku, " +
						" pm_cust_fakt_pozycje.dekretacja, " +
						" pm_cust_fakt_pozycje.nr_mpk, " +
						" pm_cust_fakt_pozycje.element_psp, " +
						" pm_cust_fakt_pozycje.nr_zlecenia, " +
						" pm_cust_fakt_pozycje.konto_kg, " +						
						" pm_cust_fakt_komunikaty.komunikaty, " +
						" pm_cust_fakt_pozycje.zamowienie, " +
						" pm_cust_fakt_pozycje.poz_zamow, " +
						" pm_cust_fakt_pozycje.nr_pozycji, " +
						" pm_cust_fakt_pozycje.opis_materialu, " +
						" pm_cust_statusy.opis " +
						"FROM " +
						" pm_cust_fakt_naglowek " +
						" LEFT JOIN pm_cust_fakt_pozycje ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_cust_fakt_pozycje.nr_faktury_sap " +
						" AND pm_cust_fakt_naglowek.rok_fiskalny = pm_cust_fakt_pozycje.rok_fiskalny " +
						"		LEFT JOIN pm_cust_fakt_komunikaty ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_cust_fakt_komunikaty.nr_faktury_sap " +
						"		AND pm_cust_fakt_naglowek.rok_fiskalny = pm_cust_fakt_komunikaty.rok_fiskalny " +
						"		LEFT JOIN pm_idx_agri_fakt ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_idx_agri_fakt.nr_faktury_sap " +
						"		AND pm_cust_fakt_naglowek.rok_fiskalny = pm_idx_agri_fakt.rok_fiskalny " +
						"		LEFT JOIN pm_cust_statusy ON pm_cust_fakt_naglowek.status = pm_cust_statusy.status " +
						"       INNER JOIN Activities ON pm_idx_agri_fakt.processId = Activities.ProcessId " +
						"		WHERE " +
						"			pm_idx_agri_fakt.processId IS NOT NULL " +
						"			AND ActivityDefinitionId='oczekiwanie' " +
						"			AND State IN ('1000001','1000003') " +
						"			AND (pm_cust_fakt_naglowek.status_wf IS NULL OR pm_cust_fakt_naglowek.status_wf='') " +
						"			AND pm_cust_fakt_naglowek.status IS NOT NULL " +
						"			AND pm_cust_fakt_naglowek.status!='BRAK' " +
						"			AND (pm_cust_fakt_naglowek.status != :komunikatZaksiegowano " +
						"				AND pm_cust_fakt_naglowek.status != :komunikatNotaKorygujaca " +
						"				AND pm_cust_fakt_naglowek.status != :komunikatKorekta " +
						" 				AND pm_cust_fakt_naglowek.status != :komunikatUsuniecie) " +
						"		ORDER BY " +
						"	  		pm_cust_fakt_naglowek.nr_faktury_sap, " +
						"	  		pm_cust_fakt_pozycje.nr_pozycji, " +
						"	  		pm_cust_fakt_pozycje.id";
	
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("processId", StandardBasicTypes.STRING);
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("pozycje_id", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury_sap", StandardBasicTypes.STRING);
		builder.addScalar("status", StandardBasicTypes.STRING);
		builder.addScalar("kwota_brutto", StandardBasicTypes.STRING);
		builder.addScalar("waluta", StandardBasicTypes.STRING);
		builder.addScalar("warunki_platnosci", StandardBasicTypes.STRING);
		builder.addScalar("forma_platnosci", StandardBasicTypes.STRING);
		builder.addScalar("nr_materialu", StandardBasicTypes.STRING);
		builder.addScalar("ilosc", StandardBasicTypes.STRING);
		builder.addScalar("jednostka", StandardBasicTypes.STRING);
		builder.addScalar("wart_netto", StandardBasicTypes.STRING);
		builder.addScalar("kod_podatku", StandardBasicTypes.STRING);
		builder.addScalar("dekretacja", StandardBasicTypes.STRING);
		builder.addScalar("nr_mpk", StandardBasicTypes.STRING);
		builder.addScalar("element_psp", StandardBasicTypes.STRING);
		builder.addScalar("nr_zlecenia", StandardBasicTypes.STRING);
		builder.addScalar("konto_kg", StandardBasicTypes.STRING);
		builder.addScalar("komunikaty", StandardBasicTypes.STRING);
		builder.addScalar("zamowienie", StandardBasicTypes.STRING);
		builder.addScalar("poz_zamow", StandardBasicTypes.STRING);
		builder.addScalar("nr_pozycji", StandardBasicTypes.STRING);
		builder.addScalar("opis_materialu", StandardBasicTypes.STRING);
		builder.addScalar("opis", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new java.util.HashMap<String, Object>();
		hmWhereCondition.put("komunikatZaksiegowano", KOMUNIKAT_ZAKSIEGOWANO);
		hmWhereCondition.put("komunikatNotaKorygujaca", KOMUNIKAT_NOTA_KORYGUJACA);
		hmWhereCondition.put("komunikatKorekta", KOMUNIKAT_KOREKTA);
		hmWhereCondition.put("komunikatUsuniecie", KOMUNIKAT_USUNIECIE_W_SAP);
		
		ArrayList<String> fakturyPrzetworzone = new ArrayList<String>();
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		// State carried across rows: the previous invoice's number, process id, header id and
		// status text. Invoice N is saved when the first row of N+1 arrives, or after the loop for
		// the last one.
		String poprzedniaFaktura = "", poprzednieProcessId = "", poprzednieIdFaktury = "";
		Boolean czyPobracProcessContext = false, czyZapisacZmiany = false;
		String procesFaktur = "", obecnaFaktura, obecneProcessId, obecneIdFaktury, obecnyStatusNiezgodnosci;		
		Map<String, Object> procesFakturContext = null, mapOfData;	
		String poprzedniStatusNiezgodnosci = null;
		
		String komunikat;
		String opisStatusu;
		
		try
		{
			// A null result throws inside the try, so the method then returns false with nothing
			// marked.
			log.debug("Znaleziono " + listOfMaps.size() + " linii faktur o statusie rozbieżnym.");
			for (int i = 0; i < listOfMaps.size(); i++) 
			{
				mapOfData = listOfMaps.get(i);
				obecnaFaktura = (String) mapOfData.get("nr_faktury_sap");
				obecneProcessId = (String) mapOfData.get("processId");
				obecneIdFaktury = (String) mapOfData.get("id");
				
				komunikat = (String)mapOfData.get("komunikaty");
				opisStatusu = (String)mapOfData.get("opis");
				// Missing messages and descriptions are filled in; the status itself is non-null
				// because of the query. Example: status "12" with no description or message gives
				// "12 - brak opisu statusu; ".
				if (komunikat == null) komunikat = "";
				if (opisStatusu == null) opisStatusu = "brak opisu statusu";
				obecnyStatusNiezgodnosci = ((String)mapOfData.get("status")).concat(" - ").concat(opisStatusu).concat("; ").concat(komunikat);
				log.debug("nr_faktury_sap: " + obecnaFaktura + ", processid: " + obecneProcessId + "obecnyStatusNiezgodnosci: " + obecnyStatusNiezgodnosci);
				
				// Row sequence A, A, B: row 0 loads A; row 1 only appends; row 2 saves A, then
				// loads B; after the loop B is saved.
				if (i == 0)
				{
					czyPobracProcessContext = true;
					czyZapisacZmiany = false;
				}
				else
				{
					if (obecnaFaktura.compareTo(poprzedniaFaktura) == 0)
					{
						// to ta sama faktura: nie pobierać ani zapisywać contextu, pobrać dane
						czyPobracProcessContext = false;
						czyZapisacZmiany = false;
					}
					else
					{
						// kolejna faktura - pobierać i zapisywać contexty
						czyPobracProcessContext = true;
						czyZapisacZmiany = true;
					}							
				}
				
				if (czyZapisacZmiany) 
				{
					try
					{
						// A failed save is caught here, so that invoice stays unmarked but the
						// loop goes on to the following invoices.
						Boolean czyZapisOk = zapiszZmianyWProcesieFaktur(poprzednieProcessId, procesFaktur, procesFakturContext, poprzedniStatusNiezgodnosci);
						if (czyZapisOk) fakturyPrzetworzone.add(poprzednieIdFaktury);						
					}
					catch(Exception e)
					{
						log.error(e.getMessage(), e);
					}
				}
					
				// The context is loaded once per invoice and reset before its rows are appended,
				// so values from an earlier discrepancy are not carried over.
				if (czyPobracProcessContext) // pobierz context
				{
					ProcessService ps = ServiceFactory.getProcessService();
					procesFaktur = obecneProcessId;
					procesFakturContext = ps.getProcessContext(obecneProcessId); // pobierz process context 
					//czyszczenie danych z poprzednich rozbieznosci
					czyszczenieWczesniejszychRozbieznosci(procesFakturContext);
				}
				
				// Called for every row, including the first, adding that row to the context.
				uaktualnijDaneFaktury(procesFakturContext, mapOfData);
								
				// zapamietuje dane bieżącej faktury, zapisywane na nastepnym przebiegu, gdy nr_faktury_sap sie zmieni 
				poprzedniaFaktura = obecnaFaktura;
				poprzednieProcessId = obecneProcessId;
				poprzednieIdFaktury = obecneIdFaktury;
				poprzedniStatusNiezgodnosci = obecnyStatusNiezgodnosci;
			}
			
			// Still "" only when there were no rows, so nothing is left to save.
			if (poprzednieProcessId.compareTo("") == 0)
			{
				log.debug("Brak procesów faktur do uaktualnienia");
			}
			else
			{
				// zapisanie mozliwej ostatniej faktury
				Boolean czyZapisOk = zapiszZmianyWProcesieFaktur(poprzednieProcessId, procesFaktur, procesFakturContext, poprzedniStatusNiezgodnosci);
				// This last save is not in its own try; an exception here reaches the outer catch,
				// and then no id of this run is marked.
				if (czyZapisOk) 
				{					
					fakturyPrzetworzone.add(poprzednieIdFaktury);					
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			wszystkoOk = false;
		}
		finally
		{
			// Marks the collected ids only if no exception reached the outer catch.
			if (wszystkoOk)
			{
				answer = oznaczFakturyPrzetworzone(fakturyPrzetworzone);
			}
			else
			{
				answer = false;
			}
		}
		
		return answer;
	}

	
	/**
	 * Czyści dane wypełniane podczas wcześniejszych ewentualnych rozbieżności.
	 */
	private static void czyszczenieWczesniejszychRozbieznosci(Map<String, Object> procesFakturContext)
	{
		// Resets every t4_* list to "" and the amount to 0.0, so the first row of the invoice
		// takes the first-data branch in uaktualnijDaneFaktury and the reads there see strings,
		// never null.
		procesFakturContext.put("zwrot_sap_kwota_brutto", 0.0d);
		procesFakturContext.put("zwrot_sap_waluta", "");
		procesFakturContext.put("zwrot_sap_warunek_platnosci", "");
		procesFakturContext.put("zwrot_sap_forma_platnosci", "");		
		
		procesFakturContext.put("t4_nr_materialu", "");
		procesFakturContext.put("t4_ilosc","");
		procesFakturContext.put("t4_jednostka_materialu", "");
		procesFakturContext.put("t4_wartosc_netto", "");
		procesFakturContext.put("t4_kod_podatku", "");
		procesFakturContext.put("t4_dekretacja", "");
		procesFakturContext.put("t4_numer", "");
		procesFakturContext.put("t4_konto_kg", "");
		procesFakturContext.put("t4_wyjasnienie_rozbieznosci", "");
		procesFakturContext.put("t4_akceptujacy", "");
		procesFakturContext.put("t4_akceptujacy_login", "");
		procesFakturContext.put("t4_status_linii", "");
		procesFakturContext.put("t4_nowa_ilosc", "");
		procesFakturContext.put("t4_nowa_wartosc_netto", "");
		procesFakturContext.put("t4_nowy_kod_podatku", "");
		procesFakturContext.put("t4_zamowienie", "");
		procesFakturContext.put("t4_linia_zamowienia", "");
		procesFakturContext.put("t4_linia_faktury", "");
		
		procesFakturContext.put("czyNowaRozbieznosc", "Tak");
		procesFakturContext.put("linia_nowego_zamowienia", "");
		procesFakturContext.put("t4_opis_indeksu", "");
		
		procesFakturContext.put("wykonanyEtap", "");
	}
	
	
	/**
	 * Pobierz dane z wyselekcjonowanej faktury z SAP.
	 */
	private static void uaktualnijDaneFaktury(Map<String, Object> procesFakturContext, Map<String, Object> mapOfData)
	{
		// Called once per row; header fields are overwritten each time, while line fields are
		// appended as semicolon-separated lists.
		procesFakturContext.put("czy_byla_rozbieznosc", "Tak");			
		
		String kodRozbieznosci = (String)mapOfData.get("status");
		log.debug("kodRozbieznosci: " + kodRozbieznosci);
		String przypisania = "";
		// For every status except KOMUNIKAT_WERYFIKACJA, it checks whether the invoice's orders
		// still wait for receipt; otherwise przypisania stays "".
		if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) != 0)
		{
			// sprawdz czy wszystkie zamowienia zostaly przyjete
			// jesli nie, zwracana jest lista nieprzyjetych zamowien
			String numeryZamowien = (String)procesFakturContext.get("t1_nr_zamowienia");
			przypisania = sprawdzCzyWszystkieZamowieniaPrzyjete(numeryZamowien);
		}
		
		// The comment goes to the ids stored under the context keys "ProccessId" and "ActivityId",
		// as spelled. This runs per row, so an invoice with three lines gets the same comment
		// three times.
		if (przypisania.compareTo("") != 0)
		{
			log.debug("Znaleziono niezamknięte zamówienia powiązane z fakturą, kierunek przekazania faktury: Potwierdzenie przyjęcia towaru lub usługi.");
			String sProcessId = (String)procesFakturContext.get("ProccessId");
			String sAcctivityId = (String)procesFakturContext.get("ActivityId");
			log.debug("Tresc przypisania: " + przypisania + 
				System.getProperty("line.separator") +
				" processid " + sProcessId +
				System.getProperty("line.separator") +
				" activity " + sAcctivityId);
			Date currentDate = new Date();
			CommentsTable commentsTable = new CommentsTable(sProcessId, sAcctivityId, "admin", przypisania, currentDate.getTime());
			CommentDAO.addComment(commentsTable);
		}

		log.debug("Brak niezamkniętych zamówień powiązanych z fakturą, lub niezamknięte zamówienie nie pochodzi z Workflow.");
		
		// Nulls from the LEFT JOINs become "" so that the comparisons and concat calls below do
		// not throw; only existing keys are overwritten, so the key set keeps its structure.
		Set<String> keys = mapOfData.keySet();
		for (String key: keys)
	    {
			if (mapOfData.get(key) == null)
			{
				mapOfData.put(key, "");
			}
	    }
		
		// Parsing stops at the first bad number, so later values stay 0.0; e.g. kwota_brutto "abc"
		// leaves ilosc and wart_netto at 0.0 even when they are valid.
		double kwotaBrutto= 0.0, dIlosc = 0.0, wartoscNetto = 0.0;
		try
		{
			String sKwotaBrutto = (String) mapOfData.get("kwota_brutto");
			if (sKwotaBrutto.compareTo("") != 0) 
			{
				kwotaBrutto= (Double.valueOf(sKwotaBrutto)).doubleValue();			
			}
			
			String sIlosc=(String) mapOfData.get("ilosc");
			if (sIlosc.compareTo("") != 0) 
			{
				dIlosc= (Double.valueOf(sIlosc)).doubleValue();				
			}
			
			String sWartoscNetto = (String) mapOfData.get("wart_netto");
			if (sWartoscNetto.compareTo("") != 0) 
			{
				wartoscNetto = (Double.valueOf(sWartoscNetto)).doubleValue();
			}
		}
		catch (NumberFormatException e)
		{				
			log.info("Nie powiodło się przetwarzanie pobranych danych na liczby.");
		}
		
		// The header values are the same on every row of an invoice, so the last row's write
		// equals the first.
		procesFakturContext.put("zwrot_sap_kwota_brutto", kwotaBrutto);
		procesFakturContext.put("zwrot_sap_waluta", (String) mapOfData.get("waluta"));
		procesFakturContext.put("zwrot_sap_warunek_platnosci", (String) mapOfData.get("warunki_platnosci"));
		procesFakturContext.put("zwrot_sap_forma_platnosci", (String) mapOfData.get("forma_platnosci"));
				
		// Reads the lists built so far; after the reset they are all "".
		String nrMaterialu = (String) procesFakturContext.get("t4_nr_materialu");
		String opisIndeksu = (String) procesFakturContext.get("t4_opis_indeksu");
		String ilosc = (String) procesFakturContext.get("t4_ilosc");
		String jednostka = (String) procesFakturContext.get("t4_jednostka_materialu");
		String wartosc = (String) procesFakturContext.get("t4_wartosc_netto");
		String podatek = (String) procesFakturContext.get("t4_kod_podatku");
		String dekretacja = (String) procesFakturContext.get("t4_dekretacja");
		String numer = (String) procesFakturContext.get("t4_numer");
		String konto = (String) procesFakturContext.get("t4_konto_kg");
		String zamowienie = (String) procesFakturContext.get("t4_zamowienie");
		String liniaZamowienia = (String) procesFakturContext.get("t4_linia_zamowienia");
		String liniaFaktury = (String) procesFakturContext.get("t4_linia_faktury");
		String statusyLinii = (String) procesFakturContext.get("t4_status_linii");
		
		log.debug("dekretacja: " + (String)mapOfData.get("dekretacja") + ", nr_mpk: " + (String) mapOfData.get("nr_mpk") + ", zlec: " + (String) mapOfData.get("nr_zlecenia") + ", psp: " + (String) mapOfData.get("element_psp"));
			
		// All twelve lists empty means this is the invoice's first row. The first row always
		// stores t4_ilosc as at least "0.0", so later rows always take the append branch.
		if (nrMaterialu.compareTo("") == 0 && ilosc.compareTo("") == 0 && jednostka.compareTo("") == 0 && wartosc.compareTo("") == 0 &&
				podatek.compareTo("") == 0 && dekretacja.compareTo("") == 0 && numer.compareTo("") == 0 && konto.compareTo("") == 0 &&
				zamowienie.compareTo("") == 0 && liniaZamowienia.compareTo("") == 0 && liniaFaktury.compareTo("") == 0 && opisIndeksu.compareTo("") == 0)
		{
			// pierwsze dane
			procesFakturContext.put("t4_nr_materialu", (String) mapOfData.get("nr_materialu"));
			log.debug("opis_materialu:" + (String) mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_opis_indeksu", (String) mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_ilosc", String.valueOf(dIlosc));
			procesFakturContext.put("t4_jednostka_materialu", (String) mapOfData.get("jednostka"));
			procesFakturContext.put("t4_wartosc_netto", String.valueOf(wartoscNetto));
			procesFakturContext.put("t4_kod_podatku", (String) mapOfData.get("kod_podatku"));
			String dekretacja_db=(String)mapOfData.get("dekretacja");
			procesFakturContext.put("t4_dekretacja", dekretacja_db); 							
			// The decree group picks which column fills t4_numer; any other group leaves t4_numer
			// unchanged, so that list can hold fewer entries than the others.
			String grupa_dekretacji=AgriTools.getGrupaDekretacji(dekretacja_db);
			if(grupa_dekretacji.equals("MPK"))
				procesFakturContext.put("t4_numer", (String) mapOfData.get("nr_mpk"));
			else if(grupa_dekretacji.equals("Element PSP"))
				procesFakturContext.put("t4_numer", (String) mapOfData.get("element_psp"));
			else if(grupa_dekretacji.equals("Zlecenie CO"))
				procesFakturContext.put("t4_numer", (String) mapOfData.get("nr_zlecenia"));
			procesFakturContext.put("t4_konto_kg", (String) mapOfData.get("konto_kg"));
			// The new quantity, value and tax code start equal to the originals.
			procesFakturContext.put("t4_nowa_ilosc", String.valueOf(dIlosc));
			procesFakturContext.put("t4_nowa_wartosc_netto", String.valueOf(wartoscNetto));
			procesFakturContext.put("t4_nowy_kod_podatku", (String) mapOfData.get("kod_podatku"));
			procesFakturContext.put("t4_zamowienie", (String) mapOfData.get("zamowienie"));
			procesFakturContext.put("t4_linia_zamowienia", (String) mapOfData.get("poz_zamow"));
			procesFakturContext.put("t4_linia_faktury", (String) mapOfData.get("nr_pozycji"));
							
			// Only rows with KOMUNIKAT_WERYFIKACJA add "Zaakceptowana"; other rows add nothing to
			// t4_status_linii.
			if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) procesFakturContext.put("t4_status_linii", "Zaakceptowana");					
		}
		else
		{
			// kolejne dane dopisz odseparowane średnikami											
			procesFakturContext.put("t4_nr_materialu", nrMaterialu.concat(";").concat((String) mapOfData.get("nr_materialu")));
			log.debug("opis_materialu:" + (String) mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_opis_indeksu", opisIndeksu.concat(";").concat((String) mapOfData.get("opis_materialu")));
			procesFakturContext.put("t4_ilosc", ilosc.concat(";").concat(String.valueOf(dIlosc)));
			procesFakturContext.put("t4_jednostka_materialu", jednostka.concat(";").concat((String) mapOfData.get("jednostka")));
			procesFakturContext.put("t4_wartosc_netto", wartosc.concat(";").concat(String.valueOf(wartoscNetto)));
			procesFakturContext.put("t4_kod_podatku", podatek.concat(";").concat((String) mapOfData.get("kod_podatku")));
			String dekretacja_db=(String)mapOfData.get("dekretacja");
			procesFakturContext.put("t4_dekretacja", dekretacja.concat(";").concat(dekretacja_db));							
			String grupa_dekretacji=AgriTools.getGrupaDekretacji(dekretacja_db);
			if(grupa_dekretacji.equals("MPK"))
				procesFakturContext.put("t4_numer", numer.concat(";").concat((String) mapOfData.get("nr_mpk")));
			else if(grupa_dekretacji.equals("Element PSP"))
				procesFakturContext.put("t4_numer", numer.concat(";").concat((String) mapOfData.get("element_psp")));
			else if(grupa_dekretacji.equals("Zlecenie CO"))
				procesFakturContext.put("t4_numer", numer.concat(";").concat((String) mapOfData.get("nr_zlecenia")));
			procesFakturContext.put("t4_konto_kg", konto.concat(";").concat((String) mapOfData.get("konto_kg")));
			// t4_nowa_ilosc and t4_nowa_wartosc_netto are rebuilt from the current t4_ilosc and
			// t4_wartosc_netto lists, so they always mirror them.
			procesFakturContext.put("t4_nowa_ilosc", ilosc.concat(";").concat(String.valueOf(dIlosc)));
			procesFakturContext.put("t4_nowa_wartosc_netto", wartosc.concat(";").concat(String.valueOf(wartoscNetto)));
			procesFakturContext.put("t4_nowy_kod_podatku", podatek.concat(";").concat((String) mapOfData.get("kod_podatku")));
			procesFakturContext.put("t4_zamowienie", zamowienie.concat(";").concat((String) mapOfData.get("zamowienie")));
			procesFakturContext.put("t4_linia_zamowienia", liniaZamowienia.concat(";").concat((String) mapOfData.get("poz_zamow")));
			procesFakturContext.put("t4_linia_faktury", liniaFaktury.concat(";").concat((String) mapOfData.get("nr_pozycji")));
							
			// If earlier rows added no status, statusyLinii is "" and the result starts with a
			// semicolon, e.g. ";Zaakceptowana".
			if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) procesFakturContext.put("t4_status_linii", statusyLinii.concat(";").concat("Zaakceptowana"));											
		}
			
		// Priority: orders still waiting for receipt come first, then KOMUNIKAT_WERYFIKACJA, then
		// KOMUNIKAT_KONTO, and any other code means explanation. Because this runs per row, the
		// invoice's last row decides.
		if (przypisania.compareTo("") != 0)
		{
			log.debug("Kierunek przekazania faktury: Potwierdzenie przyjęcia towaru lub usługi.");
			procesFakturContext.put("dzialanie", "Potwierdzenie przyjęcia towaru lub usługi");
		}
		else if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) 
		{
			log.debug("Kierunek przekazania faktury: Weryfikacja faktury pod względem podatkowym.");
			procesFakturContext.put("dzialanie", "Weryfikacja faktury pod względem podatkowym");			
		}
		else if (kodRozbieznosci.compareTo(KOMUNIKAT_KONTO) == 0)
		{			
			log.debug("Kierunek przekazania faktury: Weryfikacja konta bankowego");			
			procesFakturContext.put("dzialanie", "Weryfikacja konta bankowego");			
		}
		else
		{											
			log.debug("Kierunek przekazania faktury: Wyjaśnienie rozbieżności.");			
			procesFakturContext.put("dzialanie", "Wyjaśnienie rozbieżności");
		}
	}
	
	
	
	/**
	 * Pobiera loginy użytkowników przypisanych do podanych zamówień.
	 * @return loginy rozdzielone średnikami lub pusty ciąg, gdy któregoś użytkownika brak w systemie
	 */
	private static String pobierzWlascicieliDlaZamowien(String sProcessId, String sActivityId, String numeryZamowien)
	{
		String answer = "";
		ArrayList<String> osoby = new ArrayList<String>();
		
		// A null or empty list returns "" with no query and no comment.
		if (numeryZamowien != null && numeryZamowien.compareTo("") != 0)
		{		
			// Doubles single quotes, then turns each ";" into "','" and wraps the result in
			// quotes; e.g. "Z1;Z2" becomes 'Z1','Z2'. The values are written into the SQL text, so
			// the parameter map below stays empty.
			String numeryTemp = "'".concat(numeryZamowien.replace("'", "''").replace(";", "','")).concat("'");
			String sQuery = "SELECT DISTINCT uzytkownik FROM pm_cust_zamowienia WHERE nr_zamowienia IN (@numery@)";
			sQuery = sQuery.replace("@numery@", numeryTemp);
			
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.addScalar("uzytkownik", StandardBasicTypes.STRING);
			
			Map<String, Object> hmWhereCondition = new java.util.HashMap<String, Object>();						
			builder.setParameters(hmWhereCondition);
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> listOfMaps = finder.find(builder);
			if (listOfMaps != null && listOfMaps.size()>0)
			{
				for (Map<String,Object> map : listOfMaps) 
				{
					String temp = (String)map.get("uzytkownik");								
					// Lower-cases a login that lacks the fixed domain prefix and adds the prefix;
					// a login that already has the prefix keeps its case.
					if (!temp.toLowerCase().startsWith("animex/"))
					{
						temp = "animex/".concat(temp.toLowerCase());
					}
					String pobranyUzytkownik = temp;								
					String danePobranegoUzytkownika = Tools.GetRealUserName(pobranyUzytkownik);
					// A login is taken as unknown when Tools.GetRealUserName returns it unchanged.
					// One unknown login leaves an admin comment, drops every login found so far
					// and ends the loop, so the method returns "".
					if (pobranyUzytkownik.compareTo(danePobranegoUzytkownika) != 0)
					{
						if (!osoby.contains(pobranyUzytkownik))
						{
							osoby.add(pobranyUzytkownik);
						}
					}
					else
					{
						String komunikat = "Brak w systemie użytkownika o loginie: ".concat(pobranyUzytkownik).concat(". Należy dodać użytkownika w systemie.");								
						log.debug(komunikat);
						Date dDate = new Date();
						Long lTime = dDate.getTime();
						CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", komunikat, lTime);
						CommentDAO.addComment(ctComment);
						osoby = new ArrayList<String>();
						break;
					}
				}
				
				// Joins the unique logins with ";", e.g. ["a","b"] gives "a;b".
				for (int i = 0; i<osoby.size(); i++) 
				{
					if (i>0)
					{
						answer = answer.concat(";").concat(osoby.get(i));
					}
					else
					{
						answer = osoby.get(i);
					}
				}
			}
		}
		return answer;
	}
	
	/**
	 * Sprawdza czy wszystkie zamówienia są przyjęte.
	 * @return opis nieprzyjętych zamówień lub pusty ciąg
	 */
	private static String sprawdzCzyWszystkieZamowieniaPrzyjete(String numeryZamowien)
	{	
		StringBuilder sb = new StringBuilder();
		// A null or empty list gives "", which callers take as meaning every order has been
		// received.
		if (numeryZamowien != null && numeryZamowien.compareTo("") != 0)
		{		
			// wszystkie nr otoczyc cudzysłowiem, oddzielic przecinkiem.
			
			numeryZamowien = "'".concat(numeryZamowien.replace("'", "''")).concat("'").replaceAll(";", "','");
			
			// Selects receipt lines still waiting for acceptance in processes whose State is
			// '1000000'; DISTINCT leaves one row per order and creator.
			String sQuery = "SELECT DISTINCT tworzacy_zapotrzebowanie_login,tworzacy_zapotrzebowanie,numer_zamowienia FROM pm_idx_ax_przyj " +
					"LEFT JOIN Processes ON pm_idx_ax_przyj.processId=Processes.Id "+
							"WHERE numer_zamowienia IN (@numery@) "+
							"AND t2_status_linii = 'Oczekiwanie na przyjęcie' "+
							"AND State = '1000000'";
			
			sQuery = sQuery.replace("@numery@", numeryZamowien);
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.addScalar("tworzacy_zapotrzebowanie_login", StandardBasicTypes.STRING);
			builder.addScalar("tworzacy_zapotrzebowanie", StandardBasicTypes.STRING);
			builder.addScalar("numer_zamowienia", StandardBasicTypes.STRING);
			
			Map<String, Object> hmWhereCondition = new java.util.HashMap<String, Object>();						
			builder.setParameters(hmWhereCondition);
			
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> listOfMaps = finder.find(builder);
			if (listOfMaps != null && listOfMaps.size()>0)
			{				
				for (Map<String,Object> map : listOfMaps) 
				{					
					String tworzacy = (String)map.get("tworzacy_zapotrzebowanie");
					String nrZamowienia = (String)map.get("numer_zamowienia");
					// The first row opens the message with its heading; each row then adds one
					// line with the order number and the requisition creator.
					if (sb.length() == 0)
					{
						sb.append("Poniższe zamówienia nie zostały przyjęte: " );
						sb.append(System.getProperty("line.separator"));
						sb.append("Nr zamówienia: " + nrZamowienia + " tworzący zapotrzebowanie: " + tworzacy);
					}
					else
					{
						sb.append(System.getProperty("line.separator"));
						sb.append("Nr zamówienia: " + nrZamowienia + " tworzący zapotrzebowanie: " + tworzacy);
					}
				}							
			}
		}
		
		return sb.toString();	
	}
	
	/**
	 * Saves the invoice context on each open 'oczekiwanie' activity of processId, fills the
	 * assignee, accepts the task and adds comments; it returns true if at least one activity
	 * matched.
	 */
	private static Boolean zapiszZmianyWProcesieFaktur(String processId, String procesFaktur, Map<String, Object> procesFakturContext, String statusNiezgodnosci) throws Exception
	{
		ProcessService ps = ServiceFactory.getProcessService();
		ActivityFinder af = FinderFactory.getActivityFinder();
		ActivityService as = ServiceFactory.getActivityService();
		
		Boolean answer = false;
		
		List<Activity> wfActivities = af.findOpenedActivities(processId);
		for (Activity activity : wfActivities)
		{
			String activityId = activity.getActivityId();
			if (activity.getActivityDefinitionId().equals("oczekiwanie"))
			{
				log.debug("Znaleziono zadanie oczekiwania na księgowanie. Nastąpi przetworzenie faktury. processId: " + processId + ", activityID: " + activityId);
				// dzialanie comes from uaktualnijDaneFaktury; osoba_odpowiedzialna_login must be a
				// non-null string in the context, or compareTo below throws.
				String dzialanie = (String)procesFakturContext.get("dzialanie");
				String osobaOdpowiedzialna = (String)procesFakturContext.get("osoba_odpowiedzialna_login");
				log.debug("Dzialanie: " + dzialanie + ", osoba odpowiedzialna login: " + osobaOdpowiedzialna);
				
				// With no responsible person, the order owners are used; if none are found, the
				// context's dzialanie becomes "Obsługa błędu", while the local dzialanie keeps the
				// old value for the log below. assignment is set even when it is "".
				if (dzialanie.compareTo("Wyjaśnienie rozbieżności") == 0 || 
					dzialanie.compareTo("Weryfikacja faktury pod względem podatkowym") == 0 )
				{
					if (osobaOdpowiedzialna.compareTo("") == 0)					
					{
						// jeśli nie zostano przypisana osoba do realizacji zadania
						// pobierz osobę/y z zamówienia
						String zamowienia = (String)procesFakturContext.get("t1_nr_zamowienia");
						osobaOdpowiedzialna = pobierzWlascicieliDlaZamowien(processId, activityId, zamowienia);
						if (osobaOdpowiedzialna.compareTo("") == 0)
						{
							procesFakturContext.put("dzialanie", "Obsługa błędu");
						}
					}
					// wlascicieleZamowienLoginy is overwritten only when the context already holds
					// a non-null value for it.
					if (procesFakturContext.get("wlascicieleZamowienLoginy") != null)
					{
						procesFakturContext.put("wlascicieleZamowienLoginy", osobaOdpowiedzialna);
					}
					procesFakturContext.put("assignment", osobaOdpowiedzialna);		
					log.debug("Assignment: ".concat(osobaOdpowiedzialna));
				}
				else if (dzialanie.compareTo("Potwierdzenie przyjęcia towaru lub usługi") == 0)
				{
					// Same owner lookup as above, but the result goes into oldAssignment and
					// assignment is left unchanged.
					if (osobaOdpowiedzialna.compareTo("") == 0)					
					{
						// jeśli nie zostano przypisana osoba do realizacji zadania
						// pobierz osobę/y z zamówienia
						String zamowienia = (String)procesFakturContext.get("t1_nr_zamowienia");
						osobaOdpowiedzialna = pobierzWlascicieliDlaZamowien(processId, activityId, zamowienia);
						if (osobaOdpowiedzialna.compareTo("") == 0)
						{
							procesFakturContext.put("dzialanie", "Obsługa błędu");
						}
					}						
					procesFakturContext.put("oldAssignment", osobaOdpowiedzialna);
					log.debug("Zmienna oldAssignment ustawiona na: ".concat(osobaOdpowiedzialna));
				}
									
				
				log.debug("Dzialanie: " + dzialanie);
				// Both contexts are written before the activity is accepted.
				as.setActivityContext(activity.getProcessId(), activity.getActivityId(), procesFakturContext); // zapisz activity context
				ps.setProcessContext(activity.getProcessId(), procesFakturContext); // zapisz process context															
				log.debug( "Zadanie: processid: " + activity.getProcessId() + ", activityid: " + activity.getActivityId() + ", state: " + activity.getState());
				if(activity.getState() == ActivityState.NOT_STARTED || activity.getState() == ActivityState.RUNNING)
				{
					log.debug("Akceptowanie zadania");
					String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
					username = username.replaceAll("[\"]", "");
					AcceptationDefinition ad = new AcceptationDefinition(activity.getProcessId(), activity.getActivityId(), username, "");
					ad.setIgnoreOwnerShip(true);
					as.acceptActivity(ad);
				}
				
				// ustawia status procesu
				procesFakturContext.put("status_procesu", "Wyjaśnianie rozbieżności");
				// status_procesu is set only after acceptance, then the process context of
				// procesFaktur is written again.
				ps.setProcessContext(procesFaktur, procesFakturContext); // zapisz process context
				
				// pobiera komentarze z SAP
				String sNrFakturySAP = (String)procesFakturContext.get("nr_faktury_sap");
				String sRokFiskalnySAP = (String)procesFakturContext.get("rok_fiskalny");
				// Fetches comments for the invoice number and fiscal year held in the context and
				// attaches them to this activity.
				SAPComments.getCommentsFromSAP(processId, activityId, sNrFakturySAP, sRokFiskalnySAP);
				
				// dopisuje status rozbieznosci do komentarzy
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				// statusNiezgodnosci is the text built in the caller, e.g. "12 - brak opisu
				// statusu; ".
				CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", "Status rozbieżności zwrócony z SAP: ".concat(statusNiezgodnosci), lTime);
				CommentDAO.addComment(ctComment);
				answer = true;
			}
			else
			{
				log.debug("Obecne zadanie to nie 'Oczekiwanie na księgowanie'. Faktura nie zostanie przetworzona.");
			}
		}
		
		return answer;
	}
	
	
	/**
	 * Joins the ids with commas and no quotes, e.g. ["5","7"] gives "5,7", and sets status_wf so
	 * the next queries skip those headers. An empty list runs no query and returns true; any error
	 * returns false.
	 */
	private static Boolean oznaczFakturyPrzetworzone(ArrayList<String> numeryId)
	{
		Boolean answer = true;
		Connection conn = null;
		
		try
		{
			String temp = "";
			for (String numer : numeryId)
			{
				if (temp.compareTo("") != 0) temp = temp.concat(",");
				
				temp = temp.concat(numer);
			}
			
			if (temp.compareTo("") != 0)
			{				
				InitialContext cxt = new InitialContext();	
				// The connection comes from the JNDI data source and is closed in finally; an
				// error on close is only logged and does not change the result.
				DataSource dataSource =  (DataSource ) cxt.lookup( "java:comp/env/PlusWorkflowResource" );
				conn = dataSource.getConnection();				
						
				Statement stat = conn.createStatement();		    	
		    	String sUpdateQuery = "UPDATE pm_cust_fakt_naglowek SET status_wf='Przetworzone' WHERE id IN ("+temp+")";
		    	log.debug(sUpdateQuery);
		    	stat.executeUpdate(sUpdateQuery);	
		    	log.debug("Update query executed");
			}
		}
		catch(Exception e)
		{
			answer = false;
			log.error(e.getMessage(), e);
		}
		finally
		{
	    	try
	    	{
		    	if (conn != null)
		    	{
		    		conn.close();
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		log.error(e.getMessage(), e);
	    	}
		}
		
		return answer;
	}

	/**
	 * Removes every space and one trailing comma, then splits with limit -1, so inner empty fields
	 * are kept; "a, b,," gives ["a","b",""]. sSplitParam is a regular expression; null input
	 * returns null.
	 */
	public static String[] splitString(String sValue, String sSplitParam) 
	{
		String[] sResult = null;
		
		if (sValue != null)
		{
			//usuń niepotrzebne spacje
			sValue=sValue.replace(" ", "");
			//usuń przecinek z końca ciągu znaków
			if(sValue.endsWith(",")){
				sValue=sValue.substring(0, sValue.length()-1);
			}
			sResult = sValue.split(sSplitParam, -1);
		}
		else
		{
			Log.debug("Nie mozna wykonac funkcji split - obiekt jest pusty lub rowny null");
		}
		
		return sResult;
	}
	
	/**
	 * Runs one statement through DBUtils and always returns "". Errors are logged and swallowed;
	 * the statement is closed before the connection, and nothing runs if the connection is already
	 * closed.
	 */
	public static String doQuery(String sQuery)
	{
		String result = "";
		Connection con = null;
		Statement st = null;
		
		try
		{			
			con = DBUtils.connectToDB();
			if(!con.isClosed())
			{
				st = con.createStatement();
				log.debug("Querry: " + sQuery);	
				st.execute(sQuery);
			}
		}
		catch(Exception e)
		{
			log.error("Exception: " + e.getMessage(), e);						
		}
		finally
		{
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch(SQLException sqle)
				{
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			
			if (con != null)
			{
				DBUtils.closeConnection(con);
			}
		}
		
		return result;
	}
	
	public static void updateOrderStatus(String sNrZamowien){
		log.debug(sNrZamowien);
		// Null returns at once; "" still splits into one empty number, so the procedure runs once
		// with ''.
		if (sNrZamowien == null) return;
		String[] NrZamowien=sNrZamowien.split(";");
		String sQuery="";
			for (int i=0;i<NrZamowien.length;i++)
			{
				String sTemp = NrZamowien[i];
				
				// Doubles single quotes so that each number stays a single string literal; every
				// call goes through doQuery on its own connection, and a failure does not stop the
				// loop.
				sQuery = "exec sp_updateOrderStatus '".concat(sTemp.replace("'", "''")).concat("'");
				
				log.debug("wykonuje procedure aktualizacji statusow zamowien");
				doQuery(sQuery);		
				log.debug("wykonanie procedury zakonczone");
			}
	}
}
