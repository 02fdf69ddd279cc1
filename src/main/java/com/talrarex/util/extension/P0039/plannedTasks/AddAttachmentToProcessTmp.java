/*
 * Attaches "Maile faktur" mails to processes by direct SQL on the archive tables. Column and table
 * names are built from ids read from pm_indecies and pm_docclasses. Rows of the class table whose
 * "Podpięty do procesu" column is null are then read. Each row's mail id is matched against
 * pm_idx_ax_fakt, and the mail is attached to every matching process and marked 'TAK'. A mail with
 * no match is marked 'NIE'. getIndexId and getDocClassId both return the first row of their
 * lookup.
 */
package com.talrarex.util.extension.P0039.plannedTasks;

import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class AddAttachmentToProcessTmp {
	
	public static Logger log = Logger.getLogger(AddAttachmentToProcessTmp.class);
	
	private static SQLFinder finder = FinderFactory.getSQLFinder();
	private static DocumentService documentService = ServiceFactory.getDocumentService();
	private static QueryExecutor executor = CufComponentFactory.getQueryExecutor();
	
	public static void attachMailToProcess(){
		
		log.debug("attachMailToProcessTmp()");
		
		Date date = new Date();		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String data = sdf.format(date);		
		
		// Index columns are named "idx000" followed by the index id; for example, an id of "42"
		// gives column idx00042. The class table uses the same pattern with a "pm_" prefix.
		String id_maila_idx = "idx000" + getIndexId("Maile faktur", "Id maila"); //Id maila
		String podpiety_idx = "idx000" + getIndexId("Maile faktur", "Podpięty do procesu"); //Podpięty do procesu
		String data_idx = "idx000" + getIndexId("Maile faktur", "Data dodania"); //Data dodania
		String id_class_maile = getDocClassId("Maile faktur"); //Maile faktur
		String class_maile = "pm_idx000" + id_class_maile; //Maile faktur
		
		SQLBuilder builder = new SQLBuilder();			
		// Selects only mails whose attached flag is still null, so rows already marked 'TAK' or
		// 'NIE' are not read again.
		builder.setQuery("SELECT fileid, "+id_maila_idx+", id from "+class_maile+" WHERE "+podpiety_idx+" IS null");		
		builder.addScalar("fileid", StandardBasicTypes.STRING);
		builder.addScalar(id_maila_idx, StandardBasicTypes.STRING);
		builder.addScalar("id", StandardBasicTypes.STRING);
		List<Map<String, Object>> data2 = finder.find(builder);
		
		// The three columns are copied into parallel arrays, so index i refers to the same row in
		// each; all three are read as strings, and id is turned into a Long for the attach call.
		String[] tabIdMaila = new String[data2.size()];
		String[] tabFileId = new String[data2.size()];
		String[] tabId = new String[data2.size()];
		for(int i=0; i<data2.size(); i++){
			tabIdMaila[i] = (String)data2.get(i).get(id_maila_idx);
			tabFileId[i] = (String)data2.get(i).get("fileid");
			tabId[i] = (String)data2.get(i).get("id");
		}
		
		log.debug("for loop");
		
		for(int i=0; i<tabId.length; i++){
			SQLBuilder builder2 = new SQLBuilder();			
			// One lookup per mail, with the mail id as a bound parameter; every processId row
			// returned is kept.
			builder2.setQuery("SELECT processId from pm_idx_ax_fakt WHERE id_maila=:param");		
			builder2.addScalar("processId", StandardBasicTypes.STRING);
			builder2.setParameter("param", tabIdMaila[i]);
			List<Map<String, Object>> data_proc = finder.find(builder2);
			
			String[] procIdTab = null;
			if(data_proc.isEmpty() == false){		
				procIdTab = new String[data_proc.size()];			
				for(int j=0; j<data_proc.size(); j++){
					procIdTab[j] = (String)data_proc.get(j).get("processId");
				}
			}
			
			if(procIdTab != null){
			
				// Attaches to every matching process, not just the first. An exception in the
				// attach or the update for one process is caught, and the loop goes on with the
				// next process.
				for(int j=0; j<procIdTab.length; j++){
					try{
					documentService.attachDocumentToProcess(Long.valueOf(tabId[i]), Long.valueOf(id_class_maile), "admin", procIdTab[j], "");
					
					DMLQuery query = new DMLQuery();			
					// The update matches on the mail id column, so every row of the class table
					// with that mail id is marked, not only the row whose id is tabId[i].
					query.setQuery("UPDATE "+class_maile+" SET "+podpiety_idx+" = 'TAK'" +
							" WHERE "+id_maila_idx+"=:param");				
					query.addParameter(new ParamValue("param", tabIdMaila[i], SqlTypes.STRING));				
					executor.executeUpdate(query);
					} catch (Exception e) {
						
					}
				}				
				
			} else {
				//attach = 'NIE'
				DMLQuery query = new DMLQuery();			
				// A mail with no matching process gets 'NIE', which leaves it out of the IS null
				// selection on later runs. This update is outside any try, so an exception here
				// ends the whole method.
				query.setQuery("UPDATE "+class_maile+" SET "+podpiety_idx+" = 'NIE'" +
						" WHERE "+id_maila_idx+"=:param");				
				query.addParameter(new ParamValue("param", tabIdMaila[i], SqlTypes.STRING));				
				executor.executeUpdate(query);
			}
		}	
		
	}
	
	/**
	 * Joins index and class metadata on class and index name and returns the first row's id as a
	 * string. With no row, get(0) throws IndexOutOfBoundsException, and attachMailToProcess does
	 * not catch it.
	 */
	public static String getIndexId(String docClass, String index){		
		SQLBuilder builder = new SQLBuilder();			
		builder.setQuery("SELECT pm_indecies.id FROM pm_indecies, pm_docclasses WHERE pm_indecies.docclassId=pm_docclasses.id AND pm_docclasses.docClassName=:docClassNamePar AND pm_indecies.indexName=:indexNamePar");		
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.setParameter("docClassNamePar", docClass);
		builder.setParameter("indexNamePar", index);
		List<Map<String, Object>> data = finder.find(builder);
		return (String)data.get(0).get("id");
	}
	
	/**
	 * Looks up a class id by exact class name; as in getIndexId, an unknown name makes get(0)
	 * throw.
	 */
	public static String getDocClassId(String docClass){
		SQLBuilder builder = new SQLBuilder();			
		builder.setQuery("SELECT id FROM pm_docclasses WHERE docClassName=:docClassPar");		
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.setParameter("docClassPar", docClass);
		List<Map<String, Object>> data = finder.find(builder);
		return (String)data.get(0).get("id");
	}

}
