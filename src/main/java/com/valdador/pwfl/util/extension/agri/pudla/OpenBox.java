/*
 * Runs an automatic workflow step for a box record. It reads the activity context map, always
 * recomputes "typ_pudla", then acts on the "dzialanie" value. "OTWORZ" stamps the opening time,
 * assigns the role users and generates "id_pudla". "ZAMKNIJ" stamps the closing time and moves the
 * archivist login into the assignment. "COFNIJ_ARCHIWISTA" picks the archivist assignment again.
 * The same changed map is then written to both the activity context and the process context.
 */
package com.valdador.pwfl.util.extension.agri.pudla;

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

public class OpenBox {

	private static Logger log = Logger.getLogger(OpenBox.class);
	
	/**
	 * Wykonywanie przydzielonego kroku automatycznego
	 * 
	 * @param transaction
	 *            - parametr Shark
	 * @param processId
	 *            - parametr Shark
	 * @param activityId
	 *            - parametr Shark
	 * @throws Exception
	 *             - w przypadku bledu wykonania zadania, wyjatek jest rzucany dalej
	 */
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) throws Exception {

		log.debug("*************** agri.pudla.OpenBoxInitData ********");

		// Both ids are cast straight to String, so a parameter holding another type fails here
		// with a ClassCastException before the try block can record anything.
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;

		try {
			ActivityService as = ServiceFactory.getActivityService();
			ProcessService ps = ServiceFactory.getProcessService();

			Map<String, Object> actContextMap = as.getActivityContext(sProcessId, sActivityId);
			// The box type is set before the action switch, so every action saves an up-to-date
			// "typ_pudla", even when "dzialanie" matches none of the three values.
			setBoxType(actContextMap);
						
			String sDzialanie = (String)actContextMap.get("dzialanie");
			// The three checks are independent and ignore case. A null "dzialanie" throws a
			// NullPointerException, which the catch below records.
			if (sDzialanie.equalsIgnoreCase("OTWORZ")) {
				openBox(actContextMap);
				// The box id is made only after openBox, and only for "OTWORZ", so each opened box
				// takes one new sequence number.
				setBoxID(actContextMap);
			}
			if (sDzialanie.equalsIgnoreCase("ZAMKNIJ")) {
				closeBox(actContextMap);
			}			
			if (sDzialanie.equalsIgnoreCase("COFNIJ_ARCHIWISTA")) {
				backToArchive(actContextMap);
			}						

			as.setActivityContext(sProcessId, sActivityId, actContextMap);
			ps.setProcessContext(sProcessId, actContextMap);
			
		} catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			// The error text is saved as a comment on the activity, and the context is fetched and
			// stored again, before the exception is rethrown so the workflow engine still sees the
			// step fail.
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}

		log.debug("*************** agri.pudla.OpenBoxInitData finished ********");
	}

	private static void setBoxID(Map<String, Object> processContextMap ) {
		//------------------------------------------------------- Ustalenie ID pudla --
		String sRok = getCurrentDate("yy");
        String sTypPudla = pobierzTypPudla(processContextMap);
		StringBuffer sb = new StringBuffer();
		sb.append("P");
		sb.append(sTypPudla);
		sb.append(sRok);
		// Each box type and year gets its own sequence. For example, type "A01B" with year digits
		// yy uses key "Agri_PA01Byy", and a generated "00042" gives id "PA01B00042-yy".
		String sNumer = generateNextValue("Agri_"+sb.toString(), 5);
		StringBuffer sb2 = new StringBuffer();
		sb2.append("P");
		sb2.append(sTypPudla);
		sb2.append(sNumer);
		sb2.append("-");
		sb2.append(sRok);
		String sIdPudla = sb2.toString();
		processContextMap.put("id_pudla", sIdPudla);
	}
	
	private static void openBox(Map<String,Object> processContextMap ) {
		log.debug("openBox");
		
		//------------------------------------------------ Ustalenie godziny otwarcia
		String godzina = (String)processContextMap.get("godzina_otwarcia");
		// The time is filled only when the stored value is the empty string, so an earlier entry
		// is kept. A missing (null) key throws here.
		if (godzina.compareTo("") == 0) {
			Date data = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
			godzina = sdf.format(data);
			processContextMap.put("godzina_otwarcia", godzina);	
		} 
				
		//------------------------------------------------ Rejestrujacy, Archiwista
		setAssignments(processContextMap);
		
	}
	
	
	private static void setAssignments(Map<String,Object> processContextMap) {

		//----------------------------------------------- Archiwista i Rejestrujacy 
		String sArchiwista = P0039Tools.getUsersForRole("Agri_pudla", "agri_pud", "archiwista");
		log.debug("archiwista: "+sArchiwista);

		// Both lookups use the same two leading arguments and differ only in the role name. Each
		// result is stored unchanged in an assignment key and in a group key.
		String sRejestrujacyPudlo = P0039Tools.getUsersForRole("Agri_pudla", "agri_pud", "rejestrujacy_pudlo");
		log.debug("rejestrujacyPudlo: "+sRejestrujacyPudlo);
		
		//----------------------------------------------- Ustawienie zmiennych w mapie
		processContextMap.put("zamykanie_pudla_przypisanie",sRejestrujacyPudlo); 
		processContextMap.put("archiwista_przypisanie", sArchiwista);
		processContextMap.put("zamykanie_pudla_grupa",sRejestrujacyPudlo); 
		processContextMap.put("archiwista_grupa", sArchiwista);
	}
	
	
	private static void closeBox(Map<String,Object> processContextMap) {
		log.debug("closeBox");
		
		//------------------------------------------------- Ustalenie godziny zamkniecia
		String godzina = (String)processContextMap.get("godzina_zamkniecia");
		if (godzina.compareTo("") == 0) {
			Date data = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
			godzina = sdf.format(data);
			processContextMap.put("godzina_zamkniecia", godzina);			
		} 
		log.debug("godzina: "+godzina);
		//---------------------------------------------- Archiwista 	
		String sArchiwista = (String)processContextMap.get("archiwista_login");
		// The archivist login is copied to the assignment only when it is not empty. It is read
		// before the two clears below, which would otherwise lose it.
		if (!sArchiwista.equals("")) {
			processContextMap.put("archiwista_przypisanie", sArchiwista);
		}
		log.debug("archiwista: "+sArchiwista);

		processContextMap.put("archiwista", "");
		processContextMap.put("archiwista_login", "");		
	 
	}
	
	private static void setBoxType(Map<String, Object> processContextMap) {
		//----------------------------------- Generowanie typu pudla na podstawie kategorii i jednostki----------
		String sTypPudla = pobierzTypPudla(processContextMap);
		log.debug("Zapisuje numer pudla: "+sTypPudla);
		processContextMap.put("typ_pudla", sTypPudla);
	}
	
	private static void backToArchive(Map<String, Object> processContextMap) {
		log.debug("backToArchive");
				
		// Ustalenie Archiwisty
		String sArchiwistaNowy = "";
		String sArchiwista = (String) processContextMap.get("archiwista");
		// With no archivist stored, the role lookup picks the assignment. Otherwise
		// "archiwista_login" is used, not "archiwista" itself.
		if (sArchiwista.equals("")) {
			sArchiwistaNowy = P0039Tools.getUsersForRole("Agri_pudla", "agri_pud", "archiwista");
		} else {
			String sArchiwistaLogin = (String) processContextMap.get("archiwista_login");
			sArchiwistaNowy = sArchiwistaLogin;
		}
		log.debug("archiwista: " + sArchiwistaNowy);
		processContextMap.put("archiwista_przypisanie", sArchiwistaNowy);
	}
	
	
	/**
	 * Metoda generuje wartość kolejnej pozycji numeru i inkrementuje ciąg znaków o 1 wzgledem poprzedniego wystąpenia
	 * dla podanego sValue
	 * 
	 * @param sValue
	 *            Wartosc po jakiej bedzie grupowana numeracja.
	 * @param iPosNr
	 *            Dlugosc numeru, który ma być zwrócony.
	 * @return Inkrementowana wartosc numeracji.
	 */
	private static String generateNextValue(String sValue, int iPosNr) {
		sValue = sValue.replace("/", "_");
		// The result is one more than the value SequenceUtils returns. The format pads with zeros
		// to iPosNr digits but never cuts a longer number: 41 with iPosNr 5 gives "00042", and
		// 123456 stays "123456".
		long lNr = SequenceUtils.nextValue("seq_" + sValue);
		lNr++;
		return String.format("%0" + iPosNr + "d", lNr).toString();
	}

	
	/**
	 * Metoda zwraca aktualna datę w formacie ciagu znakow zgodnym z formatowaniem podanym przez parametr sDataFormat
	 * 
	 * @param sDataFormat
	 * @return
	 */
	private static String getCurrentDate(String sDataFormat) {
		Date dt = new Date();
		return getDate(dt, sDataFormat);
	}
	
	private static String getDate(Date dDate, String sDataFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(sDataFormat);
		String sDate = sdf.format(dDate).toString();
		return sDate;
	}

    public static String pobierzTypPudla(Map<String, Object> processContextMap) {

        String sKategoria = (String) processContextMap.get("kategoria_dokumentu");
        String sJednostka = (String) processContextMap.get("jednostka_gospodarcza_kod");
        return tworzTypPudla(sJednostka, sKategoria);
    }
	
	/**
	 * An empty category gives an empty type. Otherwise only the first two characters of the
	 * category are used, placed around the unit code: category "AB" and unit "01" give "A01B". A
	 * one-character category throws StringIndexOutOfBoundsException.
	 */
	public static String tworzTypPudla(String sJednostka, String sKategoria) {
		String sTypPudla = "";
		log.debug("Jednostka: " + sJednostka + ", Kategoria: " + sKategoria);
		if(!sKategoria.equals("")) {
			StringBuffer sb = new StringBuffer();
			sb.append(sKategoria.substring(0, 1));
			sb.append(sJednostka);
			sb.append(sKategoria.substring(1, 2));
			sTypPudla = sb.toString();
		} 
		log.debug("Typ pudla: "+sTypPudla);		
		return sTypPudla;
	}
}
