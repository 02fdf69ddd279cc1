/*
 * Starts one new "ax_zadkor" process from package "ax_zadania_korekty" for each invoice number in
 * the semicolon-separated "zo_numer_faktury" process variable. Each new process gets a fixed set
 * of variables copied from this process, plus copies of the current activity's documents filed
 * under the "Żądania Korekty" document class. Processes are created in the name of the scheduler
 * user from the Shark properties. Any exception is logged and turned into an error text, which the
 * finally block saves as an "admin" comment on the current activity, so execute itself does not
 * throw. Processes created before a failure stay in place.
 */
package com.talrarex.util.extension.AX.korekty;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Klasa używana w procesie ObsługaZadaniaKorekty. Jej zadaniem jest
 * zreplikowanie procesu na każdą fakturę korekty.
 *
 */
public class AXKorektyReplicateProcess {

    private static Logger log = Logger.getLogger(AXKorektyReplicateProcess.class);

    /**
     * Metoda służy do zreplikowenia procesu obsługi zadanie korekty na każdą z
     * faktur korekty.
     */
    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {

        log.trace("*************** ZadaniaKorekty.AXKorektyReplicateProcess ********");

        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        String sError = null;

        try {
            // replaceAll removes every double quote, so a property value written as "user" in
            // quotes becomes user. A missing property makes getProperty return null and replaceAll
            // throw, which the outer catch handles.
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
            ProcessService ps = ServiceFactory.getProcessService();
            Map<String, Object> processContextMap = ps.getProcessContext(sProcessId);
            String packageId = "ax_zadania_korekty";
            String processDefId = "ax_zadkor";

            try {
                // Initialize document service and find documents from activity
                Set<String> file_paths = new HashSet<>();
                DocumentFinder df = FinderFactory.getDocumentFinder();
                // Documents are read once, before the loop, and the same list is copied into every
                // new process.
                List<WfDocument> docs_main = df.getDocumentsFromActivity(sProcessId, sActivityId);
                DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
                DocumentService documentService = ServiceFactory.getDocumentService();
                DocumentClass documentClass = documentClassService.getDocumentClass("Żądania Korekty");
                // Gather data for replicating
                String[] faktury = ((String) processContextMap.get("zo_numer_faktury")).split(";", -1);

                for (int i = 0; i < faktury.length; i++) {
                    //Replicating process and adding context to it
                    ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
                    definition.setPackageId(packageId);
                    definition.setCreator(username);
                    definition.setCreatorPassword(password);
                    definition.setProcessDefId(processDefId);
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("zo_numer_zadania", processContextMap.get("zo_numer_zadania"));
                    variables.put("zo_data_wplywu_zadania", processContextMap.get("zo_data_wplywu_zadania"));
                    variables.put("zo_data_wyst_zadania", processContextMap.get("zo_data_wyst_zadania"));
                    // The invoice number is the only variable that differs between the created
                    // processes.
                    variables.put("zo_numer_faktury", faktury[i]);
                    variables.put("zo_numer_platnika_sap", processContextMap.get("zo_numer_platnika_sap"));
                    variables.put("zo_nazwa_platnika_sap", processContextMap.get("zo_nazwa_platnika_sap"));
                    variables.put("zo_kons_windykacji", processContextMap.get("zo_kons_windykacji"));
                    variables.put("zo_inicjator", processContextMap.get("zo_inicjator"));
                    variables.put("zo_dzialanie", processContextMap.get("zo_dzialanie"));
                    variables.put("zo_etap", processContextMap.get("zo_etap"));
                    variables.put("zo_check_konsultacja", processContextMap.get("zo_check_konsultacja"));
                    // The source document id is copied under a different key,
                    // zo_id_dok_pierwotnego.
                    variables.put("zo_id_dok_pierwotnego", processContextMap.get("zo_id_dokumentu"));
                    
                    variables.put("zo_nr_barcode", processContextMap.get("zo_nr_barcode"));
                    variables.put("zo_nr_pudla", processContextMap.get("zo_nr_pudla"));

                    definition.setVariables(variables);
                    // The returned id is the target that the document copies below are attached
                    // to.
                    String created_proc_id = ps.createProcess(definition);

                    // Replicating files
                    for (WfDocument d : docs_main) {
                        WfFile main_file = d.getFile();
                        String full_path = main_file.getFullPath();
                        // Documents that share a file path are attached only once per new process.
                        if (file_paths.contains(full_path)) {
                            continue;
                        }
                        log.debug("kopiowanie dokumentu, full_path: " + full_path);
                        // The file is read from its full path on disk and passed as a new
                        // document; the stream is closed once addDocument returns.
                        InputStream f_stream = new FileInputStream(full_path);
                        DocumentDefinition def = new DocumentDefinition();
                        def.setDocumentClassId(documentClass.getId());
                        def.setFileName(main_file.getFileName());
                        def.setDescription(main_file.getDescription());
                        // The copy keeps the original uploader as its user rather than the
                        // scheduler user.
                        def.setUserName(main_file.getUploader());
                        def.setInputStream(f_stream);
                        def.setProcessId(created_proc_id);
                        documentService.addDocument(def);
                        f_stream.close();
                        log.debug("dokument dodany do " + created_proc_id);
                        file_paths.add(full_path);
                       
                    }
                    file_paths.clear();
                }

            } catch (Exception e) {
                // An error here ends the loop, so invoices after the failing one get no process,
                // while those already created remain.
                sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
                log.error("Błąd podzczas tworzenia procesu obsługi zadania korekty.");
                log.error(e.getMessage(), e);
            }

        } catch (Exception e) {
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            log.error(e.getMessage(), e);
        } finally {
            // sError is set only by one of the two catch blocks, so the comment is written only
            // after a failure, time-stamped with the current epoch milliseconds.
            if (sError != null) {
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
                CommentDAO.addComment(ctComment);
            }
        }

        log.trace("*************** ZadaniaKorekty.AXKorektyReplicateProcess finished ********");
    }
}
