/*
 * Computes the dispatcher assignment for an invoice with the same selection as P0039GetKonsultant
 * and stores it under "dysponent_przypisanie". The context is loaded, empty order entries are
 * removed, the result is added, and the same map is saved to both the activity and the process
 * context. On any exception, an error comment is added for this activity, pobierzIZapiszMape is
 * called and the exception is rethrown.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039PrzypisanieDysponentow 
{
	private static Logger log = Logger.getLogger(P0039PrzypisanieDysponentow.class);

	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {

		log.trace("*************** faktury.P0039PrzypisanieDysponentow ********");

		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		Map<String, Object> activityContextMap;
		String sError = null;
		try {

			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			
			// pobranie kontekstu aktywności
			activityContextMap = activityService.getActivityContext(sProcessId,	sActivityId);
			
			//usuwa pusty element litrownicy
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			// The result is a semicolon-joined login list, a single login, or "" when the chosen
			// group has no members.
			String dysponenci_przypisanie = P0039GetKonsultant.przypisanieDoOdpowiedniegoDysponenta(activityContextMap);
			
			activityContextMap.put("dysponent_przypisanie", dysponenci_przypisanie);
			
			activityService.setActivityContext(sProcessId, sActivityId,	activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
		} 
		catch (Exception e) {
			// The text carries the exception's toString, so the activity comment shows the
			// exception type and message.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}
		log.trace("*************** faktury.P0039PrzypisanieDysponentow finished ********");		
	}
}
