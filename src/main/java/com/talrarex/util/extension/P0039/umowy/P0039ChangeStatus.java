/*
 * Runs as an automatic workflow step that marks a contract process as scanned. It reads the
 * activity context, looks up the box id for the contract's id_umowy in the scanned-contracts view,
 * and writes the box number, today's date and the status "Zeskanowano" into the map. That map is
 * then saved as both the activity and the process context. On any failure it logs the error, adds
 * a comment to the process, calls pobierzIZapiszMape and rethrows.
 */
package com.talrarex.util.extension.P0039.umowy;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.servlet.extension.P0039.umowy.UmowyController;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class P0039ChangeStatus {
	private static Logger log = Logger.getLogger(P0039ChangeStatus.class);

	/**
	 * Here the activity id arrives as the second argument and the process id as the third; both
	 * are read from the_value as Strings.
	 */
	public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId)
			throws Exception {

		log.trace("*************** P0039ChangeStatus ********");

		String sProcessId  = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		String sError = null;
		try {
			// pobieram dane z mapy
			ActivityService as = ServiceFactory.getActivityService();
			ProcessService ps = ServiceFactory.getProcessService();
			// The one map read here is saved later as both activity and process context, so every
			// key put into it reaches both.
			Map<String, Object> processContextMap = as.getActivityContext(sProcessId, sActivityId);
			
			// pobieram id umowy
			String sIdUmowy = (String)processContextMap.get("id_umowy");
			// pobieram datę
			String sDate = UmowyController.getCurrentDate("yyyy-MM-dd");
			// pobieram id pudla
			String sIdPudla = pobierzIdPudla(sIdUmowy);
			
			log.debug("ustawiam dane w procesie - IdUmowy: " + sIdUmowy
					+ " IdPudla: " + sIdPudla
					+ " Data: " + sDate);
			
			// ustawiam pobrane dane do mapy
			processContextMap.put("nr_pudla", sIdPudla);
			processContextMap.put("data_skanowania", sDate);
			// ustawiam status procesu
			processContextMap.put("status_procesu", "Zeskanowano");
			
			as.setActivityContext(sProcessId, sActivityId, processContextMap);
			ps.setProcessContext(sProcessId, processContextMap);
			log.debug("status procesu zmieniony");
			
		} catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
				+ e;
			log.error(e.getMessage(), e);
			// The error comment and map save run before the rethrow, so the failure is recorded on
			// the process even though the caller still receives the exception.
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}

		log.trace("***************  finished ********");
	}
	
	/**
	 * Metoda pobiera z tabeli zeskanowanych umów id pudła do którego
	 * umowa należy
	 * 
	 * @param sIdUmowy
	 * @return java.lang.String idPudla
	 */
	private static String pobierzIdPudla(String sIdUmowy){
		String idPudla = "";
		String sQuery = "SELECT id_umowy, id_pudla from pm_cust_v_skanowanie_umowy where id_umowy = :idUmowy";
		
		SQLBuilder builder = new SQLBuilder(sQuery);
		
		builder.addScalar("id_umowy", StandardBasicTypes.STRING);
		builder.addScalar("id_pudla", StandardBasicTypes.STRING);
		
		// where condition:
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		// The named parameter :idUmowy in the query is bound from this map key; String.valueOf
		// turns a null id into the text "null" instead of failing.
		hmWhereCondition.put("idUmowy", String.valueOf(sIdUmowy));
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();

		List<Map<String, Object>> listOfMaps = finder.find(builder);
		try{						
			log.debug( "Znaleziono " + listOfMaps.size() + " pozycji.");
			
			// przy wielu wynikach zostaje id pudla z ostatniego wiersza
			if(listOfMaps.size() != 0){
				for(int i=0; i < listOfMaps.size(); i++){
					Map<String, Object> mapOfData = listOfMaps.get(i);
					idPudla = (String) mapOfData.get("id_pudla");
				}
			} else {
				log.debug("Brak zeskanownaych umów"); 
			}		
		}catch(Exception e){
			log.error(e.getMessage(),  e);	
		}	
		// Gives "" when no row matches or when reading the rows fails; an exception from
		// finder.find itself is outside the try and reaches execute.
		return idPudla;
	}
}
