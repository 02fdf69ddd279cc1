/*
 * Decides the next step of an invoice workflow process from its activity context and writes that
 * decision back. It reads the activity's variables, fills a missing entry time, and stores a
 * dispatcher assignment. For a correcting invoice it copies the original invoice's archived
 * documents and attaches them to the process. It then sets "dzialanie" and "status_procesu" from
 * the supplier check, invoice type, order numbers, payment form and responsible person. The same
 * map is saved to both the activity and the process context, and any failure is logged, recorded
 * as a process comment and rethrown.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CheckConditions {

	/**
	 * Shared by every static method here; each step of the routing is traced at debug level.
	 */
	private static Logger log = Logger.getLogger(CheckConditions.class);
	
	/**
	 * Both ids are read as Strings from the_value of the tool agent parameters and identify the
	 * activity whose context is read and rewritten; trans is not read here.
	 */
	public static void execute(AppParameter trans,
			AppParameter processId, AppParameter activityId) throws Exception{
		
		
		log.debug("*************** agri.faktury.CheckConditions ********");
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		String sError = null;
		
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			
			// Documents already attached to this activity, used only in the branch where the
			// original-invoice flag is missing, to skip documents that are already attached.
			List<WfDocument> docs_w_zadaniu = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId);
			
			DocumentService documentService = ServiceFactory.getDocumentService();
			
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			// Runs on the map before any value is read from it, so every read below sees the map
			// as this call leaves it.
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			String status = (String) activityContextMap.get("status_procesu");
			String godzina = (String) activityContextMap.get("godzina_wprowadzenia");	
			
			// An empty entry time is replaced by the current time in HH:mm form, for example
			// 14:05, and written back to the map.
			if (godzina.compareTo("") == 0){
				Date data = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				godzina = sdf.format(data);
				activityContextMap.put("godzina_wprowadzenia", godzina);
			}
			
			// The result is stored under "dysponent_przypisanie", a key spelled differently from
			// the local variable.
			String dysponenci_przypisanie = GetKonsultant.przypisanieDoOdpowiedniegoDysponenta(activityContextMap);
			log.debug("dysponenci_przypisanie: " + dysponenci_przypisanie);
			activityContextMap.put("dysponent_przypisanie", dysponenci_przypisanie);
			
			String numerDostawcy = (String) activityContextMap.get("nr_dostawcy_sap");
			String jednostka = (String) activityContextMap.get("jednostka_gospodarcza");
			String zamowienia = (String) activityContextMap.get("t1_nr_zamowienia");
			String osobaOdpowiedzialna = (String) activityContextMap.get("osoba_odpowiedzialna_login");
			String typFaktury = (String) activityContextMap.get("typ_faktury");
			String formaPlatnosci = (String) activityContextMap.get("forma_platnosci");
			// Starts empty and is set on every branch below; status keeps the value read from
			// "status_procesu" unless a branch overwrites it.
			String dzialanie = "";
			
			// Case-insensitive, so "Korekta" and "KOREKTA" also trigger attaching the originals.
			if(typFaktury.compareToIgnoreCase("korekta") == 0){
				log.debug("Pod\u0142\u0105czanie orygina\u0142y pod faktur\u0119 koryguj\u0105c\u0105.");
				
				String oryginalFaktury = (String) activityContextMap.get("nr_faktury_korygowanej");
				String rokOryginaluFaktury = (String) activityContextMap.get("rok_faktury_korygowanej");
				
				// Originals are looked up only when a corrected invoice number was entered.
				if(oryginalFaktury.compareTo("") != 0){		
					List<Long> docIds =  znajdzNumeryDokumentowDlaFaktury(oryginalFaktury, rokOryginaluFaktury);
				
					String czy_podlaczono_oryginal = (String) activityContextMap.get("podpieto_oryginal_faktury");
					
					// With no flag in the context, each found document id that matches a document
					// already in the activity is skipped, and the flag is left unset.
					if(czy_podlaczono_oryginal == null){
						log.debug("Stary proces bez zmiennej 'podpieto_oryginal_faktury'.");
						
						for(Long docId : docIds){
							Boolean czyJuzJest = false;
							for(WfDocument doc_zad_id : docs_w_zadaniu){
								if(doc_zad_id.getId().compareTo(docId) == 0){
									czyJuzJest = true;
								}
							}
							if(!czyJuzJest){
								WfDocument copyDoc = makeDocumentCopyInArchive(docId);
								log.debug("FileId utworzonej kopii to:" + copyDoc.getId());
								documentService.attachDocumentToProcess(copyDoc, copyDoc.getFile().getUploader(), sProcessId, sActivityId);
							}
						}
						
					}
					else if(czy_podlaczono_oryginal.compareToIgnoreCase("tak") != 0){
						// The flag exists but is not "tak" in any case, so copies of all found
						// documents are attached without checking for ones already present.
						log.debug("Proces ze zmienn\u0105 'podpieto_oryginal_faktury', bez podpi\u0119tego jeszcze dokumentu.");
						
						for(Long docId : docIds){				
							WfDocument copyDoc = makeDocumentCopyInArchive(docId);
							log.debug("FileId utworzonej kopii to:" + copyDoc.getId());							
							documentService.attachDocumentToProcess(copyDoc, copyDoc.getFile().getUploader(), sProcessId, sActivityId);
						}
						
						// Setting the flag makes later runs of this step skip attaching, because
						// "Tak" passes the case-insensitive check above.
						activityContextMap.put("podpieto_oryginal_faktury", "Tak");
					}	
				}
			}
			
			// With no supplier number, routing depends only on whether a responsible person login
			// is present.
			if(numerDostawcy.compareTo("") == 0){
				log.debug("Brak dostawcy.");
				if(osobaOdpowiedzialna.compareTo("") == 0){
					log.debug("Brak kupca.");		
					dzialanie = "Przekazanie faktury do kupca";
					status = "Przekazano do dysponenta";
				}
				else{
					log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
					dzialanie = "Przyporz\u0105dkowanie zam\u00f3wienia do faktury";
					status = "Przekazano do kupca w celu ustalenia numeru zam\u00f3wienia";
				}			
			}
			else {
				
				log.debug("Numer dostawcy: ".concat(numerDostawcy));
				
				Boolean dostawcaIstnieje = false;
				Boolean dostawcaDlaJednostki = false;
				
				// A number equal to the one-time supplier number skips both registry checks and
				// counts as existing and registered for the unit.
				String numerDostawcyJednorazowego = P0039Tools.pobierzNumerDostawcyJednorazowego();								
					
				if(numerDostawcy.compareTo(numerDostawcyJednorazowego) == 0){
					log.debug("Dostawca jednorazowy.");
					dostawcaIstnieje = true;
					dostawcaDlaJednostki = true;
				}
				else{
					String nazwaDostawcy = (String) activityContextMap.get("nazwa_dostawcy");
					String nipDostawcy = (String) activityContextMap.get("nip_dostawcy_sap");
					String miastoDostawcy = (String) activityContextMap.get("miasto");
					String kodDostawcy = (String) activityContextMap.get("kod_pocztowy");
					String ulicaDostawcy = (String) activityContextMap.get("ulica");
					String krajDostawcy = (String) activityContextMap.get("kraj");
					
					// Existence is checked against the supplier number together with the name, tax
					// number and address values entered in the context.
					dostawcaIstnieje = P0039Tools.sprawdzCzyKontrahentIstnieje(numerDostawcy, nazwaDostawcy, nipDostawcy, miastoDostawcy, kodDostawcy, ulicaDostawcy, krajDostawcy);
					String kodJednostki = jednostka;							
					// The unit code is cut to its first four characters, so "1234AB" becomes
					// "1234"; codes of four characters or fewer are passed unchanged.
					if(kodJednostki.length()>4)
						kodJednostki = kodJednostki.substring(0, 4);							
					dostawcaDlaJednostki = P0039Tools.sprawdzCzyKontrahentZarejestrowanyDlaJednostki(numerDostawcy, kodJednostki);
				}			
			
								
				// Both checks must pass; otherwise the supplier is sent for confirmation of its
				// setup.
				if(dostawcaDlaJednostki && dostawcaIstnieje){
					log.debug("Dostawca zarejestrowany dla jednostki ".concat(jednostka));
					
					// Exact, case-sensitive match; this branch sets only the action and leaves the
					// status as read.
					if(typFaktury.compareTo("za bonusy") == 0){
						log.debug("Faktura za bonusy.");
						dzialanie = "Potwierdzenie odbioru faktury na bonusy";
					}
					else{
						log.debug("Faktura inna niz za bonusy.");
						
						if(zamowienia.compareTo("") == 0){
							log.debug("Brak zam\u00f3wienia.");
						
							// Only the payment codes "G" and "V" take this path; any other code,
							// including an empty one, is handled as a transfer.
							if(formaPlatnosci.compareTo("G") == 0 || formaPlatnosci.compareTo("V") == 0){
								log.debug("Faktura got\u00f3wkowa lub p\u0142atna kart\u0105.");
								
								if(osobaOdpowiedzialna.compareTo("") == 0){
									log.debug("Brak osoby odpowiedzialnej.");
									dzialanie = "Opis merytoryczny lub wskazanie osoby odpowiedzialnej";
									status = "Przekazano do opisu merytorycznego do kupca";
								}
								else{
									log.debug("Osoba odpowiedzialna: ".concat(osobaOdpowiedzialna));
									dzialanie = "Opis merytoryczny faktury";
									status = "Przekazano do osoby odpowiedzialnej";
								}
							}
							else{
								log.debug("Faktura przelewowa.");
								if(osobaOdpowiedzialna.compareTo("") == 0){
									log.debug("Brak kupca.");			
									dzialanie = "Przekazanie faktury do kupca";
									status = "Przekazano do dysponenta";
								}
								else{
									log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
									dzialanie = "Przyporz\u0105dkowanie zam\u00f3wienia do faktury";	
									status = "Przekazano do kupca w celu ustalenia numeru zam\u00f3wienia";
								}		
							}							
						}
						else{
							log.debug("Zam\u00f3wienia: ".concat(zamowienia));
							// An advance invoice still goes to the buyer even when order numbers
							// are present; any other type with orders goes straight to SAP export.
							if(typFaktury.compareTo("zaliczkowa") == 0){
								log.debug("Faktura zaliczkowa.");	
								if(osobaOdpowiedzialna.compareTo("") == 0){
									log.debug("Brak kupca.");			
									dzialanie = "Przekazanie faktury do kupca";
									status = "Przekazano do dysponenta";
								}
								else{
									log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
									dzialanie = "Przyporz\u0105dkowanie zam\u00f3wienia do faktury";
									status = "Przekazano do kupca w celu ustalenia numeru zam\u00f3wienia";
								}		
							}
							else{
								log.debug("Faktura inna niz zaliczkowa.");	
								dzialanie = "Eksport danych do SAP";
								status = "Przekazano do eksportu do SAP";
							}
						}						
					}
				}
				else{
					log.debug("Dostawca nie zarejestrowany dla jednostki ".concat(jednostka).concat(" lub wpisane dane nie s\u0105 zgodne z danymi w bazie."));
					// The status is not changed here, so the process keeps whatever
					// "status_procesu" held on entry.
					dzialanie = "Potwierdzenie za\u0142o\u017cenia dostawcy";
				}							
			}
			
			log.debug("Wybrane dzia\u0142anie: ".concat(dzialanie));
			log.debug("Wybrany status: ".concat(status));
			activityContextMap.put("dzialanie",dzialanie);
			activityContextMap.put("status_procesu",status);
		
			// The activity context is written first, then the same map is copied into the process
			// context.
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
		} catch(Exception e) {
			// The exception text is appended to a fixed message, saved as a comment on the
			// activity, and the context map is stored before a new exception without the original
			// cause is thrown.
			sError =  "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError); 
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw new Exception("Blad podczas sprawdzania warunkow");
		}	
		
		log.debug("*************** agri.faktury.CheckConditions finished ********");
	}
	
	/**
	 * Copies one archived document into the attachment document class and returns the new
	 * document. It keeps the same file name and uploader and uses an empty description. It returns
	 * null when either class id is null or the document is not found in the invoice class.
	 */
	private static WfDocument makeDocumentCopyInArchive(Long docId) throws IOException{
		
		DocumentService documentService = ServiceFactory.getDocumentService();		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		DocumentClass faktury_class = documentClassService.getDocumentClass("Faktury Agri");
		Long faktury_doc_class_id = faktury_class.getId();
		
		DocumentClass zalaczniki_class = documentClassService.getDocumentClass("Dokumenty zwi\u0105zane z fakturami Agri");
		Long zalaczniki_doc_class_id = zalaczniki_class.getId();
		
		WfDocument document = null;
		
		// Both class ids are needed: the source lookup uses the invoice class and the new document
		// uses the attachment class.
		if(faktury_doc_class_id != null && zalaczniki_doc_class_id != null){
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			
			// The document is looked up within the invoice class only; a null result is logged and
			// null is returned.
			WfDocument dd = documentFinder.getDocument(docId, faktury_doc_class_id);
			
			if(dd != null){			
				WfFile faktury_file = dd.getFile();
				
				String fullpath = faktury_file.getFullPath();
				String name = faktury_file.getFileName();
				String uploader = faktury_file.getUploader();
				
				DocumentDefinition definition = new DocumentDefinition();
				definition.setDocumentClassId(zalaczniki_doc_class_id);		//uzupelnienie definicji nowego pliku
				definition.setFileName(name);
				definition.setDescription("");
				definition.setUserName(uploader);			
				
				log.debug("fileid: " + faktury_file.getId() + ", fullpath: " + fullpath  + ", name: " + name + ", uploader: " + uploader);
				
				File originalFile = new File(fullpath);
				// The new document's content is read from the file at the source's full path on
				// the local file system, and the stream is closed after addDocument returns.
				InputStream in = new FileInputStream(originalFile);
				definition.setInputStream(in);
				
				document = documentService.addDocument(definition);		
			
				
				in.close();
			}
			else
				log.error("Brak dokumentu w archiwum");
		}
		else
			log.error("Brak klasy document\u00f3w Faktury lub Dokumenty zwi\u0105zane z fakturami");
		
		return document;
	}
	
	/**
	 * Metoda szuka wszystkich numerów dokumentów dla faktury o numerze oryginalFaktury z danego roku
	 * Przeszukiwane są procesy z metryczkami nr_faktury_sap oraz rok_fiskalny = rok oryginału faktury
	 */
	private static List<Long> znajdzNumeryDokumentowDlaFaktury(String oryginalFaktury, String rokOryginalu){
		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		DocumentClass faktury_class = documentClassService.getDocumentClass("Faktury Agri");
		// The class id is unboxed into a primitive, which is then compared with each document's
		// class id below.
		long doc_class_id = faktury_class.getId();
		
		log.debug("doc_class_id: " + doc_class_id);
		
		List<Long> fakturyDocIds = new ArrayList<Long>();
		
		log.debug("oryginalFaktury: " + oryginalFaktury + ", rokOryginalu: " + rokOryginalu);
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("nr_faktury_sap", oryginalFaktury);
		indexes.put("rok_fiskalny", rokOryginalu); 
		
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
				
		// Only processes of type "agri_fakt" whose indexes match both the invoice number and the
		// fiscal year are returned.
		List<String> processes =  processFinder.findProcessIdsByIndexes("agri_fakt", indexes);
				
		// No matching process gives an empty list, so the caller attaches nothing.
		if(processes == null || processes.isEmpty()){
			log.error("brak proces\u00f3w");
			return fakturyDocIds;
		}
		
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		
		for(String processId : processes){
			log.debug("sprawdzanie dokumentow dla procesu: " + processId);
			
			List<WfDocument> docs = documentFinder.getDocumentsFromProcess(processId);
			
			// A matching process with no documents ends the whole search, returning only ids
			// gathered from earlier processes.
			if(docs == null || docs.isEmpty()){
				log.error("docs is empty");
				return fakturyDocIds;
			}
			
			for(WfDocument doc : docs){
				WfDocument dd = documentFinder.getDocument(doc.getId(), doc_class_id);
				log.debug("doc_class doc: " + doc.getDocumentClassId());
				// A document is kept only if the class-scoped lookup finds it and its own class id
				// equals the invoice class; the contains check drops ids already seen in another
				// process, keeping first-found order.
				if(dd != null && doc.getDocumentClassId().equals(doc_class_id)){
					if(!fakturyDocIds.contains(doc.getId())){
						fakturyDocIds.add(doc.getId());
						log.debug("znalezione fileid: " + doc.getId());
					}
				}
			}
		}
		
		return fakturyDocIds;
	}	
}
