/*
 * Works out who should handle an invoice and stores the result under konsultant in the activity
 * and process contexts. execute loads the context, passes it through
 * P0039Tools.usunPusteZamowienia and hands it to przypisanieDoOdpowiedniegoDysponenta, which
 * PrzypisanieDysponentow also calls. On an exception, the step adds a comment holding the
 * exception text, calls P0039Tools.pobierzIZapiszMape and rethrows the same exception.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetKonsultant
{
	private static Logger log = Logger.getLogger(GetKonsultant.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		log.debug("*************** agri.faktury.GetKonsultant ********");
		
		final String sProcessId = (String)processId.the_value;
		final String sActivityId = (String)activityId.the_value;
		String sError = null;
		try 
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = (Map)activityService.getActivityContext(sProcessId, sActivityId);
			
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			String konsultujacy = przypisanieDoOdpowiedniegoDysponenta(activityContextMap);
			activityContextMap.put("konsultant", konsultujacy);
			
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
		
		log.debug("*************** faktury.GetKonsultant finished ********");
	}
	
	/**
	 * Chooses the source in a fixed order. First, the literal wszyscy dysponenci z jednostki under
	 * dysponent, compared ignoring case, lists everyone in jednostka_gospodarcza. Otherwise, an
	 * empty dysponent_login or dysponent falls back to the first non-empty of obszar, then
	 * dzial_gospodarczy, with jednostka_gospodarcza as the last choice. If neither applies,
	 * dysponent_login is returned as is. Each key that gets compared must hold a non-null string.
	 */
	public static String przypisanieDoOdpowiedniegoDysponenta(Map<String, Object> processContextMap){
		String przypisanie = "";
			
		String dysponent = (String)processContextMap.get("dysponent_login");
		String dysponentDane = (String)processContextMap.get("dysponent");
		ArrayList<String> list = null;
		if(dysponentDane.compareToIgnoreCase("wszyscy dysponenci z jednostki") == 0){
			String jednostka = (String)processContextMap.get("jednostka_gospodarcza");
			log.debug("jednostka: "+jednostka);
			list = AgriTools.pobierzDysponentowWJednostceAgri(jednostka);
		}
		else
			if(dysponent.compareTo("")==0||dysponentDane.compareTo("") == 0){
				String obszar = (String) processContextMap.get("obszar");
				log.debug("obszar: "+obszar);
				if(obszar.compareTo("")==0){
					//sprawdzi czy wskazas dzial gospodarczy
					String dzial = (String) processContextMap.get("dzial_gospodarczy");
					log.debug("dzial_gospodarczy: "+dzial);
					if(dzial.compareTo("")==0){
						String jednostka = (String) processContextMap.get("jednostka_gospodarcza");
						list = AgriTools.pobierzDysponentowWJednostceAgri(jednostka);						
					}else{
						list = AgriTools.pobierzDysponentowWZakladzieAgri(dzial);
					}
				}
				else{
					list = AgriTools.pobierzDysponentowWObszarzeAgri(obszar);					
				}
					
			}
			else{
				przypisanie = dysponent;					
			}
		
		
		// Joins the fetched entries with semicolons and no trailing separator, so a, b, c becomes
		// a;b;c. An empty list leaves the empty string.
		if(list != null){
			for(int i=0; i<list.size(); i++){
				if(i>0)
					przypisanie = przypisanie.concat(";");
				przypisanie = przypisanie.concat(list.get(i));
			}
		}
		
		
		log.debug("return: "+przypisanie);
		return przypisanie;
	}
}
