/*
 * Runs a scheduled job that moves invoice workflow processes forward according to the status each
 * invoice header got back from SAP. AktualizacjaProcesowFaktur first closes waiting processes
 * whose invoices were booked, deleted or received a correction note. It then routes processes
 * whose invoices came back with a discrepancy status into a clarification, tax, bank-account or
 * goods-receipt step. Both passes find candidates by joining the invoice header tables with the
 * process index and the 'oczekiwanie' activities, write the changes into the activity and process
 * contexts, accept the waiting activity as the scheduler user and add comments. Each pass collects
 * the header ids it handled and flags them with status_wf='Przetworzone', but only if its loop
 * ended without an exception, so later runs skip them.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPComments;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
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
import java.util.Iterator;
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
 * Holds only static members and no instance state; the status-code fields serve both as named
 * query parameters and as values compared against the header status read back from the database.
 */
public class P0039CheckInvoiceStatus {

	// faktura zaksiegowana w sap
	private static String KOMUNIKAT_ZAKSIEGOWANO = "99";
	// nota korygujaca
	private static String KOMUNIKAT_NOTA_KORYGUJACA = "98";
	// faktura usunieta
	private static String KOMUNIKAT_USUNIECIE_W_SAP = "00";
	// faktura wymaga weryfikacji podatkowej
	private static String KOMUNIKAT_WERYFIKACJA = "32";
	// faktura wymaga weryfikacji konta bankowego
	private static String KOMUNIKAT_KONTO = "30";
	// korekta
	private static String KOMUNIKAT_KOREKTA = "08";

	// OBSLUGA LOGOWAN
	public static Logger log = Logger.getLogger(P0039CheckInvoiceStatus.class);

	/**
	 * Entry point of the scheduled job. The booked pass always runs before the discrepancy pass,
	 * and a failure in the first does not stop the second, because each pass returns its own flag,
	 * which is only logged here.
	 */
	public static void AktualizacjaProcesowFaktur() {
		log.trace("*********** ZADANIE AUTOMATYCZNE: AktualizacjaProcesowFaktur *****************");
		Boolean czyOk;
		czyOk = uaktualnijFakturyZaksiegowane();
		if (czyOk) {// nie bylo bledow
			log.debug("Przetworzono faktury zaksięgowane.");
		} else {// wystapil blad nie dokonano zapisu wszystkich zmian
			log.error("Nie udało się uaktualnić faktur zaksięgowanych.");
		}
		czyOk = uaktualnijFakturyRozbiezne();
		if (czyOk) {// nie bylo bledow
			log.debug("Przetworzono faktury rozbieżne.");
		} else {// wystapil blad nie dokonano zapisu wszystkich zmian
			log.error("Nie udało się uaktualnić faktur rozbieżnych.");
		}
		log.trace(
				"*********** ZADANIE AUTOMATYCZNE: AktualizacjaProcesowFaktur finished *****************");
	}

	/**
	 * Returns true when no rows matched, or when all rows were processed and then flagged. Returns
	 * false when any step threw or the final flag update failed. Headers handled before an
	 * exception are not flagged, although the context writes and acceptances already made for them
	 * remain in place.
	 */
	private static Boolean uaktualnijFakturyZaksiegowane() {
		// utworzenie serwisow
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();

		// utworzenie finderow
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();

		// zmienna do przechowywania danych o odpowiedzi
		Boolean answer = true;
		// zmienna pomocnicza do obslugi bledow
		Boolean wszystkoOk = true;
		// The header table is the base of the RIGHT JOIN, but the WHERE clause keeps only rows
		// with an index processId. The INNER JOIN to Activities limits rows to processes with an
		// 'oczekiwanie' activity in one of the two listed states whose header has no status_wf
		// yet. DISTINCT collapses the repeats caused by several matching activities.
		String sQuery = "SELECT DISTINCT pm_idx_ax_fakt.processId, pm_idx_ax_fakt.nr_faktury_sap, pm_cust_fakt_naglowek.id, pm_cust_fakt_naglowek.status ";
		sQuery = sQuery
				+ "FROM pm_idx_ax_fakt RIGHT JOIN pm_cust_fakt_naglowek ON pm_idx_ax_fakt.nr_faktury_sap = pm_cust_fakt_naglowek.nr_faktury_sap AND pm_idx_ax_fakt.rok_fiskalny = pm_cust_fakt_naglowek.rok_fiskalny INNER JOIN Activities ON pm_idx_ax_fakt.processId = Activities.ProcessId ";
		sQuery = sQuery
				+ "WHERE pm_idx_ax_fakt.processId IS NOT NULL AND ActivityDefinitionId='oczekiwanie' AND State IN ('1000001','1000003') AND (status_wf IS NULL OR status_wf='')";
		sQuery = sQuery
				+ " AND (status = :komunikatZaksiegowano OR status = :komunikatNotaKorygujaca OR status = :komunikatUsuniecie)";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		// pobierane kolumny
		builder.addScalar("processId", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury_sap", StandardBasicTypes.STRING);
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("status", StandardBasicTypes.STRING);
		// parametry do zapytania
		Map<String, Object> hmWhereCondition = new HashMap<>();
		hmWhereCondition.put("komunikatZaksiegowano", KOMUNIKAT_ZAKSIEGOWANO);
		hmWhereCondition.put("komunikatNotaKorygujaca", KOMUNIKAT_NOTA_KORYGUJACA);
		hmWhereCondition.put("komunikatUsuniecie", KOMUNIKAT_USUNIECIE_W_SAP);
		builder.setParameters(hmWhereCondition);
		// pobranie wyniku
		SQLFinder finder = FinderFactory.getSQLFinder();
		// find returns one map per row, keyed by the scalar names declared above.
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		// zmienna do przechowywania ID faktur, ktore wymagaja uaktualnienia
		// flagi obslugi
		ArrayList<String> fakturyPrzetworzone = new ArrayList<String>();

		// A null or empty result skips both the loop and the flag update, and the method returns
		// true.
		if ((listOfMaps != null) && (listOfMaps.size() > 0)) {

			// petla po procesach
			Iterator<Map<String, Object>> it = listOfMaps.iterator();
			try {
				while (it.hasNext()) {
					Map<String, Object> map = it.next();
					// pobranie proccesId na przetworzenia
					String processId = (String) map.get("processId");
					log.debug("Znaleziono fakturę zaksięgowaną, proces do zamknięcia to: ".concat(processId));

					// All activities of the process are scanned, not only the one matched by SQL.
					// Only NOT_STARTED or RUNNING activities whose id contains "_oczekiwanie"
					// after the first character are handled. For example, an id "p1_oczekiwanie"
					// gives index 2 and is handled, while an id beginning with "_oczekiwanie"
					// gives 0 and is skipped.
					List<Activity> activities = activityFinder.findByProcessId(processId);
					Iterator<Activity> iter = activities.iterator();
					while (iter.hasNext()) {
						Activity activity = iter.next();
						ActivityState state = activity.getState();
						// przetwarzanie tylko nie rozpoczetych i rozpoczetych
						// zadan
						if ((state.equals(ActivityState.NOT_STARTED)) || (state.equals(ActivityState.RUNNING))) {
							String activity_id = activity.getActivityId();
							// The context is read before the id check, so it is fetched for every
							// open activity, even ones that are then skipped.
							Map<String, Object> activityMap = activityService.getActivityContext(processId, activity_id);
							if (activity_id != null && activity_id.indexOf("_oczekiwanie") > 0) {
								log.debug(
										"Znaleziono zadanie oczekiwania na księgowanie. Nastąpi zakończenie procesu.");
								// nastapi zamkniecie zadania oczekiwanie na
								// ksiegowanie faktur
								activityMap.put("dzialanie", "Zakończenie procesu");
								String statusSap = (String) map.get("status");
								// The SQL row can only carry one of the three codes in the WHERE
								// clause. The deleted code clears the assignment, while the booked
								// and correction-note codes both take the else branch.
								if (statusSap.compareTo(KOMUNIKAT_USUNIECIE_W_SAP) == 0) {
									activityMap.put("status_procesu", "Faktura usunięta z SAP");
									activityMap.put("assignment", "");
								} else {
									activityMap.put("status_procesu", "Faktura zaksięgowana w SAP");
									// aktualizacja statuso zamowien WF
									String numeryZamowien = (String) activityMap.get("t1_nr_zamowienia");
									if (numeryZamowien != null) {
										updateOrderStatus(numeryZamowien);
									}

									// pobranie danych o wlascicielach zamowien
									String assignment = pobierzWlascicieliDlaZamowien(
											processId,
											activity_id,
											numeryZamowien);
									activityMap.put("assignment", assignment);
								}
								String typFaktury = (String) activityMap.get("typ_faktury");
								// typ_faktury must be present in the context. A null value throws
								// here, which ends the whole loop and leaves every header of this
								// pass unflagged.
								if (typFaktury.compareToIgnoreCase("korekta") == 0) {
									// zmiana znacznika faktury
									String oryginalNumerSap = (String) activityMap.get("nr_faktury_korygowanej");
									String oryginalRokSap = (String) activityMap.get("rok_faktury_korygowanej");
									zmienZnacznikiFakturyOryginalnej(oryginalNumerSap, oryginalRokSap);
								}
								// The same map is written to both the activity and the process
								// context, so both hold dzialanie, status_procesu and assignment
								// before the activity is accepted.
								activityService.setActivityContext(processId, activity_id, activityMap);
								processService.setProcessContext(processId, activityMap);

								log.debug("Zadanie: processid: " + activity.getProcessId() + ", activityid: "
										+ activity.getActivityId() + ", state: " + activity.getState());

								// jesli wymagane to zaakceptuj zadanie
								if ((state.equals(ActivityState.NOT_STARTED))
										|| (state.equals(ActivityState.RUNNING))) {
									log.debug("Akceptowanie zadania");
									// The accepting user comes from the engine property
									// SchedulerToolAgent.sharkUsername with double quotes
									// stripped; a value stored as "sched" in quotes becomes sched.
									// setIgnoreOwnerShip lets this user accept a task that is
									// assigned to someone else.
									String username = Shark.getInstance().getProperties()
											.getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
									AcceptationDefinition acceptation = new AcceptationDefinition(processId,
											activity_id,
											username, "");
									acceptation.setIgnoreOwnerShip(true);
									activityService.acceptActivity(acceptation);
								}

								// bedzie potrzebne potem podczas aktualizacji
								// fraktur
								fakturyPrzetworzone.add((String) map.get("id"));
							} else {
								log.debug(
										"Nie znaleziono zadania oczekiwania na skanowanie. Faktura nie zostanie przetworzona.");
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception stops the processing of all remaining rows, and this pass then
				// flags nothing at all.
				log.error(e.getMessage(), e);
				wszystkoOk = false;
			} finally {
				// aktualizacja statusow faktur oznaczenie wszystkich jako
				// przetworzone
				if (wszystkoOk) {
					// The flag update runs from finally only when no exception occurred. An empty
					// list leaves the table untouched and yields true.
					answer = oznaczFakturyPrzetworzone(fakturyPrzetworzone);
				} else {
					answer = false;
				}
			}

		} else {
			log.debug("Nie znaleziono nowych faktur zaksięgowanych.");
		}

		return answer;
	}

	/**
	 * funkcja aktualizuje informacje o podpieciu korekty do faktury
	 * 
	 * @param oryginalNumerSap
	 * @param oryginalRokSap
	 */
	private static void zmienZnacznikiFakturyOryginalnej(String oryginalNumerSap, String oryginalRokSap) {
		// Finds every ax_fakt process indexed with the corrected invoice's SAP number and fiscal
		// year, and marks it as having a correction attached that no longer needs one.
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("nr_faktury_sap", oryginalNumerSap);
		indexes.put("rok_fiskalny", oryginalRokSap);

		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		List<String> processes = processFinder.findProcessIdsByIndexes("ax_fakt", indexes);

		// pobranie service od procesow
		ProcessService ps = ServiceFactory.getProcessService();

		// A failure on one process is logged without the exception and the loop moves on to the
		// next one, so it neither stops the others nor reaches the caller.
		for (String id : processes) {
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
	 * Routes invoices whose header status is set, is not 'BRAK' and is none of the four excluded
	 * codes. The query returns one row per invoice line. The loop accumulates all lines of one
	 * invoice into a single process context and saves it when the invoice number changes, then
	 * once more after the last row.
	 */
	private static Boolean uaktualnijFakturyRozbiezne() {
		// zmienna do przechowywania danych o odpowiedzi
		Boolean answer = true;
		// zmienna pomocnicza do obslugi bledow
		Boolean wszystkoOk = true;
		// The line id is aliased pozycje_id so it does not clash with the header id column, which
		// is read as id.
		String sQuery = "SELECT DISTINCT pm_idx_ax_fakt.processId, pm_cust_fakt_pozycje.id as pozycje_id, pm_cust_fakt_naglowek.id, pm_cust_fakt_naglowek.nr_faktury_sap, pm_cust_fakt_naglowek.status, pm_cust_fakt_naglowek.kwota_brutto, pm_cust_fakt_naglowek.waluta, ";
		sQuery = sQuery
				+ "pm_cust_fakt_naglowek.warunki_platnosci, pm_cust_fakt_naglowek.forma_platnosci, pm_cust_fakt_pozycje.nr_materialu, pm_cust_fakt_pozycje.ilosc, pm_cust_fakt_pozycje.jednostka, pm_cust_fakt_pozycje.wart_netto, ";
		sQuery = sQuery
				+ "pm_cust_fakt_pozycje.kod_podatku, pm_cust_fakt_pozycje.dekretacja, pm_cust_fakt_pozycje.nr_mpk, pm_cust_fakt_pozycje.konto_kg, "
				+ "pm_cust_fakt_komunikaty.komunikaty, pm_cust_fakt_pozycje.zamowienie, pm_cust_fakt_pozycje.poz_zamow, pm_cust_fakt_pozycje.nr_pozycji, pm_cust_fakt_pozycje.opis_materialu, pm_cust_statusy.opis ";
		// LEFT JOINs keep headers that have no lines or no messages. Their line columns come back
		// null and are turned into empty strings in uaktualnijDaneFaktury.
		sQuery = sQuery
				+ "FROM pm_cust_fakt_naglowek LEFT JOIN pm_cust_fakt_pozycje ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_cust_fakt_pozycje.nr_faktury_sap "
				+ "AND pm_cust_fakt_naglowek.rok_fiskalny = pm_cust_fakt_pozycje.rok_fiskalny ";
		sQuery = sQuery
				+ "LEFT JOIN pm_cust_fakt_komunikaty ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_cust_fakt_komunikaty.nr_faktury_sap "
				+ "AND pm_cust_fakt_naglowek.rok_fiskalny = pm_cust_fakt_komunikaty.rok_fiskalny ";
		sQuery = sQuery
				+ "LEFT JOIN pm_idx_ax_fakt ON pm_cust_fakt_naglowek.nr_faktury_sap = pm_idx_ax_fakt.nr_faktury_sap AND pm_cust_fakt_naglowek.rok_fiskalny = pm_idx_ax_fakt.rok_fiskalny "
				+ "LEFT JOIN pm_cust_statusy ON pm_cust_fakt_naglowek.status = pm_cust_statusy.status ";
		// The INNER JOIN to Activities, together with the WHERE clause, keeps only invoices that
		// have an indexed process with an 'oczekiwanie' activity in one of the two listed states.
		sQuery = sQuery
				+ "INNER JOIN Activities ON pm_idx_ax_fakt.processId = Activities.ProcessId ";
		sQuery = sQuery
				+ "WHERE pm_idx_ax_fakt.processId IS NOT NULL AND ActivityDefinitionId='oczekiwanie' AND State IN ('1000001','1000003') "
				+ "AND (pm_cust_fakt_naglowek.status_wf IS NULL OR pm_cust_fakt_naglowek.status_wf='')";
		// Status 08 is excluded here and is not among the codes of the booked pass, so headers
		// with that status are handled by neither pass.
		sQuery = sQuery
				+ " AND pm_cust_fakt_naglowek.status IS NOT NULL AND pm_cust_fakt_naglowek.status!='BRAK'";
		sQuery = sQuery
				+ " AND (pm_cust_fakt_naglowek.status != :komunikatZaksiegowano AND pm_cust_fakt_naglowek.status != :komunikatNotaKorygujaca AND pm_cust_fakt_naglowek.status != :komunikatKorekta AND pm_cust_fakt_naglowek.status != :komunikatUsuniecie) ";
		// This ordering places all lines of one invoice next to each other, which the change
		// detection in the loop relies on. Without it, an invoice split across non-adjacent rows
		// would be saved several times, each time with only part of its lines.
		sQuery = sQuery
				+ "ORDER BY pm_cust_fakt_naglowek.nr_faktury_sap, pm_cust_fakt_pozycje.nr_pozycji, pm_cust_fakt_pozycje.id";

		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		// pobierane kolumny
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
		builder.addScalar("konto_kg", StandardBasicTypes.STRING);
		builder.addScalar("komunikaty", StandardBasicTypes.STRING);
		builder.addScalar("zamowienie", StandardBasicTypes.STRING);
		builder.addScalar("poz_zamow", StandardBasicTypes.STRING);
		builder.addScalar("nr_pozycji", StandardBasicTypes.STRING);
		builder.addScalar("opis_materialu", StandardBasicTypes.STRING);
		builder.addScalar("opis", StandardBasicTypes.STRING);
		// parametry do zapytania
		Map<String, Object> hmWhereCondition = new HashMap<>();
		hmWhereCondition.put("komunikatZaksiegowano", KOMUNIKAT_ZAKSIEGOWANO);
		hmWhereCondition.put("komunikatNotaKorygujaca", KOMUNIKAT_NOTA_KORYGUJACA);
		hmWhereCondition.put("komunikatKorekta", KOMUNIKAT_KOREKTA);
		hmWhereCondition.put("komunikatUsuniecie", KOMUNIKAT_USUNIECIE_W_SAP);

		// zmienna do przechowywania ID faktur, ktore wymagaja uaktualnienia
		// flagi obslugi
		ArrayList<String> fakturyPrzetworzone = new ArrayList<String>();
		builder.setParameters(hmWhereCondition);
		// pobranie wyniku
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);

		// przetwarzanie
		String poprzedniaFaktura = "";
		String poprzednieProcessId = "";
		String poprzednieIdFaktury = "";
		Boolean czyPobracProcessContext = false;
		Boolean czyZapisacZmiany = false;
		String procesFaktur = "";
		Map<String, Object> procesFakturContext = null;
		String poprzedniStatusNiezgodnosci = null;
		
		try {
			// A null result throws here, is caught below, and makes the pass return false.
			log.debug("Znaleziono " + listOfMaps.size() + " linii faktur o statusie rozbieżnym.");
			for (int i = 0; i < listOfMaps.size(); i++) {
				// pobranie danych
				Map<String, Object> mapOfData = listOfMaps.get(i);
				String obecnaFaktura = (String) mapOfData.get("nr_faktury_sap");
				String obecneProcessId = (String) mapOfData.get("processId");
				String obecneIdFaktury = (String) mapOfData.get("id");
				// status z opisem, pozostale komunikaty oddzielone ;
				String komunikat = (String) mapOfData.get("komunikaty");
				String opisStatusu = (String) mapOfData.get("opis");
				if (komunikat == null) {
					komunikat = "";
				}

				if (opisStatusu == null) {
					opisStatusu = "brak opisu statusu";
				}

				// The status text joins the code, its description and the messages. For example,
				// status "S1" with description "x" and messages "a;b" gives "S1 - x; a;b". The
				// status is never null here because the WHERE clause excludes null.
				String obecnyStatusNiezgodnosci = ((String) mapOfData.get("status"))
						.concat(" - ")
						.concat(opisStatusu)
						.concat("; ").concat(komunikat);
				log.debug("nr_faktury_sap: " + obecnaFaktura + ", processid: " + obecneProcessId + "" + "obecnyStatusNiezgodnosci: " + obecnyStatusNiezgodnosci);
				// przetworzenie
				if (i == 0) {
					// pierwsze przetwarzanie i w zadnym przypadku nie bedzie
					// zapisu
					czyPobracProcessContext = true;
					czyZapisacZmiany = false;
				} else {
					// Grouping uses nr_faktury_sap alone; the fiscal year and process id of the
					// row are not compared.
					if (obecnaFaktura.compareTo(poprzedniaFaktura) == 0) {
						// przetwarzanie tej samej faktury tylko nastepnej
						// linii
						czyPobracProcessContext = false;
						czyZapisacZmiany = false;
					} else {
						// przetwarzanie kolejnej faktury
						czyPobracProcessContext = true;
						czyZapisacZmiany = true;
					}
				}
				if (czyZapisacZmiany) {
					// zapis wszystkich zmian w fakturze, obejmuje rowniez
					// przestawenie faktury na nastepny etap
					Boolean czyZapisOk = zapiszZmianyWProcesieFaktur(
							poprzednieProcessId,
							procesFaktur,
							procesFakturContext,
							poprzedniStatusNiezgodnosci);
					if (czyZapisOk) {
						fakturyPrzetworzone.add(poprzednieIdFaktury);
					}
				}
				if (czyPobracProcessContext) {
					// pobranie kontekstu procesu
					ProcessService ps = ServiceFactory.getProcessService();
					procesFaktur = obecneProcessId;
					// A freshly loaded context is cleared of earlier discrepancy fields, so the
					// lines of this run are not appended to those of a previous one, and the first
					// line is detected as first.
					procesFakturContext = ps.getProcessContext(obecneProcessId);

					// usuniecie wartosci wczesniejszych rozbieznosci
					czyszczenieWczesniejszychRozbieznosci(procesFakturContext);
				}

				// uaktualnienie danych procesu
				uaktualnijDaneFaktury(procesFakturContext, mapOfData);

				// przypisanie kolejnych wartosci zmiennych
				poprzedniaFaktura = obecnaFaktura;
				poprzednieProcessId = obecneProcessId;
				poprzednieIdFaktury = obecneIdFaktury;
				poprzedniStatusNiezgodnosci = obecnyStatusNiezgodnosci;
			}
			// zapisanie na koniec
			if (poprzednieProcessId.compareTo("") == 0) {
				log.debug("Brak procesów faktur do uaktualnienia");
			} else {
				Boolean czyZapisOk = zapiszZmianyWProcesieFaktur(
						poprzednieProcessId,
						procesFaktur,
						procesFakturContext,
						poprzedniStatusNiezgodnosci);
				if (czyZapisOk) {
					fakturyPrzetworzone.add(poprzednieIdFaktury);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			wszystkoOk = false;
		} finally {
			// aktualizacja statusow faktur oznaczenie wszystkich jako
			// przetworzone
			if (wszystkoOk) {
				// A save that throws for one invoice aborts the remaining rows and leaves every
				// header of this pass unflagged, including those already saved.
				answer = oznaczFakturyPrzetworzone(fakturyPrzetworzone);
			} else {
				answer = false;
			}
		}

		return answer;

	}

	/**
	 * Resets the returned SAP amount to 0.0 and every other listed field to an empty string, so
	 * that uaktualnijDaneFaktury treats the next row as the first line. It also sets
	 * czyNowaRozbieznosc to "Tak" and clears wykonanyEtap.
	 */
	private static void czyszczenieWczesniejszychRozbieznosci(Map<String, Object> procesFakturContext) {
		procesFakturContext.put("zwrot_sap_kwota_brutto", new Double(0));
		procesFakturContext.put("zwrot_sap_waluta", "");
		procesFakturContext.put("zwrot_sap_warunek_platnosci", "");
		procesFakturContext.put("zwrot_sap_forma_platnosci", "");

		procesFakturContext.put("t4_nr_materialu", "");
		procesFakturContext.put("t4_ilosc", "");
		procesFakturContext.put("t4_jednostka_materialu", "");
		procesFakturContext.put("t4_wartosc_netto", "");
		procesFakturContext.put("t4_kod_podatku", "");
		procesFakturContext.put("t4_dekretacja", "");
		procesFakturContext.put("t4_numer_mpk", "");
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
	 * Merges one result row into the invoice context. It records that a discrepancy occurred,
	 * checks for orders not yet received, copies the header values, appends the line values to the
	 * ';'-joined t4_ fields and chooses the next step in dzialanie. The t4_ fields read below must
	 * be non-null strings, which the clearing step ensures for each newly loaded context.
	 */
	@SuppressWarnings("unchecked")
	private static void uaktualnijDaneFaktury(Map<String, Object> procesFakturContext,
			Map<String, Object> mapOfData) {
		// ustawienie ze byla rozbieznosc
		procesFakturContext.put("czy_byla_rozbieznosc", "Tak");

		// sprawdzanie kodu rozbieznosci
		String kodRozbieznosci = (String) mapOfData.get("status");
		String przypisania = "";
		log.debug("kodRozbieznosci: " + kodRozbieznosci);
		if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) != 0) {
			/*
			 * Przy sprawdzeniu czy wszystkie zamowienia z faktury sa przyjete
			 * (tylko w przypadku innych rozbieznosci niz podatkowa)
			 */
			// sprawdzenie wszystkich zamowien powiazanych z faktura, czy
			// wszystkie zostaly przyjete
			String numeryZamowien = (String) procesFakturContext.get("t1_nr_zamowienia");
			// A non-empty result lists orders still awaiting receipt. The tax-verification code
			// skips this check, so tax discrepancies are never routed to goods receipt.
			przypisania = sprawdzCzyWszystkieZamowieniaPrzyjete(numeryZamowien);
		}
		if (przypisania.compareTo("") != 0) {
			// zapis informacji o nieprzyjetych zamowieniach w komentarzu
			log.debug(
					"Znaleziono niezamknięte zamówienia powiązane z fakturą, kierunek przekazania faktury: Potwierdzenie przyjęcia towaru lub usługi.");
			// The comment about unreceived orders is attached using the process and activity ids
			// read from the context under these keys.
			String sProcessId = (String) procesFakturContext.get("ProccessId");
			String sAcctivityId = (String) procesFakturContext.get("ActivityId");
			log.debug("Tresc przypisania: " + przypisania + System.getProperty("line.separator")
					+ " processid " + sProcessId
					+ System.getProperty("line.separator") + " activity " + sAcctivityId);
			Date currentDate = new java.util.Date();
			CommentsTable commentsTable = new CommentsTable(sProcessId, sAcctivityId, "admin",
					przypisania, new Long(currentDate.getTime()));
			CommentDAO.addComment(commentsTable);
		}
		log.debug(
				"Brak niezamkniętych zamówień powiązanych z fakturą, lub niezamknięte zamówienie nie pochodzi z Workflow.");

		// ustawienie danych podstawowych
		Set<String> keys = mapOfData.keySet();
		// Nulls from the LEFT JOINs become empty strings so the concat and compareTo calls below
		// do not throw. This changes the row map itself, which belongs to the caller's result
		// list.
		for (String key : keys) {
			// puste wartosci zastepowane pustym tekstem
			if (mapOfData.get(key) == null) {
				mapOfData.put(key, "");
			}
		}
		double kwotaBrutto = 0;
		double dIlosc = 0;
		double wartoscNetto = 0;
		// Parsing stops at the first value that is not a number. For example, a bad kwota_brutto
		// leaves all three values at 0, while a bad wart_netto keeps the amount and quantity
		// already parsed.
		try {
			String sKwotaBrutto = (String) mapOfData.get("kwota_brutto");
			if (sKwotaBrutto.compareTo("") != 0) {
				kwotaBrutto = Double.valueOf(sKwotaBrutto);
			}
			String sIlosc = (String) mapOfData.get("ilosc");
			if (sIlosc.compareTo("") != 0) {
				dIlosc = Double.valueOf(sIlosc);
			}
			String sWartoscNetto = (String) mapOfData.get("wart_netto");
			if (sWartoscNetto.compareTo("") != 0) {
				wartoscNetto = Double.valueOf(sWartoscNetto);
			}
		} catch (NumberFormatException e) {
			log.info("Nie powiodło się przetwarzanie pobranych danych na liczby.");
		}
		// These header values are written again for every line of the invoice. All lines come from
		// the same header row, so the last write holds the same values.
		procesFakturContext.put("zwrot_sap_kwota_brutto", kwotaBrutto);
		procesFakturContext.put("zwrot_sap_waluta", mapOfData.get("waluta"));
		procesFakturContext.put("zwrot_sap_warunek_platnosci",
				mapOfData.get("warunki_platnosci"));
		procesFakturContext.put("zwrot_sap_forma_platnosci",
				mapOfData.get("forma_platnosci"));

		// pobranie wartosci
		String nrMaterialu = (String) procesFakturContext.get("t4_nr_materialu");
		String opisIndeksu = (String) procesFakturContext.get("t4_opis_indeksu");
		String ilosc = (String) procesFakturContext.get("t4_ilosc");
		String jednostka = (String) procesFakturContext.get("t4_jednostka_materialu");
		String wartosc = (String) procesFakturContext.get("t4_wartosc_netto");
		String podatek = (String) procesFakturContext.get("t4_kod_podatku");
		String dekretacja = (String) procesFakturContext.get("t4_dekretacja");
		String mpk = (String) procesFakturContext.get("t4_numer_mpk");
		String konto = (String) procesFakturContext.get("t4_konto_kg");
		String zamowienie = (String) procesFakturContext.get("t4_zamowienie");
		String liniaZamowienia = (String) procesFakturContext.get("t4_linia_zamowienia");
		String liniaFaktury = (String) procesFakturContext.get("t4_linia_faktury");
		String statusyLinii = (String) procesFakturContext.get("t4_status_linii");
		// sprawdzenie czy jest to potencjalnie druga rozbieznosc na fakturze
		if ((nrMaterialu.compareTo("") == 0)
				&& (ilosc.compareTo("") == 0)
				&& (jednostka.compareTo("") == 0)
				&& (wartosc.compareTo("") == 0)
				&& (podatek.compareTo("") == 0)
				&& (dekretacja.compareTo("") == 0)
				&& (mpk.compareTo("") == 0)
				&& (konto.compareTo("") == 0)
				&& (zamowienie.compareTo("") == 0)
				&& (liniaZamowienia.compareTo("") == 0)
				&& (liniaFaktury.compareTo("") == 0)
				&& (opisIndeksu.compareTo("") == 0)) {
			// pierwsza linia rozbieznosci na fakturze
			procesFakturContext.put("t4_nr_materialu", mapOfData.get("nr_materialu"));
			log.debug("opis_materialu:" + mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_opis_indeksu", mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_ilosc", String.valueOf(dIlosc));
			procesFakturContext.put("t4_jednostka_materialu", mapOfData.get("jednostka"));
			procesFakturContext.put("t4_wartosc_netto", String.valueOf(wartoscNetto));
			procesFakturContext.put("t4_kod_podatku", mapOfData.get("kod_podatku"));
			procesFakturContext.put("t4_dekretacja", mapOfData.get("dekretacja"));
			procesFakturContext.put("t4_numer_mpk", mapOfData.get("nr_mpk"));
			procesFakturContext.put("t4_konto_kg", mapOfData.get("konto_kg"));

			procesFakturContext.put("t4_nowa_ilosc", String.valueOf(dIlosc));
			procesFakturContext.put("t4_nowa_wartosc_netto", String.valueOf(wartoscNetto));
			procesFakturContext.put("t4_nowy_kod_podatku", mapOfData.get("kod_podatku"));
			procesFakturContext.put("t4_zamowienie", mapOfData.get("zamowienie"));
			procesFakturContext.put("t4_linia_zamowienia", mapOfData.get("poz_zamow"));
			procesFakturContext.put("t4_linia_faktury", mapOfData.get("nr_pozycji"));
			// weryfikacja podatkowa - jest standardowo akceptowana
			if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) {
				procesFakturContext.put("t4_status_linii", "Zaakceptowana");
			}
		} else {
			// Each later line appends ';' and its value to every field, so positions line up
			// across the fields. For example, materials M1 then M2 give "M1;M2", and quantities 2
			// then 3 give "2.0;3.0".
			procesFakturContext.put("t4_nr_materialu",
					nrMaterialu.concat(";").concat((String) mapOfData.get("nr_materialu")));

			log.debug("opis_materialu:" + mapOfData.get("opis_materialu"));
			procesFakturContext.put("t4_opis_indeksu",
					opisIndeksu.concat(";").concat((String) mapOfData.get("opis_materialu")));
			procesFakturContext.put("t4_ilosc", ilosc.concat(";").concat(String.valueOf(dIlosc)));
			procesFakturContext.put("t4_jednostka_materialu",
					jednostka.concat(";").concat((String) mapOfData.get("jednostka")));
			procesFakturContext.put("t4_wartosc_netto",
					wartosc.concat(";").concat(String.valueOf(wartoscNetto)));
			procesFakturContext.put("t4_kod_podatku",
					podatek.concat(";").concat((String) mapOfData.get("kod_podatku")));
			procesFakturContext.put("t4_dekretacja",
					dekretacja.concat(";").concat((String) mapOfData.get("dekretacja")));
			procesFakturContext.put("t4_numer_mpk", mpk.concat(";").concat((String) mapOfData.get("nr_mpk")));
			procesFakturContext.put("t4_konto_kg", konto.concat(";").concat((String) mapOfData.get("konto_kg")));

			// The new-value fields are rebuilt from the old t4_ values read above, so after each
			// update they equal t4_ilosc, t4_wartosc_netto and t4_kod_podatku.
			procesFakturContext.put("t4_nowa_ilosc", ilosc.concat(";").concat(String.valueOf(dIlosc)));
			procesFakturContext.put("t4_nowa_wartosc_netto",
					wartosc.concat(";").concat(String.valueOf(wartoscNetto)));
			procesFakturContext.put("t4_nowy_kod_podatku",
					podatek.concat(";").concat((String) mapOfData.get("kod_podatku")));
			procesFakturContext.put("t4_zamowienie",
					zamowienie.concat(";").concat((String) mapOfData.get("zamowienie")));
			procesFakturContext.put("t4_linia_zamowienia",
					liniaZamowienia.concat(";").concat((String) mapOfData.get("poz_zamow")));
			procesFakturContext.put("t4_linia_faktury",
					liniaFaktury.concat(";").concat((String) mapOfData.get("nr_pozycji")));
			// weryfikacja podatkowa - jest standardowo akceptowana
			if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) {
				procesFakturContext.put("t4_status_linii",
						statusyLinii.concat(";").concat("Zaakceptowana"));
			}

		}

		// ustawienie kierunku przekazania zadania
		if (przypisania.compareTo("") != 0) {
			log.debug("Kierunek przekazania faktury: Potwierdzenie przyjęcia towaru lub usługi.");
			procesFakturContext.put("dzialanie", "Potwierdzenie przyjęcia towaru lub usługi");
		// weryfikacja podatkowa
		} else if (kodRozbieznosci.compareTo(KOMUNIKAT_WERYFIKACJA) == 0) {
			log.debug("Kierunek przekazania faktury: Weryfikacja faktury pod względem podatkowym.");
			procesFakturContext.put("dzialanie", "Weryfikacja faktury pod względem podatkowym");
		} else if (kodRozbieznosci.compareTo(KOMUNIKAT_KONTO) == 0) {
			log.debug("Kierunek przekazania faktury: Weryfikacja konta bankowego");
			procesFakturContext.put("dzialanie", "Weryfikacja konta bankowego");
		} else {
			log.debug("Kierunek przekazania faktury: Wyjaśnienie rozbieżności.");
			procesFakturContext.put("dzialanie", "Wyjaśnienie rozbieżności");
		}
	}

	/**
	 * Zwraca loginy wlascicieli zamowien oddzielone ; lub pusty tekst, gdy
	 * ktoregos uzytkownika nie ma w systemie.
	 * 
	 * <pre>
	 * używana tabela z danymi:
	 * pm_cust_zamowienia
	 * </pre>
	 */
	private static String pobierzWlascicieliDlaZamowien(String sProcessId,
			String sActivityId,
			String numeryZamowien) {
		String answer = "";
		ArrayList<String> osoby = new ArrayList<String>();

		if ((numeryZamowien != null) && (numeryZamowien.compareTo("") != 0)) {
			// szukanie dla kazdego zamowienia
			String numeryTemp = "'".concat(numeryZamowien.replace("'", "''").replace(";", "','")).concat("'");
			String sQuery = "SELECT DISTINCT uzytkownik FROM pm_cust_zamowienia WHERE nr_zamowienia IN (@numery@)";
			sQuery = sQuery.replace("@numery@", numeryTemp);
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.setQuery(sQuery);
			// pobierane kolumny
			builder.addScalar("uzytkownik", StandardBasicTypes.STRING);
			// parametry do zapytania
			Map<String, Object> hmWhereCondition = new HashMap<>();
			builder.setParameters(hmWhereCondition);
			// pobranie wyniku
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> listOfMaps = finder.find(builder);

			if ((listOfMaps != null) && (listOfMaps.size() > 0)) {
				Iterator<Map<String, Object>> it = listOfMaps.iterator();
				while (it.hasNext()) {
					Map<String, Object> map = it.next();
					String temp = (String) map.get("uzytkownik");
					// pobranie nazwys uzytkownika
					String pobranyUzytkownik = "animex/".concat(temp.toLowerCase());
					String danePobranegoUzytkownika = Tools.GetRealUserName(pobranyUzytkownik);
					if (pobranyUzytkownik.compareTo(danePobranegoUzytkownika) != 0) {
						// istnieje taki uzytkownik bo otrzymano nazwy
						// wyswietlana
						if (!osoby.contains(pobranyUzytkownik)) {
							// jesli nie ma jescze takiej osoby dodaj do listy
							osoby.add(pobranyUzytkownik);
						}
					} else {
						// brak uzytkownika w systemie: dodanie info do komentarzy
						String komunikat = "Brak w systemie użytkownika o loginie: ".concat(
								pobranyUzytkownik).concat(". Należy dodać użytkownika w systemie.");
						log.debug(komunikat);
						Date dDate = new Date();
						Long lTime = dDate.getTime();
						CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin",
								komunikat, lTime);
						CommentDAO.addComment(ctComment);
						osoby = new ArrayList<String>();
						break;
					}
				}
				// Owners are joined with ';'; owners x and y give "x;y". Repeats were already
				// skipped by the contains check above.
				for (int i = 0; i < osoby.size(); i++) {
					if (i > 0) {
						answer = answer.concat(";").concat(osoby.get(i));
					} else {
						answer = osoby.get(i);
					}
				}
			}
		}
		return answer;
	}

	/**
	 * Zwraca opis zamowien oczekujacych na przyjecie lub pusty tekst.
	 * 
	 * @param numeryZamowien numery zamowien oddzielone ;
	 * <pre>
	 * używane tabele:
	 * pm_idx_ax_przyj
	 * Processes
	 * </pre>
	 */
	private static String sprawdzCzyWszystkieZamowieniaPrzyjete(String numeryZamowien) {
		StringBuilder sb = new StringBuilder();
		if ((numeryZamowien != null) && (numeryZamowien.compareTo("") != 0)) {
			// przygotowanie zapytania
			numeryZamowien = "'".concat(numeryZamowien.replace("'", "''")).concat("'");
			numeryZamowien = numeryZamowien.replaceAll(";", "','");
			// Matches receipt index rows still waiting for receipt whose process is in the listed
			// state. DISTINCT over login, name and order number gives one entry per creator and
			// order.
			String sQuery = "SELECT DISTINCT tworzacy_zapotrzebowanie_login,tworzacy_zapotrzebowanie,numer_zamowienia FROM pm_idx_ax_przyj ";
			sQuery = sQuery + "LEFT JOIN Processes ON pm_idx_ax_przyj.processId=Processes.Id WHERE "
					+ "numer_zamowienia IN (@numery@) AND t2_status_linii = 'Oczekiwanie na przyjęcie' AND State = '1000000'";
			sQuery = sQuery.replace("@numery@", numeryZamowien);
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.setQuery(sQuery);
			// pobierane kolumny
			builder.addScalar("tworzacy_zapotrzebowanie_login", StandardBasicTypes.STRING);
			builder.addScalar("tworzacy_zapotrzebowanie", StandardBasicTypes.STRING);
			builder.addScalar("numer_zamowienia", StandardBasicTypes.STRING);

			// parametry do zapytania
			Map<String, Object> hmWhereCondition = new HashMap<>();
			builder.setParameters(hmWhereCondition);
			// pobranie wyniku
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> listOfMaps = finder.find(builder);
			if ((listOfMaps != null) && (listOfMaps.size() > 0)) {
				Iterator<Map<String, Object>> it = listOfMaps.iterator();
				while (it.hasNext()) {
					Map<String, Object> map = it.next();
					String tworzacy = (String) map.get("tworzacy_zapotrzebowanie");
					String nrZamowienia = (String) map.get("numer_zamowienia");
					// The heading is written once, before the first order. Each further order goes
					// on a new line, so two rows give the heading plus two order lines.
					if (sb.length() == 0) {
						sb.append("Poniższe zamówienia nie zostały przyjęte: ");
						sb.append(System.getProperty("line.separator"));
						sb.append("Nr zamówienia: " + nrZamowienia + " tworzący zapotrzebowanie: " + tworzacy);
					} else {
						sb.append(System.getProperty("line.separator"));
						sb.append("Nr zamówienia: " + nrZamowienia + " tworzący zapotrzebowanie: " + tworzacy);

					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @param statusNiezgodnosci to info send in comment
	 * 
	 * @return czy znaleziono i przetworzono zadanie oczekiwania
	 */
	private static Boolean zapiszZmianyWProcesieFaktur(
			String processId,
			String procesFaktur,
			Map<String, Object> procesFakturContext,
			String statusNiezgodnosci) throws Exception {

		// pobranie service od procesow
		ProcessService ps = ServiceFactory.getProcessService();

		// Looks among the open activities of processId for those defined as 'oczekiwanie'. For
		// each one it completes the assignment, writes the context, accepts the activity, sets the
		// process status and adds the SAP comments plus a status comment. Returns true when at
		// least one such activity was handled; false leaves the header unflagged.
		ActivityFinder af = FinderFactory.getActivityFinder();
		ActivityService as = ServiceFactory.getActivityService();

		Boolean answer = false;

		List<Activity> wfActivities = af.findOpenedActivities(processId);
		for (Activity activity : wfActivities) {
			String activityId = activity.getActivityId();
			if (activity.getActivityDefinitionId().equals("oczekiwanie")) {
				log.debug(
						"Znaleziono zadanie oczekiwania na księgowanie. Nastąpi przetworzenie faktury. processId: "
								+ processId
								+ ", activityID: "
								+ activityId);
				// Any context saved here has passed through uaktualnijDaneFaktury, so dzialanie
				// holds one of its four routing values. osoba_odpowiedzialna_login must be
				// present, because a null value throws in compareTo.
				String dzialanie = (String) procesFakturContext.get("dzialanie");
				String osobaOdpowiedzialna = (String) procesFakturContext.get("osoba_odpowiedzialna_login");
				log.debug(
						"Dzialanie: " + dzialanie + ", osoba odpowiedzialna login: "
								+ osobaOdpowiedzialna);

				// For clarification and tax steps, the responsible person, or failing that the
				// order owners, becomes the assignment. Bank-account verification matches no
				// branch and keeps its existing assignment.
				if ((dzialanie.compareTo("Wyjaśnienie rozbieżności") == 0)
						|| (dzialanie.compareTo("Weryfikacja faktury pod względem podatkowym") == 0)) {

					// pobieranie danych o wlascicielach zamowien gdy brak
					// osoby odpowiedzialnej
					if (osobaOdpowiedzialna.compareTo("") == 0) {
						String zamowienia =
								(String) procesFakturContext.get("t1_nr_zamowienia");
						osobaOdpowiedzialna =
								pobierzWlascicieliDlaZamowien(
										processId,
										activityId,
										zamowienia);
						// When no owner is found, the invoice is routed to 'Obsługa błędu', but
						// the empty assignment is still stored.
						if (osobaOdpowiedzialna.compareTo("") == 0) {
							procesFakturContext.put("dzialanie", "Obsługa błędu");
						}
					}
					procesFakturContext.put("assignment", osobaOdpowiedzialna);
					log.debug("Assignment: ".concat(osobaOdpowiedzialna));

				} else if (dzialanie.compareTo("Potwierdzenie przyjęcia towaru lub usługi") == 0) {
					// jesli nie bylo przydzielca to przypisuje
					if (osobaOdpowiedzialna.compareTo("") == 0) {
						// przypisanie do podanego zamówienia
						String zamowienia =
								(String) procesFakturContext.get("t1_nr_zamowienia");
						osobaOdpowiedzialna = pobierzWlascicieliDlaZamowien(processId, activityId,
								zamowienia);
						// blad pobrania wlasciciela - idzie do obslugi bledu
						if (osobaOdpowiedzialna.compareTo("") == 0) {
							procesFakturContext.put("dzialanie", "Obsługa błędu");
						}
					}
					// The goods-receipt step keeps the person in oldAssignment and leaves
					// assignment as it was.
					procesFakturContext.put("oldAssignment", osobaOdpowiedzialna);
					log.debug("Zmienna oldAssignment ustawiona na: ".concat(osobaOdpowiedzialna));

				}
				log.debug("Dzialanie: " + dzialanie);

				// The context is written before acceptance, so the accepted activity already
				// carries dzialanie and the assignment chosen above.
				as.setActivityContext(activity.getProcessId(), activity.getActivityId(),
						procesFakturContext);
				ps.setProcessContext(activity.getProcessId(), procesFakturContext);

				log.debug("Zadanie: processid: " + activity.getProcessId() + ", activityid: "
						+ activity.getActivityId() + ", state: " + activity.getState());

				// jesli wymagane to zaakceptuj zadanie
				if (activity.getState() == ActivityState.NOT_STARTED
						|| activity.getState() == ActivityState.RUNNING) {
					log.debug("Akceptowanie zadania");
					String username = Shark.getInstance().getProperties()
							.getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
					AcceptationDefinition ad = new AcceptationDefinition(activity.getProcessId(),
							activity.getActivityId(),
							username, "");
					ad.setIgnoreOwnerShip(true);
					as.acceptActivity(ad);
				}

				// zmiana statusu
				procesFakturContext.put("status_procesu", "Wyjaśnianie rozbieżności");
				ps.setProcessContext(procesFaktur, procesFakturContext);

				// pobranie komentarzy z SAP
				String sNrFakturySAP = (String) procesFakturContext.get("nr_faktury_sap");
				String sRokFiskalnySAP = (String) procesFakturContext.get("rok_fiskalny");
				// SAP comments are fetched for the invoice number and fiscal year stored in the
				// context. A comment with the caller's status text, for example "S1 - x; a;b", is
				// then added as admin.
				SAPComments.getCommentsFromSAP(processId, activityId, sNrFakturySAP, sRokFiskalnySAP);

				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId, activityId, "admin",
						"Status rozbieżności zwrócony z SAP: ".concat(statusNiezgodnosci), lTime);
				CommentDAO.addComment(ctComment);
				answer = true;
			} else {
				log.debug(
						"Obecne zadanie to nie 'Oczekiwanie na księgowanie'. Faktura nie zostanie przetworzona.");
			}
		}
		return answer;
	}

	/**
	 * Joins the ids with commas into a single UPDATE; ids 5, 7 and 7 give WHERE id IN (5,7,7). The
	 * ids are inserted without quotes. With no ids nothing runs and the method returns true. Any
	 * exception from the lookup, connection or update makes it return false.
	 */
	private static Boolean oznaczFakturyPrzetworzone(ArrayList<String> numeryId) {
		Boolean answer = true;

		Connection conn = null;
		Statement stat;

		try {
			// lista id oddzielona przecinkami
			String temp = "";
			Iterator<String> itStr = numeryId.iterator();
			while (itStr.hasNext()) {
				String numer = itStr.next();
				if (temp.compareTo("") != 0) {
					temp = temp.concat(",");
				}
				temp = temp.concat(numer);
			}
			if (temp.compareTo("") != 0) {
				// wykonanie update querry
				InitialContext initialContext = new InitialContext();
				// The data source is looked up by JNDI under this name, whereas doQuery takes its
				// connection from DBUtils.connectToDB.
				DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
				conn = dataSource.getConnection();
				stat = conn.createStatement();
				String sUpdateQuery = "UPDATE pm_cust_fakt_naglowek SET status_wf='Przetworzone' WHERE id IN ("
						.concat(temp)
						.concat(")");
				log.debug(sUpdateQuery);
				stat.executeUpdate(sUpdateQuery);
				log.debug("Update query executed");

			}

		} catch (Exception e) {
			answer = false;
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					// Errors on close are logged and do not change the returned answer.
					conn.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return answer;
	}

	/**
	 * Split string
	 */
	public static String[] splitString(String sValue, String sSplitParam) {
		// Removes all spaces and drops one trailing comma, then splits with sSplitParam as a
		// regular expression and limit -1, so trailing empty parts stay. For example, "a, b,,"
		// becomes "a,b," and splitting on "," gives "a", "b" and "". Null input returns null after
		// a debug message sent through the jfree Log class rather than the class logger.
		String[] sResult = null;
		if (sValue != null) {
			sValue = sValue.replace(" ", "");
			if (sValue.endsWith(",")) {
				sValue = sValue.substring(0, sValue.length() - 1);
			}
			sResult = sValue.split(sSplitParam, -1);
		} else {
			Log.debug(
					"Nie mozna wykonac funkcji split - obiekt jest pusty lub rowny null");
		}
		return sResult;
	}

	@SuppressWarnings("deprecation")
	public static String doQuery(String sQuery) {
		// Runs one statement on a connection from DBUtils. Exceptions are logged, not thrown, so
		// callers get no error back and failures show only in the log.
		String result = "";

		Connection con = null;
		Statement st = null;
		try {
			con = DBUtils.connectToDB();
			// A closed connection skips execution. A null connection throws inside the try, and
			// that exception is caught and logged below.
			if (!con.isClosed()) {
				st = con.createStatement();
				log.debug("Querry: " + sQuery);
				st.execute(sQuery);
			}

		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
		} finally {

			// zwalnianie zasobow
			if (st != null) {
				// The statement is closed before the connection is passed to
				// DBUtils.closeConnection, and a failure to close it is only logged.
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}

			if (con != null) {
				DBUtils.closeConnection(con);
			}

		}
		return result;
	}

	public static void updateOrderStatus(String sNrZamowien) {
		log.debug(sNrZamowien);

		// Calls sp_updateOrderStatus once for each ';'-separated order number with quotes doubled;
		// "Z1;Z2" runs the procedure for 'Z1' and then for 'Z2'. Empty parts between separators
		// are sent as ''. A failing call is only logged by doQuery, so later numbers still run. A
		// null argument throws at split.
		String[] NrZamowien = sNrZamowien.split(";");
		for (int i = 0; i < NrZamowien.length; i++) {
			String sTemp = NrZamowien[i];
			String sQuery = "exec sp_updateOrderStatus '".concat(sTemp.replace("'", "''")).concat("'");
			log.debug("wykonuje procedure aktualizacji statusow zamowien");
			doQuery(sQuery);
			log.debug("wykonanie procedury zakonczone");
		}
	}
}
