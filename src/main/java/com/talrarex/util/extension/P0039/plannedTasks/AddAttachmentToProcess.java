/*
 * Attaches documents of the "Maile faktur" class to workflow processes. It loads that class with
 * its indexes and finds the id of the index named "Podłączono do procesu". It then searches the
 * class's documents with that index id mapped to null. For each mail found, it looks up "ax_fakt"
 * processes whose id_maila process index equals the mail's "Id maila" index value. A mail with a
 * match is attached to the first of those processes as user "admin", and its connection index is
 * set to "TAK".
 */
package com.talrarex.util.extension.P0039.plannedTasks;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AddAttachmentToProcess {
	
	public static Logger log = Logger.getLogger(AddAttachmentToProcess.class);
	
	private static SQLFinder finder = FinderFactory.getSQLFinder();
	
	/**
	 * Takes no input and keeps no state between calls; the finders and services are fetched from
	 * the factories on each call.
	 */
	public static void attachMailToProcess(){		
		
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder(); 
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		DocumentService documentService = ServiceFactory.getDocumentService();
		
		DocumentClass documentClass = documentClassService.getDocumentClass("Maile faktur", new String[]{"indexes"});
		Long maileFakturId = documentClass.getId();
		
		Set<DocumentClassIndex> idxSet = documentClass.getIndexes();
		Iterator<DocumentClassIndex> it = idxSet.iterator();
		// Stays 0 when no index of the class has exactly the name tested below; if several
		// matched, the last one the set iterator returns would win.
		Long podlaczonoId = Long.valueOf(0);
		while( it.hasNext() ){
			
			DocumentClassIndex dCI = it.next();
			
			if( dCI.getName().equals("Podłączono do procesu") ){
				podlaczonoId = dCI.getId();
				
				log.debug("Podlaczono do procesu id:"+podlaczonoId);
			}
			
		}
		
		// The connection index id mapped to null is the criterion passed to findByIndexes below.
		Map<Long, Object> idx = new HashMap<Long, Object>();
		idx.put(podlaczonoId, null);
		
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		filters.add(new SimpleIndexFilter(podlaczonoId, null, FilterOperator.ISNULL));
		
		List<Sorter> sorters = new ArrayList<Sorter>();
		
		// Searches the class by id with the index map, an empty sorter list, 0 and null; only
		// getData() of the result is read afterwards.
		CountedResult<WfDocument> result = documentFinder.findByIndexes(maileFakturId, idx, sorters, 0, null);
		
		List<WfDocument> mails = result.getData();
		
		log.debug("mails size:" + mails.size());
		
		for(int i=0; i<mails.size(); i++){
			WfDocument mail = mails.get(i);	
			IndexInfo idMailaInfo = mail.getIndexByName("Id maila");
			String idMaila = (String)idMailaInfo.getValue();
			Map<String, Object> procIdx = new HashMap<String, Object>();
			procIdx.put("id_maila", idMaila);
			
			List<String> processes = processFinder.findProcessIdsByIndexes("ax_fakt", procIdx);
			
			// A mail with no matching process is logged and skipped, so its connection index is
			// not set in this run.
			if( processes == null || processes.isEmpty() ){
				log.debug("Brak procesu dla id maila:" + idMaila);
				continue;
			}
			
			// When several processes share the mail id, only the first in the returned list gets
			// the attachment.
			String processId = processes.get(0);
			
			documentService.attachDocumentToProcess(mail, "admin", processId, "");
			
			mail.setIndexValue(podlaczonoId, "TAK");
			
			
		}
		
		
		
		
	}
	
	
	

}
