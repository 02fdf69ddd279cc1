package com.talrarex.util.extension.P0039.pudla;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Workflow tool step: it always refreshes typ_pudla, then opens, closes or returns the box
 * depending on the "dzialanie" variable, and writes the map back.
 */
public class P0039OpenBox {
	private static Logger log = Logger.getLogger(P0039OpenBox.class);							

	/**
	 * Parameters come in the order processId, activityId; P0039ChangeStatus takes them the other
	 * way round.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception{
		log.trace("*************** pudla.P0039InitData ********");
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		try {
			ActivityService as = ServiceFactory.getActivityService();
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String, Object> actContextMap = as.getActivityContext(sProcessId, sActivityId);
			// Runs before the action check, so typ_pudla is rebuilt on every call, whatever the
			// action is.
			setBoxType(actContextMap);
			
			String sDzialanie = (String) actContextMap.get("dzialanie");
			
			// The three checks are independent, but their values differ even ignoring case, so at
			// most one branch runs. Any other value only refreshes the type and saves the map. A
			// missing "dzialanie" throws NullPointerException, which the catch below records.
			if (sDzialanie.equalsIgnoreCase("OTWORZ")) {
				openBox(actContextMap);
				// Runs after openBox and derives the box type from the map again.
				setBoxID(actContextMap);
			}
			if (sDzialanie.equalsIgnoreCase("ZAMKNIJ")) {
				closeBox(actContextMap);
			}
			if (sDzialanie.equalsIgnoreCase("COFNIJ_ARCHIWISTA")) {
				backToArchive(actContextMap);
			}
			
			// The same map goes to both the activity and the process context, so every key set
			// here also becomes a process variable.
			as.setActivityContext(sProcessId, sActivityId, actContextMap);
			ps.setProcessContext(sProcessId, actContextMap);
	
		} catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			// On failure a comment is added and the map is saved, then the exception is rethrown
			// so the activity still fails.
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}

		log.trace("*************** pudla.P0039InitData finished ********");
	}
	
	/**
	 * Tworzy numer idPudla i zapisuje do mapy procesu
	 * 
	 * @param processContextMap
	 */
	private static void setBoxID(Map<String, Object> processContextMap) {
		
		// Two-digit year, for example "31".
		String sRok = getCurrentDate("yy");
		String sTypPudla = pobierzTypPudla(processContextMap);
		
		// -- przygotowanie do wygenerowania nastepnego numeru pudla
		StringBuffer sb = new StringBuffer();
		sb.append("P");
		sb.append(sTypPudla);
		sb.append(sRok);
		// The sequence name depends on type and year, so each year uses a different sequence.
		// Example: type "X7Y" and year "31" give "PX7Y31", and the sequence is "seq_PX7Y31".
		String seqName = sb.toString();
		String sNumer = generateNextValue(seqName, 5);
		// -- generowanie gotowego stringa
		StringBuffer sb2 = new StringBuffer();
		sb2.append("P");
		sb2.append(sTypPudla);
		// Example: sNumer "00042" gives id_pudla "PX7Y00042-31".
		sb2.append(sNumer);
		sb2.append("-");
		sb2.append(sRok);
		String sIdPudla = sb2.toString();
		// -- ustawiam nowy numer pudla
		processContextMap.put("id_pudla", sIdPudla);
		
		return;
	}

	/**
	 * Fills variables with 'open box' start data and set assignments
	 * 
	 * @param processContextMap
	 */
	private static void openBox(Map<String, Object> processContextMap) {
		
		String godzina = (String) processContextMap.get("godzina_otwarcia");
		// An existing time is kept, so the time is set only once. Only an empty string triggers
		// it; a null value throws NullPointerException.
		if (godzina.compareTo("") == 0) {
			Date data = new Date();
			// 24-hour time in the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			godzina = sdf.format(data);
			processContextMap.put("godzina_otwarcia", godzina);
		}

		setAssignments(processContextMap);
		
		return;
	}
	
	/**
	 * Ustawia przypisania
	 * 
	 * @param processContextMap
	 */
	private static void setAssignments(Map<String, Object> processContextMap) {
		
		// ustawiam przypisania
		String sArchiwista = P0039Tools.getUsersForRole("Animex_pudla", "ax_pud", "archiwista");
		// Each role lookup fills both the _przypisanie and the _grupa variable.
		String sRejestrujacyPudlo = P0039Tools.getUsersForRole("Animex_pudla", "ax_pud", "rejestrujacy_pudlo");
		processContextMap.put("zamykanie_pudla_przypisanie", sRejestrujacyPudlo);
		processContextMap.put("archiwista_przypisanie", sArchiwista);
		processContextMap.put("zamykanie_pudla_grupa", sRejestrujacyPudlo);
		processContextMap.put("archiwista_grupa", sArchiwista);
		
	}

	/**
	 * Fills variables with 'close box' data
	 * 
	 * @param processContextMap
	 */
	private static void closeBox(Map<String, Object> processContextMap) {
		
		// ustawiam godzinę zamknięcia pudła
		String godzina = (String)processContextMap.get("godzina_zamkniecia");
		if (godzina.compareTo("") == 0) {
			Date data = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			godzina = sdf.format(data);
			processContextMap.put("godzina_zamkniecia", godzina);
		}

		// pobieram archiwistę z pola tymczasowego i wrzucam pod przypisanie aktywności
		String sArchiwista = (String) processContextMap.get("archiwista_login");
		// Overrides the assignment only when a login was entered. Otherwise the value from
		// setAssignments stays.
		if (! sArchiwista.equals("")) {
			processContextMap.put("archiwista_przypisanie", sArchiwista);
		}
		
		// czyszczę pole tymczasowe
		processContextMap.put("archiwista", "");
		processContextMap.put("archiwista_login", "");
		
		return;
	}

	/**
	 * Generuje i uzupełnia typ pudła w mapie procesu
	 * 
	 * @param processContextMap
	 */
	private static void setBoxType(Map<String, Object> processContextMap) {
		// Empty when kategoria_dokumentu is empty.
		String sTypPudla = pobierzTypPudla(processContextMap);
		log.debug("Zapisuje numer pudla: " + sTypPudla);
		processContextMap.put("typ_pudla", sTypPudla);		
		return;	
	}

	/**
	 * Metoda sprawdza kto zwrócił pudło do archiwum, czy był to archiwista 
	 * czy ktoś inny. W zależności od sprawdzenia ustawia zmienną z 
	 * przypisaniem właściwej osoby.
	 * 
	 * @param processContextMap
	 */

	private static void backToArchive(Map<String, Object> processContextMap) {
		// zmienna przechowująca przypisanie, które ma być zmienione
		String sArchiwistaNowy = "";
		// pobieram archiwistę, który powinien był przyjąć pudło do archiwum
		String sArchiwista = (String) processContextMap.get("archiwista");
		// sprawdzam czy wszystko się zgadza
		if (sArchiwista.equals("")) {
			// coś się nie zgadza
			// pobieram jakiegoś archiwistę
			sArchiwistaNowy = P0039Tools.getUsersForRole("Animex_pudla", "ax_pud", "archiwista");
		} else {
			// jest OK
			// pobieram nazwę archiwisty, którą wpisałem poprzednio
			String sArchiwistaLogin = (String) processContextMap.get("archiwista_login");
			// The branch is chosen by "archiwista", but the value assigned is "archiwista_login".
			sArchiwistaNowy = sArchiwistaLogin;
		}
		// ustawiam archiwistę pod przypisaniem aktywności
		processContextMap.put("archiwista_przypisanie", sArchiwistaNowy);

		return;
	}
	
	/**
	 * Generuje następny numer z numeracji
	 * 
	 * @param sValue
	 * @param iPosNr
	 * @return java.lang.String
	 */
	private static String generateNextValue(String sValue, int iPosNr){
		// A slash from the category or unit code would otherwise go into the sequence name.
		sValue = sValue.replace("/", "_");
		// The printed number is one more than the value returned for the sequence. For example, 41
		// gives 42.
		long lNr = SequenceUtils.nextValue("seq_" + sValue) + 1L;
		// Zero-padded to iPosNr digits, for example "%05d" turns 42 into "00042". Longer numbers
		// are not cut.
		return String.format("%0" + iPosNr + "d", lNr).toString();
	}

	/**
	 * Generuje aktualną datę w żądanym formacie
	 * 
	 * @param sDataFormat
	 * @return java.lang.String
	 */
	private static String getCurrentDate(String sDataFormat){
		Date dt = new java.util.Date();
		return getDate(dt, sDataFormat);
	}
	
	/**
	 * Generuje date w żądanym formacie
	 * 
	 * @param dDate
	 * @param sDataFormat
	 * @return java.lang.String
	 */
	private static String getDate(Date dDate, String sDataFormat){
		SimpleDateFormat sdf = new SimpleDateFormat(sDataFormat);
		String sDate = sdf.format(dDate);
		return sDate;
	}
	
	/**
	 * Pobiera typ pudła z mapy processContext
	 * 
	 * @param processContextMap
	 * @return java.lang.String
	 */
	public static String pobierzTypPudla(Map<String, Object> processContextMap) {
		// pobieram dane z mapy
		String sKategoria = (String) processContextMap.get("kategoria_dokumentu");
		String sJednostka = (String) processContextMap.get("jednostka_gospodarcza_kod");
		// tworze typ pudla
		return tworzTypPudla(sJednostka, sKategoria);
	}
	
	/**
	 * Tworzy typ pudła
	 * 
	 * @param sJednostka
	 * @param sKategoria
	 * @return java.lang.String
	 */
	public static String tworzTypPudla(String sJednostka, String sKategoria) {
		// Stays empty when no category is given. The box id is then "P" + number + "-" + year.
		String sTypPudla = "";
		log.debug("Kategoria: " + sKategoria + " Jednostka: " + sJednostka);
		// sprawdzam czy podana została kategoria dokumentu
		if (! sKategoria.equals("")) {
			// składam nr pudła
			StringBuffer sb = new StringBuffer();
			// pierwsza litera kategorii (jeden znak):
			sb.append(sKategoria.substring(0,1));
			// następnie kod jednostki
			sb.append(sJednostka);
			// na końcu drugi znak kategorii
			sb.append(sKategoria.substring(1,2));
			sTypPudla = sb.toString();
		}
		log.debug("Typ pudla: " + sTypPudla);
		return sTypPudla;
	}
}
