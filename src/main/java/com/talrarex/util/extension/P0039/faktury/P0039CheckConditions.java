/*
 * Decides the next step of an invoice workflow activity and records it in the activity's context
 * map. `execute` reads the map and fills in a missing entry time and the dispatcher assignment.
 * For a correction invoice it also moves copies of the corrected invoice's archive documents onto
 * the current process. It then picks an action (`dzialanie`) and a status from the supplier
 * number, supplier checks, invoice type, order numbers, payment form and responsible person. The
 * map is written back to both the activity and the process context. The private helpers find
 * processes indexed by an invoice number and year, collect their documents of a given class, and
 * copy an archived invoice file as a new attachment-class document.
 */
package com.talrarex.util.extension.P0039.faktury;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

@SuppressWarnings("unchecked")
public class P0039CheckConditions {
	private static Logger log = org.apache.log4j.Logger.getLogger(P0039CheckConditions.class);

	/**
	 * `processId` and `activityId` must carry Strings in `the_value`, or the casts throw
	 * `ClassCastException`, which the outer catch logs, records as a comment and rethrows.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
			throws Exception{
		
		log.trace("*************** faktury.P0039CheckConditions ********");
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;
		
		try
		{
			ProcessService processService =ServiceFactory.getProcessService();
			ActivityService activityService=ServiceFactory.getActivityService();

			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();			
			// Documents already attached to this activity are read before any copy is attached. In
			// processes without the `podpieto_oryginal_faktury` variable, this list prevents
			// attaching a document id that is already present.
			List<WfDocument> docs_w_zadaniu = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId, new String [0]);
			DocumentService documentService = ServiceFactory.getDocumentService();

			//Pobieranie Mapy zmiennych scieżki
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			//sprawdzenie czy istnieją dane o zamówieniach i usuwanie pustych
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			//Dane o stanie procesu
			String status = (String)activityContextMap.get("status_procesu");
			
			//Czas wprowadzenia.
			String godzina = (String)activityContextMap.get("godzina_wprowadzenia");
			// An empty entry time is replaced by the current time formatted as `HH:mm`, for
			// example 14:05. The change reaches the workflow only through the context writes at
			// the end.
			if(godzina.compareTo("") == 0)
			{
				Date data = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				godzina=sdf.format(data);
				activityContextMap.put("godzina_wprowadzenia",godzina);
			}
			
			//Przypisanie do odpowiedniego dysponenta.
			String dysponenci_przypisanie = P0039GetKonsultant.przypisanieDoOdpowiedniegoDysponenta(activityContextMap);
			log.debug("dysponenci_przypisanie: "+dysponenci_przypisanie);
			// The result is stored under `dysponent_przypisanie`, a key spelled differently from
			// the local variable.
			activityContextMap.put("dysponent_przypisanie",dysponenci_przypisanie);		
			
			//Poszczegolne zmienne
			String numerDostawcy = (String)activityContextMap.get("nr_dostawcy_sap");
			String jednostka = (String)activityContextMap.get("jednostka_gospodarcza");
			String zamowienia = (String)activityContextMap.get("t1_nr_zamowienia");
			String osobaOdpowiedzialna = (String)activityContextMap.get("osoba_odpowiedzialna_login");
			String typFaktury = (String)activityContextMap.get("typ_faktury");
			String formaPlatnosci = (String)activityContextMap.get("forma_platnosci");
			// Every branch of the decision tree below assigns an action. `status`, however, keeps
			// its value read from `status_procesu` in the bonus-invoice branch and in the
			// unverified-supplier branch.
			String dzialanie = "";
			
			if(typFaktury.compareToIgnoreCase("korekta") == 0)
			{
				//pobierz dokumenty z faktury pierwotnej, odepnij z obecnego procesu
				//pobierz dokumentu z procesu faktury pierwotnej, podepnij pod obecny proces
				
				log.debug("Podłączanie oryginały pod fakturę korygującą.");
				
				boolean czy_zmiana_fakt_pierwotnej = false;
				// Any failure while re-linking documents is only logged, so the rest of the
				// correction handling and the action choice still run.
				try {
					//Przegląd z poprzedniego
					String ostatni_act_id_rejestracji=null;
					String poprzedni_act_id_rejestracji=null;
					// The last and second-to-last registration tasks are compared. The check below
					// goes on only when both exist and have different ids, that is, when
					// registration has been repeated.
					ostatni_act_id_rejestracji=P0039Tools.pobierzOstatnieZadanieRejestracji(sProcessId);
					if(ostatni_act_id_rejestracji!=null&&!ostatni_act_id_rejestracji.equals(""))
					{
						poprzedni_act_id_rejestracji=P0039Tools.pobierzPrzedostatnieZadanieRejestracji(sProcessId, ostatni_act_id_rejestracji);
					}
					if(ostatni_act_id_rejestracji!=null&&poprzedni_act_id_rejestracji!=null&&!poprzedni_act_id_rejestracji.equals(ostatni_act_id_rejestracji))
					{
						Map<String, Object> poprzedni_rejestracji_ctx_map = activityService.getActivityContext(sProcessId, poprzedni_act_id_rejestracji);
						String poprzedni_oryginalFaktury = (String)poprzedni_rejestracji_ctx_map.get("nr_faktury_korygowanej");
						String poprzedni_rokOryginaluFaktury = (String)poprzedni_rejestracji_ctx_map.get("rok_faktury_korygowanej");
						
						String obecny_oryginalFaktury = (String)activityContextMap.get("nr_faktury_korygowanej");
						String obecny_rokOryginaluFaktury = (String)activityContextMap.get("rok_faktury_korygowanej");
						log.debug("poprzedni: "+poprzedni_oryginalFaktury+" "+poprzedni_rokOryginaluFaktury
								+", obecny: "+obecny_oryginalFaktury+" "+obecny_rokOryginaluFaktury);
						
						// A change in either the corrected invoice number or its year counts as a
						// change. For example, 123/2020 before and 124/2020 now gives true.
						if( !poprzedni_oryginalFaktury.equals(obecny_oryginalFaktury) 
							|| !poprzedni_rokOryginaluFaktury.equals(obecny_rokOryginaluFaktury) )
						{
							czy_zmiana_fakt_pierwotnej = true;
						}
						
						log.debug("czy_zmiana_fakt_pierwotnej: "+czy_zmiana_fakt_pierwotnej);
						
						if(czy_zmiana_fakt_pierwotnej)
						{
							
							// Archive invoices found through the previously entered original
							// invoice. Their file names identify copies that were attached to this
							// process earlier.
							List<WfDocument> docs_z_poprzedniego = znajdzDokumentyDlaFaktury(poprzedni_oryginalFaktury, poprzedni_rokOryginaluFaktury, "Faktury");
	
							
							if(docs_z_poprzedniego!=null)
							{
								// Matching is by file name because `makeDocumentCopyInArchive`
								// gives each copy the file name of its source invoice, while the
								// copy itself has a new document id.
								Set<String> filenames_to_delete = new HashSet<String>();
								for(WfDocument d: docs_z_poprzedniego)
								{
									WfFile f=d.getFile();
									if(f!=null)
									{
										String filename=f.getFileName();
										log.debug("filename_z_pierwotnego: "+filename);
										filenames_to_delete.add(filename);
									}
								}		
								
								// Attachment-class documents found through the newly entered
								// original. Each one whose file name matches an old invoice file
								// is detached from the current process, not from the process it
								// was found in.
								List<WfDocument> docs_z_obecnego = znajdzDokumentyDlaFaktury(obecny_oryginalFaktury, obecny_rokOryginaluFaktury, "Dokumenty związane z fakturami");

								if(docs_z_obecnego!=null)
								{
									DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
									DocumentClass faktury_class = documentClassService.getDocumentClass("Dokumenty związane z fakturami", new String [0]);
									long doc_class_id_dokumenty_zwiazane = faktury_class.getId();
									log.debug("doc_class_id_dokumenty_zwiazane_z_fakturami: "+doc_class_id_dokumenty_zwiazane);
									
									for(WfDocument d: docs_z_obecnego)
									{
										if(d.getDocumentClassId().equals(doc_class_id_dokumenty_zwiazane))
										{
											WfFile f=d.getFile();
											if(f!=null)
											{
												String filename=f.getFileName();
												
												if(filenames_to_delete.contains(filename))
												{
												
													log.debug("odpinanie, filename: "+filename+", fileid: "+d.getId());
													
												
													//odpinamy
													documentService.detachDocumentFromProcess(d.getId(), doc_class_id_dokumenty_zwiazane, sProcessId);
												}
											}
										}
									}
								}
							}
							
							String czy_podlaczono_oryginal = (String) activityContextMap.get("podpieto_oryginal_faktury");
							// The flag is reset to `Nie` only when the variable already exists.
							// The block below then attaches copies for the new original, while
							// older processes without the variable keep using the duplicate check
							// instead.
							if(czy_podlaczono_oryginal!=null)
							{
								activityContextMap.put("podpieto_oryginal_faktury", "Nie");
							}						
						}						
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				
				
				
				//Numer faktury korygowanej.
				String oryginalFaktury = (String)activityContextMap.get("nr_faktury_korygowanej");
				//Rok oryginału faktury korygowanej.
				String rokOryginaluFaktury = (String)activityContextMap.get("rok_faktury_korygowanej");

				// An empty corrected-invoice number skips attaching entirely. The year is passed
				// as is, even when empty.
				if(oryginalFaktury.compareTo("") != 0)
				{
					List<Long> docIds = znajdzNumeryDokumentowDlaFaktury(oryginalFaktury, rokOryginaluFaktury);

					String czy_podlaczono_oryginal = (String) activityContextMap.get("podpieto_oryginal_faktury");
					// A null flag marks a process created before the variable existed. Here a
					// document id is copied and attached only if no document in the activity has
					// the same id.
					if(czy_podlaczono_oryginal==null)
					{
						//Podłączanie w starych procesach
						log.debug("Stary proces bez zmiennej 'podpieto_oryginal_faktury'.");
						
						for(Long docId : docIds)
						{
							// Linear scan over the activity's documents; the flag is set on any
							// equal id and never reset.
							Boolean czyJuzJest = false;
							for(WfDocument doc_zad_id : docs_w_zadaniu)
							{
								if(doc_zad_id.getId().compareTo(docId) == 0)
								{
									czyJuzJest = true;
								}
							}
							if(!czyJuzJest)
							{
								//Tworzymy nowy dokument
								WfDocument copyDoc = makeDocumentCopyInArchive(docId);
								log.debug("FileId utworzonej kopii to:" + copyDoc.getId());		
								
								documentService.attachDocumentToProcess(copyDoc, copyDoc.getFile().getUploader(), sProcessId, sActivityId);		
							}
						}
					}
					else
					{
						//Proces z nową zmienną mimo braku dokumentu jeszcze nie podłączonego
						if(czy_podlaczono_oryginal.compareToIgnoreCase("tak") != 0)
						{
							log.debug("Proces ze zmienną 'podpieto_oryginal_faktury', bez podpiętego jeszcze dokumentu.");
							for(Long docId : docIds)
							{
								//Tworzymy nowy dokument
								WfDocument copyDoc = makeDocumentCopyInArchive(docId);
								log.debug("FileId utworzonej kopii to:" + copyDoc.getId());		
								
								documentService.attachDocumentToProcess(copyDoc, copyDoc.getFile().getUploader(), sProcessId, sActivityId);		
							}
							activityContextMap.put("podpieto_oryginal_faktury", "Tak");
						}
					}
				}
			}
			
			//Wybrane działanie, standardowe
			if(numerDostawcy.compareTo("") == 0)
			{
				log.debug("Brak dostawcy.");
				if(osobaOdpowiedzialna.compareTo("") == 0)
				{
					log.debug("Brak kupca.");
					dzialanie = "Przekazanie faktury do kupca";
					status = "Przekazano do dysponenta";
				}
				else
				{
					log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
					dzialanie = "Przyporządkowanie zamówienia do faktury";
					status = "Przekazano do kupca w celu ustalenia numeru zamówienia";
				}
			}
			else
			{
				log.debug("Numer dostawcy: ".concat(numerDostawcy));
				
				//Sprawdzanie czy dane wpisane podczas rejestracji sa zgodne
				Boolean dostawcaIstnieje = false;				
				Boolean dostawcaDlaJednostki = false;	
				
				String numerDostawcyJednorazowego = P0039Tools.pobierzNumerDostawcyJednorazowego();
				
				// The one-time supplier number returned by `P0039Tools` bypasses both the supplier
				// data check and the unit registration check.
				if(numerDostawcy.compareTo(numerDostawcyJednorazowego) == 0)
				{
					log.debug("Dostawca jednorazowy.");
					dostawcaIstnieje = true;
					dostawcaDlaJednostki = true;							
				}
				else
				{
					//Pobieranie danych o dostawcy
					String nazwaDostawcy = (String)activityContextMap.get("nazwa_dostawcy");
					String nipDostawcy = (String)activityContextMap.get("nip_dostawcy_sap");
					String miastoDostawcy = (String)activityContextMap.get("miasto");
					String kodDostawcy = (String)activityContextMap.get("kod_pocztowy");
					String ulicaDostawcy = (String)activityContextMap.get("ulica");			
					String krajDostawcy = (String)activityContextMap.get("kraj");							
					
					dostawcaIstnieje = P0039Tools.sprawdzCzyKontrahentIstnieje(numerDostawcy, nazwaDostawcy, nipDostawcy, miastoDostawcy, 
							kodDostawcy, ulicaDostawcy, krajDostawcy);
					
					//Upraszczanie kodu jednostki jesli jest dluzszy niz 4 znaki
					String kodJednostki = jednostka;
					// Only the first four characters of the business unit code are used for the
					// registration lookup. For example, `1234AB` becomes `1234`, while `12` stays
					// `12`.
					if(kodJednostki.length() > 4)
					{
						kodJednostki = kodJednostki.substring(0, 4);
					}			
					//Sprawdzanie czy dostawca istnieje dla danego numeru jednostki
					dostawcaDlaJednostki = P0039Tools.sprawdzCzyKontrahentZarejestrowanyDlaJednostki(numerDostawcy, kodJednostki);
				}	
				
				//Jesli dostawca istnieje i jest zarejestrowany dla jednostki oraz dane sa zgodne
				if(dostawcaDlaJednostki && dostawcaIstnieje)
				{											
					log.debug("Dostawca zarejestrowany dla jednostki ".concat(jednostka));				
					
					//Jesli faktura jest za bonusy, dzialanie = poweirdzenie odb
					if(typFaktury.compareTo("za bonusy") == 0)
					{
						log.debug("Faktura za bonusy.");
						dzialanie = "Potwierdzenie odbioru faktury na bonusy";
					}
					//Faktura inna niz za bonusy
					else
					{
						log.debug("Faktura inna niz za bonusy.");
						
						if(zamowienia.compareTo("") == 0)
						{
							log.debug("Brak zamówienia.");
							
							//Jesli faktura jest gotowkowa lub platna karta, dzialanie = opis merytoryczny
							if(formaPlatnosci.compareTo("G") == 0 || formaPlatnosci.compareTo("V") == 0)
							{
								log.debug("Faktura gotówkowa lub płatna kartą.");
								if(osobaOdpowiedzialna.compareTo("") == 0)
								{
									log.debug("Brak osoby odpowiedzialnej.");
									dzialanie = "Opis merytoryczny lub wskazanie osoby odpowiedzialnej";
									status = "Przekazano do opisu merytorycznego do kupca";
								}
								else
								{
									log.debug("Osoba odpowiedzialna: ".concat(osobaOdpowiedzialna));
									dzialanie = "Opis merytoryczny faktury";
									status = "Przekazano do osoby odpowiedzialnej";
								}	
							}
							else
							{
								log.debug("Faktura przelewowa.");								
								if(osobaOdpowiedzialna.compareTo("") == 0)
								{
									log.debug("Brak kupca.");
									dzialanie = "Przekazanie faktury do kupca";
									status = "Przekazano do dysponenta";
								}
								else
								{
									log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
									dzialanie = "Przyporządkowanie zamówienia do faktury";
									status = "Przekazano do kupca w celu ustalenia numeru zamówienia";
								}							
							}															
						}
						//Zamowienia nie sa puste
						else
						{
							log.debug("Zamówienia: ".concat(zamowienia));
							
							//Jesli faktura jest zaliczkowa, dzialanie = przekazano do kupca
							if(typFaktury.compareTo("zaliczkowa") == 0)
							{
								log.debug("Faktura zaliczkowa.");
								if(osobaOdpowiedzialna.compareTo("") == 0)
								{
									log.debug("Brak kupca.");
									dzialanie = "Przekazanie faktury do kupca";
									status = "Przekazano do dysponenta";
								}
								else
								{
									log.debug("Kupiec: ".concat(osobaOdpowiedzialna));
									dzialanie = "Przyporządkowanie zamówienia do faktury";
									status = "Przekazano do kupca w celu ustalenia numeru zamówienia";
								}	
							}
							else
							{
								log.debug("Faktura inna niz zaliczkowa.");
								// Only a non-advance invoice with order numbers, a verified
								// supplier and a non-bonus type goes to the export action.
								dzialanie = "Eksport danych do SAP";
								status = "Przekazano do eksportu do SAP";
							}		
						}								
					}
				}
				//Dostawca jest nieizarejestrowany lub nie istnieje
				else
				{
					log.debug("Dostawca nie zarejestrowany dla jednostki ".concat(jednostka).concat(" lub wpisane dane nie są zgodne z danymi w bazie."));
					dzialanie = "Potwierdzenie założenia dostawcy";
				}				
			}			
					
			log.debug("Wybrane działanie: ".concat(dzialanie));
			log.debug("Wybrany status: ".concat(status));

			// The chosen action and status are put into the same map that carries all the other
			// edits. It is then written to the activity context first and to the process context
			// second.
			activityContextMap.put("dzialanie", dzialanie);
			activityContextMap.put("status_procesu",status);
			

			//Zapisanie map do zmiennych sciezki i procesu
			activityService.setActivityContext(sProcessId,sActivityId,activityContextMap);
			processService.setProcessContext(sProcessId,activityContextMap);
			log.error("error_msg: " + sError);
			if(sError != null)
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
		}
		catch(Exception e)
		{
			// On failure the error text is added as a comment on the activity and
			// `pobierzIZapiszMape` is called. The exception is then rethrown, so the caller sees
			// the failure and `finished` is not logged.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(),e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}		
		log.trace("*************** faktury.P0039CheckConditions finished ********");
	}
	
	/**
	 * Copies an archived invoice document as a new document in the attachment class. The copy gets
	 * the same file name, the source uploader, an empty description, and content read from the
	 * source file's full path on disk. Both classes are looked up by name on each call. It returns
	 * null when either class id is null or the document is not found under the `Faktury` class.
	 */
	private static WfDocument makeDocumentCopyInArchive(Long docId) throws IOException
	{
		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass faktury_class = documentClassService.getDocumentClass("Faktury", new String [0]);
		Long faktury_doc_class_id = faktury_class.getId();
		
		DocumentClass zalaczniki_class = documentClassService.getDocumentClass("Dokumenty związane z fakturami", new String [0]);
		Long zalaczniki_doc_class_id = zalaczniki_class.getId();
		
		WfDocument document = null;
		if(faktury_doc_class_id!=null&&zalaczniki_doc_class_id!=null)
		{
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();		
			// A null result means no document with this id exists under the `Faktury` class. This
			// is logged, and null is returned.
			WfDocument dd = documentFinder.getDocument(docId, faktury_doc_class_id);
			if(dd!=null)
			{
				WfFile faktury_file=dd.getFile();
				String fullpath=faktury_file.getFullPath();
				String name=faktury_file.getFileName();
				String uploader=faktury_file.getUploader();
				DocumentDefinition definition = new DocumentDefinition();
		        definition.setDocumentClassId(zalaczniki_doc_class_id);
		        definition.setFileName(name);
		        definition.setDescription("");
		        definition.setUserName(uploader);
		        log.debug("fileid: "+faktury_file.getId()+", fullpath: "+fullpath+", name: "+name+", uploader: "+uploader);
		        InputStream in;
						
					// The stream is handed to `addDocument` and is closed only after `addDocument`
					// returns.
					File originalFile = new File(fullpath);
					in = new FileInputStream(originalFile);
					definition.setInputStream(in);
					document = documentService.addDocument(definition);			    
					in.close();
			}
			else
			{
				log.error("Brak dokumentu w archiwum");
			}
		}
		else
		{
			log.error("Brak klasy documentów Faktury lub Dokumenty związane z fakturami");
		}	
		
		return document;
	}
	
	/**
	 * Collects the ids of `Faktury` documents linked to the given invoice number and year.
	 * Duplicates are dropped while the first-seen order is kept. The result is never null; with no
	 * matches it is empty.
	 */
	private static List<Long> znajdzNumeryDokumentowDlaFaktury(String oryginalFaktury, String rokOryginalu)
	{
		List<WfDocument> docs = znajdzDokumentyDlaFaktury(oryginalFaktury, rokOryginalu, "Faktury");
		List<Long> fakturyDocIds = new ArrayList<Long>();
		if(docs!=null)
		{
			for(WfDocument doc : docs) 
			{	
				//Dodawanie dokumentów jeszcze nie dodanych
				if(!fakturyDocIds.contains(doc.getId()))
				{
					log.debug("znalezione fileid: " + doc.getId());
					fakturyDocIds.add(doc.getId());
				}
			}
		}
		return fakturyDocIds;	
	}
	
	/**
	 * Finds processes of the definition `ax_fakt` whose `nr_faktury_sap` and `rok_fiskalny`
	 * indexes equal the given number and year. From those processes it collects documents of the
	 * named class. The class id is unboxed into a `long` here. The returned list is never null,
	 * and with no matching processes it is empty.
	 */
	private static List<WfDocument> znajdzDokumentyDlaFaktury(String oryginalFaktury, String rokOryginalu, String doc_class)
	{
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass faktury_class = documentClassService.getDocumentClass(doc_class, new String [0]);
		long doc_class_id = faktury_class.getId();
		log.debug("doc_class : "+doc_class+", doc_class_id: "+doc_class_id);
		
		log.debug("oryginalFaktury: "+oryginalFaktury+", rokOryginalu: "+rokOryginalu);
				
		List<WfDocument> fakturyDocIds = new ArrayList<WfDocument>();
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("nr_faktury_sap", oryginalFaktury);
		indexes.put("rok_fiskalny", rokOryginalu);
		
		
		String process_name="ax_fakt";
		ProcessFinder processFinder=FinderFactory.getProcessFinder();
		List<String> processes = processFinder.findProcessIdsByIndexes(process_name,indexes);
		if(processes!=null&&!processes.isEmpty())
		{
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			for(String processId: processes)
			{
				log.debug("sprawdzanie dokumentow dla procesu: "+processId);
				// Documents attached to each matching process are fetched without a class filter
				// and then filtered by class below.
				List<WfDocument> docs = documentFinder.getDocumentsFromProcess(processId, new String[0]);
				if(docs!=null&&!docs.isEmpty())
				{
					for(WfDocument doc : docs) 
					{						
						// A document is kept only if the class-specific lookup returns it and its
						// own class id equals the requested one. The object added is the one from
						// the class-specific lookup.
						WfDocument dd = documentFinder.getDocument(doc.getId(), doc_class_id);
						log.debug("doc_class doc: "+doc.getDocumentClassId());
						if(dd!=null)
						{
							if(doc.getDocumentClassId().equals(doc_class_id))
							{
								fakturyDocIds.add(dd);
							}
						}
					}
				}
				else
				{
					log.error("docs is empty");
					break;
				}
			}
		}
		else
		{
			log.error("brak procesow");
		}
		
	
		return fakturyDocIds;		
	}
}
