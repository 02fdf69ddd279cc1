/*
 * Spring MVC controller under /custom/umowy whose endpoints each return a map as the JSON response
 * body. They generate a document from an XML template with custom variables, look up a document
 * class id, check whether documents of a class are attached to an activity, detect other contract
 * processes with the same index values, produce a sequence-based contract number, and write one
 * value into an activity context. Five of the six endpoints catch and log exceptions, leaving a
 * default or missing result. CheckAndAddDocument lets failures propagate. Document class lookups
 * by name go through getLongDocClassId.
 */
package com.valdador.pwfl.servlet.extension.P0039.umowy;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/umowy")
public class UmowyController{
	
	/**
	 * Shared by the endpoints and by the static helpers, such as setValueInActivity.
	 */
	public static Logger log = Logger.getLogger(UmowyController.class);

        
    @RequestMapping (value = "GeneratePdfFromRequest")
    @ResponseBody
    public Map<String, Object> GeneratePdfFromRequest (@RequestParam String actid, @RequestParam String procid,
    		@RequestParam String docclassid, @RequestParam String templateid, @RequestParam String custom
    		, HttpServletRequest request) {
    	log.trace("************************* GeneratePdf()********************");
    	
    	// Stays "false" when the template is missing, its path does not end with "xml", or any
    	// step throws.
    	String sResult = "false";
    	
    	try {

    	    DBManagement dbManagament = new DBManagement();
    	    DocumentTemplateTable documentTemplate = dbManagament.getDocumentTemplate (templateid) ;

    	    if(documentTemplate != null && documentTemplate.getTemplatePath().endsWith ("xml"))
    	    {
    	    	Map<String, Map<String, Object>> customMap = new HashMap<String, Map<String, Object>>();
    	    	Map<String, Object> customMapVariables = new HashMap<String, Object>();

    	    	// The custom parameter holds "#"-separated key=value pairs, so "a=1#b=2" gives
    	    	// {a=1, b=2}; the literal "undefined", in any case, is treated like an empty
    	    	// value.
    	    	if(custom != null && !custom.equals("") && custom.compareToIgnoreCase("undefined") != 0){
    	    		String[] sSets = custom.split("#");
    	    		for(int i=0; i<sSets.length; i++)
    	    		{
    	    			// A pair with no "=" is dropped, and only the text between the first and
    	    			// second "=" is kept as the value; a repeated key keeps its last value.
    	    			String[] sSet = sSets[i].split("=");
    	    			if(sSet.length > 1)
    	    			{
    	    				customMapVariables.put(sSet[0], sSet[1]);
    	    			}
    	    		}
    	    		
    	    	}
    	    	log.debug(customMapVariables.get("data_rejestracji"));
    	    	// When no pair was parsed, null is passed on instead of a map holding an empty
    	    	// "customMap" entry.
    	    	if(customMapVariables.size() > 0)
    	    		customMap.put("customMap", customMapVariables);
    	    	else
    	    		customMap = null;

    			Tools.AddDocumentFromXMLTemplate (request, procid, actid, docclassid, 
					templateid, "Dokument wygenerowany automatycznie", customMap);
        		// Reached only when AddDocumentFromXMLTemplate returns without throwing.
        		sResult = "true";
    	    }
    	    else
    	    {
    	    	log.debug("Pr\u00f3ba wygenerowania dokumentu PDF zako\u0144czona niepowodzeniem");
    	    }

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
		Map<String, Object> response = new HashMap<>();
		response.put("message", sResult);
		
		return response;
    }    
    
    @RequestMapping (value = "GetDocClassId")
    @ResponseBody
    public Map<String, Object> GetDocClassId (@RequestParam String docClassName) {
    	log.trace("************************* GetDocClassId()********************");
    	
    	// Becomes the class id as a string when the name resolves; stays "false" when the class is
    	// unknown or the lookup throws.
    	String sId = "false";
    	
    	try {
    		log.debug("DocClass name: "+ docClassName);
    	    DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    	    DocumentClass oDocTemp = documentClassService.getDocumentClass(docClassName);
    	    if (oDocTemp != null)
    	    	sId = String.valueOf(getLongDocClassId(docClassName));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
		Map<String, Object> response = new HashMap<>();
		response.put("result", sId);
		
		return response;
    }    
    
	/**
	 * Returns null when no document class has this name; callers treat null as "not found".
	 */
	private static Long getLongDocClassId(String docClassName)
	{
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	    DocumentClass oDocTemp = documentClassService.getDocumentClass(docClassName);
	   
	    return oDocTemp != null ? oDocTemp.getId() : null;
	}
    
    @RequestMapping (value = "CheckAndAddDocument")
    @ResponseBody
    public Map<String, Object> CheckAndAddDocument (@RequestParam String procid,
    		@RequestParam String activityId, @RequestParam String docClass
    		) {
    	
    	// "TAK" means at least one document of the class is attached to the activity. "NIE" covers
    	// a count of zero, including an unknown class name.
    	String sResult = "TAK";
    	
    	int count = countFilesInClassDocument(procid, activityId, docClass);
    	log.debug("wynik sprawdzenia podpietych dokumentow dla klasy " + docClass + ": " + count);
    	
    	if (count <= 0){
    		sResult = "NIE";
    	}
		
		Map<String, Object> response = new HashMap<>();
		response.put("message", sResult);
		
		return response;
    }
    
    /**
     * Counts the activity's documents whose class id equals the id of the class named docClass,
     * returning 0 when the name does not resolve.
     */
    private static int countFilesInClassDocument(String procid, String activityId, String docClass){
    	FinderFactory.getDocumentClassActionFinder();
    	DocumentFinder df = FinderFactory.getDocumentFinder();

    	List <WfDocument> docs = df.getDocumentsFromActivity(procid, activityId);
    	Long doc_class_szukana = getLongDocClassId(docClass); 
    	if (doc_class_szukana == null)
    		return 0;

    	int doc_counter = 0;
    	for (WfDocument i : docs){
    		long doc_class_dokumentu = i.getDocumentClassId();
    		// The Long is unboxed here because the other operand is a primitive long, so ids are
    		// compared by value, not by reference.
    		if(doc_class_szukana == doc_class_dokumentu){
    			doc_counter++;
    		}
    	}
    	return doc_counter;
    }
    
    /**
     * Formats the current moment with a SimpleDateFormat pattern in the default time zone, so
     * "yyyy" yields the four-digit year and "yy" the last two digits.
     */
    public static String getCurrentDate(String dataFormat){
		Date dt = new Date();
		return getDate (dt, dataFormat);
	}
    
    private static String getDate (Date date, String dataFormat){
		SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
		String sDate = sdf.format(date);
		return sDate;
	}
    
    
    @RequestMapping (value = "CheckDuplicates")
    @ResponseBody
    public Map<String, Object> CheckDuplicates (@RequestParam String processId, @RequestParam String numerUmowy,
    		 @RequestParam String numerDostawcy, @RequestParam String typUmowy,
     @RequestParam String numerAneksu
    		) {
		
		// If the search throws, the map is returned without an "ilosc" key.
		Map<String, Object> response = new HashMap<>();
		
		try {
			List<Process> otherProcesses = FindOtherProcesses("ax_umowy", processId, numerUmowy, numerDostawcy, typUmowy, numerAneksu);
			// "ilosc" is a flag: 1 for any number of other matching processes, not their count.
			if(otherProcesses != null && otherProcesses.size() !=0 ) {
			    response.put("ilosc", 1);
			} else {
			    response.put("ilosc", 0);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return response;
    }
    
    /**
     * Builds index criteria according to the contract type and searches processes of the given
     * definition. numerFaktury carries the numerUmowy value from CheckDuplicates. A type matching
     * none of the three cases searches only by contractor number and type.
     */
    private List<Process>  FindOtherProcesses(String processDefId, String processId, String numerFaktury, String numerDostawcy, 
    		String typUmowy, String numerAneksu) throws Exception {
    	   ProcessFinder pf = FinderFactory.getProcessFinder();
    	    Map<String, Object> indices = new HashMap<String, Object>();
    	    
    	    // The comparisons ignore case, but typ_umowy is stored exactly as received.
    	    if (typUmowy.equalsIgnoreCase("Umowa przedwst\u0119pna")){
    	    	indices.put("nr_umowy_przedwstepnej", numerFaktury);
    	    }
    	    
    	    if (typUmowy.equalsIgnoreCase("Umowa")){
    	    	indices.put("nr_umowy", numerFaktury);
    	    }
    	    
    	    if (typUmowy.equalsIgnoreCase("Aneks")){
    	    	indices.put("nr_aneksu", numerAneksu);
    	    	indices.put("nr_umowy", numerFaktury);
    	    }
    	    
    	    indices.put("nr_kontrahenta", numerDostawcy);
    	    indices.put("typ_umowy", typUmowy);
    	    List<Process> prcs = pf.findByIndexes(processDefId, indices);
    	    // Removes the calling process so it is not reported as its own duplicate; this needs
    	    // findByIndexes to return a modifiable list.
    	    prcs.removeIf(p -> p.getProcessId().equals(processId));
    	    return prcs;
    	}
    
    @RequestMapping (value = "SetContractNumber")
    @ResponseBody
    public Map<String, Object> SetContractNumber (@RequestParam String jednostkaGospodarcza) {
    	log.trace("************************* P0039SetContractNumber()********************");
    	
    	Map<String, Object> response = new HashMap<>();
    	
    	try {
    		String sResult = "";
    		
    		// Only the exact value "2000" selects "B"; every other unit gets "A".
    		String sJednostkaSymbol = "A";
    		if(jednostkaGospodarcza.equals("2000"))
    			sJednostkaSymbol = "B";
    		
    		String sDate = getCurrentDate("yyyy");
    		
    		StringBuffer sb = new StringBuffer();
    		sb.append("U"); sb.append(sJednostkaSymbol); sb.append("0"); sb.append(sDate);
    		// The sequence key is "U", the unit symbol, "0" and the four-digit year, so each unit
    		// and year draws from its own sequence.
    		String sNextVal = generateNextValue(sb.toString(), 6);
    		
    		sDate = getCurrentDate("yy");
    		
    		StringBuffer sb2 = new StringBuffer();
    		// The result is "U", the symbol, "0", the six-digit number, "-" and the two-digit
    		// year; for unit "A" and number 000042 it begins "UA0000042-".
    		sb2.append("U"); sb2.append(sJednostkaSymbol); sb2.append("0"); sb2.append(sNextVal);
    		sb2.append("-"); sb2.append(sDate);
    		sResult = sb2.toString();
    		
			log.debug("Nr referencyjny wniosku: " + sResult);
			log.debug("sResultValue: " + sResult + " sResultValue2" + sResult);
    		
    		// Set only on success; if anything throws, the returned map has no "message" key.
    		response.put("message", sResult);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		
		return response;
    }
    
    
    
    /**
     * Replaces "/" with "_" in the sequence name and adds 1 to the sequence's value, then
     * left-pads with zeros to posNr digits. A value of 41 with posNr 6 gives "000042"; numbers
     * wider than posNr are not cut.
     */
    private static String generateNextValue(String value, int posNr){
		value = value.replace("/", "_");
		long lNr = SequenceUtils.nextValue("seq_" + value) + 1;
		
		return String.format("%0"+posNr+"d",lNr).toString();
	}
    
    @RequestMapping (value = "SetValueInActivity")
    @ResponseBody
    public Map<String, Object> SetValueInActivity (@RequestParam String sActivity, @RequestParam String sProcess,
    		 @RequestParam String sParamName, @RequestParam String sParamValue, @RequestParam String sDestination) {
    	log.trace("************************* ChangeOrderStatus()********************");
    	try 
    	{ 
    	   // This helper catches and logs its own exceptions, so a failed update still reaches the
    	   // response below.
    	   setValueInActivity(sParamName, sParamValue, sProcess, sActivity);
    	   Map<String, Object> response = new HashMap<>();
    	   // The response uses the sDestination string as both key and value; null is returned
    	   // only if this block throws.
    	   response.put(sDestination, sDestination);
    	   return response;
    	} 
    	catch (Exception e) 
    	{ 
    		log.error(e.getMessage(), e);
    	} 
    	return null;
    }
    
    public static void setValueInActivity(String sParamName, String sParamValue, String sProcess, String sActivity)
	{
		log.trace("***************** setValueInActivity ***********************");
		try{
			ActivityService as = ServiceFactory.getActivityService();
			// The whole context is read, one entry is added or overwritten, and the full map is
			// written back.
			Map<String, Object> mActivityMap = as.getActivityContext(sProcess, sActivity);  
			mActivityMap.put(sParamName, sParamValue);
			as.setActivityContext(sProcess, sActivity, mActivityMap);
			
		}catch(Exception e){
			log.error (e.getMessage(), e);
		}
	}


}
