/*
 * Prepares an invoice activity's context by setting dzialanie from whether any documents are
 * attached to the activity. It also derives jednostka_gospodarcza from the barcode. The updated
 * map is saved to the activity and then to the process. Any exception is logged, added as a
 * comment with its text, followed by P0039Tools.pobierzIZapiszMape, and rethrown.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PreprocessData
{
	private static Logger log = Logger.getLogger(PreprocessData.class);

	public static void execute(AppParameter trans, AppParameter processId,AppParameter activityId) throws Exception
	{
		log.debug("*************** agri.faktury.PreprocessData ********");
		
		final String sProcessId = (String)processId.the_value;
		final String sActivityId = (String)activityId.the_value;
		String sError = null;
		try 
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = (Map)activityService.getActivityContext(sProcessId, sActivityId);
			
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			List<WfDocument> docs_w_zadaniu = documentFinder.getDocumentsFromActivity(sProcessId,sActivityId);
			
			// No documents in the activity gives NIEZNANE, and one or more gives FAKTURA. Either
			// way dzialanie is non-empty, which the export steps require before they send.
			if (docs_w_zadaniu.isEmpty()) 
			{
				activityContextMap.put("dzialanie", "NIEZNANE");
			}
			else
			{
				activityContextMap.put("dzialanie", "FAKTURA");				
			}
			log.debug("dzialanie: " + activityContextMap.get("dzialanie"));	
		
			String barcode = (String)activityContextMap.get("nr_barcode");
			log.debug("nr_barcode: "+barcode);
			
			// An empty barcode leaves the unit untouched. A non-empty barcode must be at least two
			// characters long, or substring throws and the catch block takes over.
			if(barcode.compareTo("")!=0){
				// Takes only the second character, for example B from AB123.
				String kodJednostki = barcode.substring(1, 2);
				String jednostka = P0039Tools.pobierzNazweJednostkiPoLiterzeKodu(kodJednostki);
				// A null lookup keeps any unit already in the context rather than clearing it.
				if (jednostka != null)
				{
					log.debug("jednostka: "+jednostka);
					activityContextMap.put("jednostka_gospodarcza", jednostka);
				}
			}
			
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
		
		log.debug("*************** agri.faktury.PreprocessData finished ********");
	}
	
}
