/*
 * Stores the assignment computed by GetKonsultant.przypisanieDoOdpowiedniegoDysponenta under
 * dysponent_przypisanie, after passing the context through P0039Tools.usunPusteZamowienia. The map
 * is then saved to the activity and the process. GetKonsultant writes the same result under
 * konsultant, so changing that method changes both keys. Exceptions are logged, added as a
 * comment, followed by P0039Tools.pobierzIZapiszMape, and rethrown unchanged.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PrzypisanieDysponentow
{
	private static Logger log = Logger.getLogger(PrzypisanieDysponentow.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		log.debug("*************** agri.faktury.PrzypisanieDysponentow ********");
		
		final String sProcessId = (String)processId.the_value;
		final String sActivityId = (String)activityId.the_value;
		String sError = null;
		try 
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			// The value is either the dysponent_login value, a semicolon-joined list of fetched
			// entries, or an empty string when no list is fetched.
			String dysponenci_przypisanie = GetKonsultant.przypisanieDoOdpowiedniegoDysponenta(activityContextMap);
			activityContextMap.put("dysponent_przypisanie", dysponenci_przypisanie);
			
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			
		}
		catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}
		
		log.debug("*************** agri.faktury.PrzypisanieDysponentow finished ********");
	}
}
