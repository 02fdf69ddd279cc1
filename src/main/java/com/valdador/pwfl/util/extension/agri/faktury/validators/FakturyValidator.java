/*
 * Checks invoice workflow forms before an action is accepted. validate hands the form to
 * run_validation, which branches on the activity definition id, then on the action name, and runs
 * the checks for that pair. Each check reads plain form fields or ';'-separated table columns,
 * records at most one message in ValidationErrors and tells the caller through its return value
 * whether to stop, so usually only the first failing check is shown. Money is compared as whole
 * cents and quantities as thousandths after Math.round, with decimal commas turned into dots
 * first. Some checks query FakturyController or ZapotrzebowaniaController, and one branch also
 * updates order status while validating.
 */
package com.valdador.pwfl.util.extension.agri.faktury.validators;

import com.talrarex.util.extension.ValidatorTools;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.agri.faktury.FakturyController;
import com.valdador.pwfl.servlet.extension.agri.zapotrzebowania.ZapotrzebowaniaController;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@CustomValidator(whenToRun=CustomValidator.Situation.NO_ERRORS)
public class FakturyValidator implements CustomValdadorFormValidator {

	/**
	 * Pattern for both invoice date fields: a four-digit year, month and day joined by hyphens.
	 */
	private static final String yyyyMMdd_format = "yyyy-MM-dd";
	/**
	 * Shared by every method here for debug traces and for stack traces of caught exceptions.
	 */
	private static Logger log = Logger.getLogger(FakturyValidator.class);
	
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
		// validate does nothing of its own; run_validation is public and takes the same arguments.
		run_validation(caf, verr, params);
	}
	
	/**
	 * Finds the branch for the current activity and action and runs its checks in a fixed order.
	 * Each check that fails adds its message and returns at once. Actions with no branch, and
	 * branches with an empty body, pass with no error.
	 */
	public void run_validation(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
		// One catch covers every branch. Any exception, such as calling equals on a field value
		// that came back null or a remote call that throws, becomes a single generic global error
		// and does not reach the framework.
		try {

			String activity_def_id = caf.getActivityDefId();
			String action_name = caf.getActionName();
			log.debug("FakturyValidator: activity_def_id: "+activity_def_id
					+", action_name: "+action_name);
			
			// The task user's login is looked up before the branching, so if this lookup fails,
			// every activity gets the generic error. The login is used only by the akceptacja and
			// akceptRozb branches, to pick the table rows that belong to this user.
			UserService us = ServiceFactory.getUserService();
			String login_akceptujacego_task = us.getUser(caf.getUserId()).getUserName();
			
			if(activity_def_id.equals("rejestracja")) {
				// Registration submit. The helpers run in a fixed order: barcode against business
				// unit, NIP, invoice number length, business department, duplicate orders, dates,
				// then amounts. The first problem found is the one reported.
				if(action_name.equals("act1")) {
					
					// Helpers differ in polarity. sprawdzNIP and sprawdzCzySaPodwojneZamowienia
					// return true when they recorded an error, while the others return false,
					// which is why some calls are negated and some are not.
					if(!sprawdzBarcodeZJednostki(caf, verr)) return;
					if(sprawdzNIP(caf, verr)) return;
					if(!sprawdzDlugoscNumeruFaktury(caf, verr)) return;
					
					String dzial_gospodarczy = ValidatorTools.getValueStr(caf, "dzial_gospodarczy");
					if(dzial_gospodarczy == null || dzial_gospodarczy.equals("")) {
						verr.addFormFieldError("dzial_gospodarczy", "Proszę uzupełnić pole Dział gospodarczy");
						return;
					}
					
					if(sprawdzCzySaPodwojneZamowienia(caf, verr)) return;
					
					if(!sprawdzCzyDatySaPoprawne(caf, verr)) return;
					
					if(!sprawdzenieKwot(caf, verr)) return;
					
					// The invoice type decides which extra fields are required. A type with no
					// branch below, or za bonusy, adds nothing. A null type throws here and ends
					// in the generic error.
					String rodzaj = ValidatorTools.getValueStr(caf, "typ_faktury");
					String numer_specyfikacji_noty = ValidatorTools.getValueStr(caf, "nr_specyfikacji_noty");
					String specyfikacja = ValidatorTools.getValueStr(caf, "wybor_specyfikacja_nota");
					String znacznik = ValidatorTools.getValueStr(caf, "znacznik");
					// Transport invoices need Specyfikacja chosen and a specification/note number.
					// The number is checked only once the choice is right.
					if(rodzaj.equals("za usługi transportowe")) {
						if(!specyfikacja.equals("Specyfikacja")) {
							verr.addFormFieldError("wybor_specyfikacja_nota", "Dla faktury za usługi transportowe należy zaznaczyć Specyfikacja w polu Wybór specyfikacja/nota.");
							return;
						}
						else if(numer_specyfikacji_noty == null || numer_specyfikacji_noty.equals("")) {
							verr.addFormFieldError("nr_specyfikacji_noty", "Dla faktury za usługi transportowe należy uzupełnić pole Nr specyfikacji/noty.");
							return;
						}
					}
					else if(rodzaj.equals("za opakowania Real/Makro")) {
						if(!specyfikacja.equals("Nota")) {
							verr.addFormFieldError("wybor_specyfikacja_nota", "Dla faktury za opakowania Real/Makro należy zaznaczyć Nota w polu Wybór specyfikacja/nota.");
							return;
						}
						else if(numer_specyfikacji_noty == null || numer_specyfikacji_noty.equals("")) {
							verr.addFormFieldError("nr_specyfikacji_noty", "Dla faktury za opakowania Real/Makro należy uzupełnić pole Nr specyfikacji/noty.");
							return;
						}
					}
					else if(rodzaj.equals("za bonusy")) {
					}
					else if(rodzaj.equals("zaliczkowa")) {
						// Advance invoices need the promemoria number first, then the advance
						// marker. Only the first missing one is reported.
						String promemoria = ValidatorTools.getValueStr(caf, "nr_promemoria");
						if(promemoria == null || promemoria.equals("")) {
							verr.addFormFieldError("nr_promemoria", "Dla faktury zaliczkowej konieczne jest uzupełnienie pola Nr promemoria.");
							return;
						}
						else if(znacznik == null || znacznik.equals("")) {
							verr.addFormFieldError("znacznik", "Dla faktury zaliczkowej konieczne jest uzupełnienie pola Znacznik faktury zaliczkowej.");
							return;
						}
					}
					else if(rodzaj.equals("rozliczająca")) {
						// Settlement invoices need only the advance marker.
						if(znacznik == null || znacznik.equals("")) {
							verr.addFormFieldError("znacznik", "Dla faktury rozliczającej konieczne jest uzupełnienie pola Znacznik faktury zaliczkowej.");
							return;
						}
					}
					else if(rodzaj.equals("korekta")) {
						// Corrections need the corrected invoice number, its year and the
						// correction type, in that order. The SAP lookup runs only when all three
						// are present, because it is keyed by number and year.
						String nr_faktury_korygowanej = ValidatorTools.getValueStr(caf, "nr_faktury_korygowanej");
						if(nr_faktury_korygowanej == null || nr_faktury_korygowanej.equals("")) {
							verr.addFormFieldError("nr_faktury_korygowanej", "Dla faktury korygującej konieczne jest uzupełnienie pola Nr faktury korygowanej.");
							return;
						}
						String rok = ValidatorTools.getValueStr(caf, "rok_faktury_korygowanej");
						if(rok == null || rok.equals("")) {
							verr.addFormFieldError("rok_faktury_korygowanej", "Dla faktury korygującej konieczne jest uzupełnienie pola Rok faktury korygowanej.");
							return;
						}
						String typ_korekty = ValidatorTools.getValueStr(caf, "wybor_rodzaju_korekty");
						if(typ_korekty == null || typ_korekty.equals("")) {
							verr.addFormFieldError("wybor_rodzaju_korekty", "Dla faktury korygującej konieczne jest uzupełnienie pola Wybór rodzaju korekty.");
							return;
						}
						if(!sprawdzCzFakturaZaksiegowanaWSap(caf, verr, nr_faktury_korygowanej, rok)) return;
					}
					else if(rodzaj.equals("proforma")) {
						// Only the null test matters here. Null means getNumeryZamowien has
						// already recorded an empty order table or a blank order number.
						String numery = getNumeryZamowien(caf, verr);
						if(numery == null) return;
					}
					// Reached by every invoice type that passed its own checks, so the
					// pending-correction lookup always runs last.
					if(!sprawdzCzyIstniejeKorekta(caf, verr)) return;
				}
				else if(action_name.equals("act2")) {
					// Sending to consultation needs a business unit, and the question must be
					// given as a task comment.
					String jednostka_gospodarcza = ValidatorTools.getValueStr(caf, "jednostka_gospodarcza");
					if(jednostka_gospodarcza == null || jednostka_gospodarcza.equals("")) {
						verr.addFormFieldError("jednostka_gospodarcza", "Proszę uzupełnić pole Jednostka gospodarcza przed wysłaniem do konsultacji.");
						return;
					}
					// The comment requirement and its message are handled by
					// ValidatorTools.wymogKomentarza.
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać zapytanie w postaci komentarza do zadania");
				}
				else if(action_name.equals("act3")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act4")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act5")) {
					
					// Same sequence as act1, but the responsible person is checked first.
					// Afterwards only the korekta type is accepted, with the same three correction
					// fields and SAP lookup.
					if(!osobaOdpowiedzialnaNiePusta(caf, verr)) return;
					if(!sprawdzBarcodeZJednostki(caf, verr)) return;
					if(sprawdzNIP(caf, verr)) return;
					if(!sprawdzDlugoscNumeruFaktury(caf, verr)) return;
					
					String dzial_gospodarczy = ValidatorTools.getValueStr(caf, "dzial_gospodarczy");
					if(dzial_gospodarczy == null || dzial_gospodarczy.equals("")) {
						verr.addFormFieldError("dzial_gospodarczy", "Proszę uzupełnić pole Dział gospodarczy");
						return;
					}
					
					if(sprawdzCzySaPodwojneZamowienia(caf, verr)) return;
					
					if(!sprawdzCzyDatySaPoprawne(caf, verr)) return;
					
					if(!sprawdzenieKwot(caf, verr)) return;

					String rodzaj = ValidatorTools.getValueStr(caf, "typ_faktury");
					if(rodzaj.equals("korekta")) {
						String nr_faktury_korygowanej = ValidatorTools.getValueStr(caf, "nr_faktury_korygowanej");
						if(nr_faktury_korygowanej == null || nr_faktury_korygowanej.equals("")) {
							verr.addFormFieldError("nr_faktury_korygowanej", "Dla faktury korygującej konieczne jest uzupełnienie pola Nr faktury korygowanej.");
							return;
						}
						String rok = ValidatorTools.getValueStr(caf, "rok_faktury_korygowanej");
						if(rok == null || rok.equals("")) {
							verr.addFormFieldError("rok_faktury_korygowanej", "Dla faktury korygującej konieczne jest uzupełnienie pola Rok faktury korygowanej.");
							return;
						}
						String typ_korekty = ValidatorTools.getValueStr(caf, "wybor_rodzaju_korekty");
						if(typ_korekty == null || typ_korekty.equals("")) {
							verr.addFormFieldError("wybor_rodzaju_korekty", "Dla faktury korygującej konieczne jest uzupełnienie pola Wybór rodzaju korekty.");
							return;
						}
						if(!sprawdzCzFakturaZaksiegowanaWSap(caf, verr, nr_faktury_korygowanej, rok)) return;
					}
					else {
						// Every other invoice type is rejected with a global error, and only after
						// all the common checks above have passed.
						verr.addGlobalError("Przekazanie do zadania Informacja o fakturze korygującej jest możliwe tylko dla typu faktury KOREKTA.");
						return;
					}
				}
				else if(action_name.equals("act6")) {
					
				}
			}
			else if(activity_def_id.equals("konsultacja")) {
				if(action_name.equals("act1")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać odpowiedź w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("wniosek_zaliczka")) {
				if(action_name.equals("act1")) {
					// Advance request. It has no barcode check, and the invoice number length is
					// checked only after the order-marker query returns TRUE.
					if(sprawdzNIP(caf, verr)) return;
					if(sprawdzCzySaPodwojneZamowienia(caf, verr)) return;
					if(!sprawdzCzyDatySaPoprawne(caf, verr)) return;
					
					if(!sprawdzenieKwot(caf, verr)) return;
					
					String numery = getNumeryZamowien(caf, verr);
					if(numery == null) return;
					FakturyController fakt = new FakturyController();
					// The joined order numbers go to CheckZnacznikZamowien in "all" mode, and
					// anything other than the exact string TRUE rejects the request. If the
					// message is null, the equals call throws and ends in the generic error.
					Map<String, Object> ret = fakt.CheckZnacznikZamowien(numery, "all");
					String message = (String) ret.get("message");
					if(message.equals("TRUE")) {
						if(!sprawdzDlugoscNumeruFaktury(caf, verr)) return;
					}
					else {
						verr.addGlobalError("Zamówienie bez znacznika zaliczki!");
						return;
					}
				}
				else if(action_name.equals("act3")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("infokorekta")) {
				if(action_name.equals("act1")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("przekazanie")) {
				if(action_name.equals("act1")) {
					// Handing over needs only a responsible person.
					if(!osobaOdpowiedzialnaNiePusta(caf, verr)) return;
				}
				else if(action_name.equals("act2")) {
				}
			}
			else if(activity_def_id.equals("przyporzadkowanie")) {
				if(action_name.equals("act1")) {

					// Assignment. The order numbers must all be present before the duplicate check
					// and the marker query run, because the query takes the joined string.
					String numery = getNumeryZamowien(caf, verr);
					if(numery == null) return;
					
					if(sprawdzCzySaPodwojneZamowienia(caf, verr)) return;
					boolean czy_konieczne_dane_zaliczki = false;
					FakturyController fakt = new FakturyController();
					// Here the query runs in "one" mode. A null or empty result is reported
					// separately so the user can retry. A TRUE message makes the advance fields
					// mandatory even when the invoice type is not zaliczkowa.
					Map<String, Object> ret = fakt.CheckZnacznikZamowien(numery, "one");
					if(ret == null || ret.isEmpty()) {
						verr.addGlobalError("Wystąpił problem przy sprawdzaniu znaczników dotyczących zaliczki dla wybranych zamówień. Spróbuj ponownie.");
						return;
					}
					String message = (String) ret.get("message");
					if(message.equals("TRUE")) {
						czy_konieczne_dane_zaliczki = true;
					}
					
					String rodzaj = ValidatorTools.getValueStr(caf, "typ_faktury");
					// Promemoria, marker and percentage are required in that order. The percentage
					// must parse and be above zero.
					if(rodzaj.equals("zaliczkowa") || czy_konieczne_dane_zaliczki) {
						String promemoria = ValidatorTools.getValueStr(caf, "nr_promemoria");
						if(promemoria == null || promemoria.equals("")) {
							verr.addFormFieldError("nr_promemoria", "Konieczne jest uzupełnienie pola Nr promemoria.");
							return;
						}
						String znacznik = ValidatorTools.getValueStr(caf, "znacznik");
						if(znacznik == null || znacznik.equals("")) {
							verr.addFormFieldError("znacznik", "Konieczne jest uzupełnienie pola Znacznik faktury zaliczkowej.");
							return;
						}
						String tekst_procent = ValidatorTools.getValueStr(caf, "procent_zamowienia_na_fakturze_zaliczkowej");
						if(tekst_procent == null || tekst_procent.equals("")) {
							verr.addFormFieldError("procent_zamowienia_na_fakturze_zaliczkowej", "Konieczne jest uzupełnienie pola Procent zamówienia na fakturze zaliczkowej.");
							return;
						}
						try {
							// A decimal comma is accepted: "12,5" becomes 12.5 and passes. "0",
							// "-3" or text that does not parse all get the same field error, and
							// parse failures are also logged.
							double procent = Double.parseDouble(tekst_procent.replace(",", "."));
							if(procent <= 0) {
								verr.addFormFieldError("procent_zamowienia_na_fakturze_zaliczkowej", "Procent zamówienia na fakturze musi być większy niż 0.");
								return;
							}
						} catch(Exception e) {
							log.error(e.getMessage(), e);
							verr.addFormFieldError("procent_zamowienia_na_fakturze_zaliczkowej", "Procent zamówienia na fakturze musi być większy niż 0.");
							return;
						}
					}
					else if(rodzaj.equals("proforma")) {}
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act3")) {
				}
				else if(action_name.equals("act4")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act5")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act49")) {
					konsultacjaPodatkowa(caf, verr);
				}
				else if(action_name.equals("przekaz_do_konsultacji")) {
					// Returning to a consultant needs the consultant field and then a task
					// comment.
					String konsultant = ValidatorTools.getValueStr(caf, "konsultant");
					if(konsultant == null || konsultant.equals("")) {
						verr.addFormFieldError("konsultant", "Proszę uzupełnić pole konsultant.");
						return;
					}
					ValidatorTools.wymogKomentarza(caf, verr, "Przed zwrotem faktury należy dodać komentarz do zadania.");
				}
			}
			else if(activity_def_id.equals("infoOAkceptacjachDysponent")) {
				if(action_name.equals("act1")) {

				}
			}
			else if(activity_def_id.equals("opisDysponent")) {
				if(action_name.equals("act1")) {
					// This action is allowed only for invoices without orders. Any non-empty raw
					// order column counts as having orders.
					String zamowienia = ValidatorTools.getValueStr(caf, "t1_nr_zamowienia");
					if(zamowienia != null && zamowienia.length() > 0) {
						verr.addGlobalError("Przycisk jest nieaktywny dla faktury z zamówieniem.");
						return;
					}
					if(!osobaOdpowiedzialnaNiePusta(caf, verr)) return;
				}
				else if(action_name.equals("act2")) {					
					// Sending to SAP is the reverse case: at least one order is needed, every
					// order row must have a number (variable set 0 is the order table) and the
					// cash-purchase fields must be filled.
					String zamowienia = ValidatorTools.getValueStr(caf, "t1_nr_zamowienia");
					if(zamowienia != null && zamowienia.length() > 0) {
						if(!sprawdzCzyTabelaWypelniona(caf, verr, "t1_nr_zamowienia", 0)) return;
						if(!sprawdzCzyJestDokonujacyZakupu(caf, verr)) return;
					}
					else {
						verr.addGlobalError("Proszę uzupełnić przynajmniej jeden numer zamówienia przed przekazaniem do SAP.");
						return;
					}
				}
				else if(action_name.equals("act3")) {
					
				}
				else if(action_name.equals("act4")) {	
					dysponentPrzekazAkceptacja(caf, verr);
				}
				else if(action_name.equals("act5")) {	
					// A blank comment choice is rejected. The choice Inny also needs the text
					// written as a task comment, while any other choice passes.
					String komentarz = ValidatorTools.getValueStr(caf, "komentarz");
					if(komentarz == null || komentarz.equals("")) {
						verr.addGlobalError("Proszę uzupełnić pole Komentarz.");
						return;
					}
					else if(komentarz.equals("Inny")) {
						ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.");
					}
				}
				else if(action_name.equals("act6")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act49")) {
					konsultacjaPodatkowa(caf, verr);
				}
			}
			else if(activity_def_id.equals("opisOdpowiedzialny")) {
				if(action_name.equals("act1")) {
					// Uses the same cost-table and sum checks as the dysponent's act4.
					dysponentPrzekazAkceptacja(caf, verr);
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act5")) {
					String komentarz = ValidatorTools.getValueStr(caf, "komentarz");
					if(komentarz == null || komentarz.equals("")) {
						verr.addGlobalError("Proszę uzupełnić pole Komentarz.");
						return;
					}
					else if(komentarz.equals("Inny")) {
						ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.");
					}
				}
				else if(action_name.equals("act6")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act49")) {
					konsultacjaPodatkowa(caf, verr);
				}
			}
			else if(activity_def_id.equals("akceptacja")) {
				if(action_name.equals("act1")) {
					// The returned login may differ from the task user's and is the one matched
					// against table rows. Null means the helper has already recorded an error.
					String login_akceptujacego = pobierzLoginAkceptujacego(caf, verr, login_akceptujacego_task);
					if(login_akceptujacego == null) return;
					
					// Reads the acceptance table as rows of the acceptor's login and the chosen
					// action.
					String[] idiki = {"t2_akceptujacy_login", "t2_akcja"};
					List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), idiki);
					boolean czy_wypelniony = true;
					boolean czyKtorasOdrzucona = false;
					for(Map<String, String> i : tab) {
						String akceptujacy = i.get("t2_akceptujacy_login");
						String akceptacja = i.get("t2_akcja");
						
						// Only rows for this login matter. A blank action stops the scan at once.
						// "Odrzucam" sets the rejection flag, which is checked only after all of
						// this user's rows are filled. Example: rows (me, Akceptuję), (other,
						// blank), (me, Odrzucam) are complete, and a task comment is then
						// required.
						if(akceptujacy.equals(login_akceptujacego) && akceptacja.equals("")) {
							czy_wypelniony = false;
							break;
						}
						else if(akceptujacy.equals(login_akceptujacego) && akceptacja.equals("Odrzucam")) {
							czyKtorasOdrzucona = true;
						}
					}
					
					if(!czy_wypelniony) {
						verr.addGlobalError("Proszę uzupełnić kolumnę Akcja wszystkich dostępnych linii tabeli.");
						return;
					}
					// A rejection does not block the action. It only makes a task comment
					// mandatory.
					if(czyKtorasOdrzucona) {
						ValidatorTools.wymogKomentarza(caf, verr, "Jeśli odrzucono przynajmniej jedną linię, konieczne jest uzupełnienie komentarza do zadania.");
						return;
					}
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("obsluga")) {
				if(action_name.equals("act1")) {
					
				}
				else if(action_name.equals("act3")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act2")) {
					// Processing finish. CheckInvoiceStatusInSap is queried with the document id,
					// and a null Boolean result would throw into the generic error.
					String id_dokumentu = ValidatorTools.getValueStr(caf, "id_dokumentu");
					FakturyController faktctrl = new FakturyController();
					Map<String, Object> ret = faktctrl.CheckInvoiceStatusInSap(id_dokumentu);
					Boolean message = (Boolean) ret.get("message");
					if(message) {
						// When the invoice is found, each order row's number is passed to
						// UpdateOrderStatus from inside the validator. The update happens before
						// the action itself is accepted.
						List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {"t1_nr_zamowienia"});
						for(Map<String, String> i : tab) {
							String nrzam = i.get("t1_nr_zamowienia");
							faktctrl.UpdateOrderStatus(nrzam);
						}
					}
					else {
						verr.addGlobalError("Nie znaleziono faktury zaksięgowanej w SAP o podanym numerze i roku.");
					}
				}
			}
			else if(activity_def_id.equals("konsultacjaPodatkowa")) {
				if(action_name.equals("act1")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać odpowiedź w formie komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("weryfikacjaPodatkowa")) {
				if(action_name.equals("act1")) {
					// A true result from wymogKomentarza stops here. Otherwise every row of the
					// new tax code column in variable set 2 must be filled.
					if(ValidatorTools.wymogKomentarza(caf, verr, "Proszę wpisać opinię w postaci komentarza do zadania.")) return;
					sprawdzCzyTabelaWypelniona(caf, verr, "t4_nowy_kod_podatku", 2);
				}
				else if(action_name.equals("act6")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act10")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać odpowiedź w formie komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("weryfikacjaPodatkowaBonus")) {
				if(action_name.equals("act1")) {
					// Both bonus tax-review actions require a task comment with the same message.
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę wpisać opinię w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę wpisać opinię w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act3")) {
					
				}
			}
			else if(activity_def_id.equals("akceptRozb")) {
				if(action_name.equals("act1")) {
					if(ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.")) return;
					
					// The raw status column is split on ';'. At least one entry must be exactly
					// "Do modyfikacji": ";Do modyfikacji" passes, and all-blank fails.
					String status_linii = ValidatorTools.getValueStr(caf, "t4_status_linii");
					String[] sl_split = status_linii.split(";");
					boolean czy_wypelnione = false;
					for(String i : sl_split) {
						if(i.equals("Do modyfikacji")) {
							czy_wypelnione = true;
						}
					}
					if(!czy_wypelnione) {
						verr.addGlobalError("Proszę wybrać Do modyfikacji w kolumnie Akcja przynajmniej 1 linii tabeli Dane faktury w SAP.");
						return;
					}
				}
				else if(action_name.equals("act2")) {
					// Reads the discrepancy table with old and new quantity, net value and tax
					// code, plus the acceptor and line status.
					List<Map<String, String>> tabela = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), 
							new String[] {"t4_akceptujacy_login", "t4_akceptujacy", "t4_status_linii", "t4_wartosc_netto", 
									"t4_nowa_wartosc_netto", "t4_kod_podatku", "t4_nowy_kod_podatku", "t4_ilosc", "t4_nowa_ilosc"});
					long ilosc, stara_ilosc;
					long wartosc, stara_wartosc;
					long podatek, stary_podatek;
					for(int i=0; i<tabela.size(); i++) {
						Map<String, String> wiersz = tabela.get(i);
						String akceptujacy = wiersz.get("t4_akceptujacy_login");
						String akceptacja = wiersz.get("t4_status_linii");
						
						// Quantities are scaled by 1000 and values and tax codes by 100 before
						// comparing, so "2,5" and "2.5" both give 2500 and count as unchanged.
						// Smaller floating-point noise is rounded away.
						ilosc = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_nowa_ilosc")) * 1000);
						stara_ilosc = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_ilosc")) * 1000);
						
						wartosc = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_nowa_wartosc_netto")) * 100);
						stara_wartosc = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_wartosc_netto")) * 100);
						
						podatek = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_nowy_kod_podatku")) * 100);
						stary_podatek = Math.round(ValidatorTools.parseDouble(wiersz.get("t4_kod_podatku")) * 100);
						
						// Only this user's rows are checked. A blank status is allowed only when
						// nothing changed. "Do modyfikacji" always blocks, because such lines must
						// go back for clarification instead.
						if(akceptujacy.equals(login_akceptujacego_task)) {
							if(akceptacja.equals("")) {
								if(ilosc != stara_ilosc || wartosc != stara_wartosc || podatek != stary_podatek) {
									verr.addGlobalError("Proszę uzupełnić kolumnę Status rozbieżności w linii "+(i+1)+" tabeli danych z SAP.");
									return;
								}
							}
							else if(akceptacja.equals("Do modyfikacji")) {
								verr.addGlobalError("Jeżeli wybrano dla dowolnej linii akcję Do modyfikacji to należy cofnąć fakturę do wyjaśnienia rozbieżności.");
								return;
							}
						}
					}
				}
			}
			else if(activity_def_id.equals("infoOAkceptacjachOdpowiedzialny")) {
				if(action_name.equals("act1")) {
					
				}
			}
			else if(activity_def_id.equals("wyjasnienie")) {
				if(action_name.equals("act1")) {
					if(ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.")) return;
					
					// Clarification finish. The invoice net is negated for the "Uznanie (-)"
					// correction type, so 200.00 becomes -20000 cents, to match the sign of the
					// table's new values.
					String typ_korekty = ValidatorTools.getValueStr(caf, "wybor_rodzaju_korekty");
					double wartosc_faktury = ValidatorTools.getValueDbl(caf, "wartosc_netto");
					if(typ_korekty.equals("Uznanie (-)"))
						wartosc_faktury = -1.0 * wartosc_faktury;
					long wart = Math.round(wartosc_faktury * 100);
					
					// The sum covers the new net values of the main lines and also checks every
					// split line against its sub-positions. Null means that check has already
					// recorded an error.
					Double wartosc_zamowienia = zsumowanieLiniiZamowien(caf, verr, "t4_nowa_wartosc_netto");
					if(wartosc_zamowienia == null) return;
					long suma = Math.round(wartosc_zamowienia * 100);
					
					// The zero check comes before the equality check, so a table summing to zero
					// fails even when the invoice net is zero too.
					if(suma==0){
						verr.addGlobalError("Suma wartości netto nie może być równa zero.");
						return;
					}
					if(suma!=wart){
						verr.addGlobalError("Suma wartoś\u009bci netto w tabeli rozbieżności musi się\u0099 zgadzać\u0087 z wartością\u0085 netto faktury.");
						return;
					}
				}
				else if(action_name.equals("act2")) {
					// Order: task comment, invoice amounts, currency, then both old and new table
					// sums. Computing both sums also runs the sub-position consistency checks on
					// the old and the new value columns.
					if(ValidatorTools.wymogKomentarza(caf, verr, "Proszę uzupełnić treść komentarza w postaci komentarza do zadania.")) return;
					if(!sprawdzenieKwot(caf, verr)) return;
					
					String waluta = ValidatorTools.getValueStr(caf, "waluta");
					if(waluta == null || waluta.equals("")) {
						verr.addFormFieldError("waluta", "Proszę uzupełnić pole Waluta.");
						return;
					}
					Double wartosc_zamowienia = zsumowanieLiniiZamowien(caf, verr, "t4_wartosc_netto");
					if(wartosc_zamowienia == null) return;
					
					Double nowa_wartosc_zamowienia = zsumowanieLiniiZamowien(caf, verr, "t4_nowa_wartosc_netto");
					if(nowa_wartosc_zamowienia == null) return;
					
					// Re-reads the discrepancy table with new and old columns for the per-row
					// checks below.
					List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), 
							new String[] {"t4_nowa_ilosc", "t4_nowa_wartosc_netto", "t4_nowy_kod_podatku", "t4_wyjasnienie_rozbieznosci", "t4_ilosc", "t4_wartosc_netto", "t4_kod_podatku"});
					
					String typ_faktury = ValidatorTools.getValueStr(caf, "typ_faktury");
					for(int i=0; i<tab.size(); i++) {//sprawdzanie czy wartosc i ilosc w linii sap jest dodatnia
						
						String nowa_ilosc = tab.get(i).get("t4_nowa_ilosc");
						String nowa_wartosc_netto = tab.get(i).get("t4_nowa_wartosc_netto");
						String nowy_kod_podatku = tab.get(i).get("t4_nowy_kod_podatku");
						String wyjasnienie_rozbieznosci = tab.get(i).get("t4_wyjasnienie_rozbieznosci");
						
						// Blank old quantity or value is read as zero. The comma replacement runs
						// before any null test, so a missing column throws into the generic error.
						String t4_ilosc = tab.get(i).get("t4_ilosc").replace(",", ".");
						if(t4_ilosc.equals(""))
							t4_ilosc = "0.0";
						double ilosc = Double.parseDouble(t4_ilosc);
						
						String t4_wartosc_netto = tab.get(i).get("t4_wartosc_netto").replace(",", ".");
						if(t4_wartosc_netto.equals(""))
							t4_wartosc_netto = "0.0";
						double wartosc_netto = Double.parseDouble(t4_wartosc_netto);
						
						// The first blank new column in a row stops the loop. Errors point at
						// variable set 2, the discrepancy table, at row i.
						if(nowa_ilosc == null || nowa_ilosc.equals("")) {
							verr.addVariableSetFieldError(2, i, "t4_nowa_ilosc", "Proszę uzupełnić kolumnę Nowa ilość w tabeli danych faktury SAP.");
							return;
						}
						if(nowa_wartosc_netto == null || nowa_wartosc_netto.equals("")) {
							verr.addVariableSetFieldError(2, i, "t4_nowa_wartosc_netto", "Proszę uzupełnić kolumnę Nowa wartość w tabeli danych faktury SAP.");
							return;
						}
						if(nowy_kod_podatku == null || nowy_kod_podatku.equals("")) {
							verr.addVariableSetFieldError(2, i, "t4_nowy_kod_podatku", "Proszę uzupełnić kolumnę Nowy kod podatku w tabeli danych faktury SAP.");
							return;
						}
						// Negative old quantity or value is allowed only on korekta invoices.
						if((ilosc < 0 || wartosc_netto < 0) && !typ_faktury.equals("korekta")) {
							verr.addVariableSetFieldError(2, i, "t4_wyjasnienie_rozbieznosci", "W tabeli danych faktur SAP jest niepoprawna ilość lub wartość.");
							return;
						}
					}
					
					// Uses the same sign rule as act1, so a credit correction is compared against
					// negated cents.
					double wartosc_faktury = ValidatorTools.getValueDbl(caf, "wartosc_netto");
					String typ_korekty = ValidatorTools.getValueStr(caf, "wybor_rodzaju_korekty");					
					if(typ_korekty.equals("Uznanie (-)"))
						wartosc_faktury = -1.0 * wartosc_faktury;
					long warf = Math.round(wartosc_faktury * 100);
					long warz = Math.round(wartosc_zamowienia * 100);
					long nowawartz = Math.round(nowa_wartosc_zamowienia * 100);
					log.debug("warf: "+warf+", warz: "+warz+", nowawartz: "+nowawartz);
					
					// In both branches the only failure is a blank linia_nowego_zamowienia
					// combined with a new sum that differs from the invoice net. Example: net
					// 150.00 and new sum 140.00 with no linked order line gives 15000 vs 14000 and
					// an error. With a linked line it passes.
					String podlaczone_zamowienie = ValidatorTools.getValueStr(caf, "linia_nowego_zamowienia");
					if(warf > warz) {
						if((podlaczone_zamowienie == null || podlaczone_zamowienie.equals("")) && (nowawartz != warf)) {
							verr.addGlobalError("Jeśli nie podłączono nowego zamówienia to suma nowych wartości netto z tabeli Dane faktury w SAP musi być równa wartości netto faktury.");
							return;
						}
					}
					else if((podlaczone_zamowienie == null || podlaczone_zamowienie.equals("")) && (nowawartz != warf)) {
						verr.addGlobalError("Jeśli nie podłączono nowego zamówienia to suma nowych wartości netto z tabeli Dane faktury w SAP musi być równa wartości netto faktury.");
						return;
					}
				}
				else if(action_name.equals("act3")) {
					
					// Accepting the order needs both the displayed person and the login taken from
					// the picker. A blank login means the pick did not fill it, so the user is
					// asked to choose again.
					String uzupelniajacy = ValidatorTools.getValueStr(caf, "przyjmujacy_zamowienie");
					if(uzupelniajacy == null || uzupelniajacy.equals("")) {
						verr.addFormFieldError("przyjmujacy_zamowienie", "Proszę uzupełnić pole Przyjmujący zamówienie.");
						return;
					}
					
					String uzupelniajacy_login = ValidatorTools.getValueStr(caf, "przyjmujacy_zamowienie_login");
					if(uzupelniajacy_login == null || uzupelniajacy_login.equals("")) {
						verr.addFormFieldError("przyjmujacy_zamowienie_login", "Login osoby przyjmującej nie pobrał się prawidłowo. Proszę jeszcze raz wybrać osobę przyjmującą z listy.");
						return;
					}
				}
				else if(action_name.equals("act4")) {
					
				}
				else if(action_name.equals("act6")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act60")) {
					
				}
				else if(action_name.equals("act7")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie decyzji w postaci komentarza do zadania.");
				}
				else if(action_name.equals("act49")) {
					konsultacjaPodatkowa(caf, verr);
				}
			}
			else if(activity_def_id.equals("wyjasnienia_podatkowe_kupca")) {
				if(action_name.equals("act1")) {
					// Returning the invoice requires a task comment.
					ValidatorTools.wymogKomentarza(caf, verr, "Przed zwrotem faktury należy dodać komentarz do zadania.");
				}
				else if(action_name.equals("przekaz_do_konsultacji")) {
					String konsultant = ValidatorTools.getValueStr(caf, "konsultant");
					if(konsultant == null || konsultant.equals("")) {
						verr.addFormFieldError("konsultant", "Proszę uzupełnić pole konsultant.");
						return;
					}
					// Sending to a consultant needs the consultant field first, then a task
					// comment.
					ValidatorTools.wymogKomentarza(caf, verr, "Przed skierowaniem do konsultanta faktury, należy dodać komentarz do zadania.");
				}
			}
			else if(activity_def_id.equals("infoUsuniecie")) {//informacja o usunieciu
				if(action_name.equals("act1")) {
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Przed zwrotem faktury należy dodać komentarz do zadania.");
				}
			}
			else if(activity_def_id.equals("potwierdzeniePrzyjecia")) {
				if(action_name.equals("act1")) {
					// The receipt document number is expected as a task comment.
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać numer PZ w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("informacjaZetwierdzenie")) {
				if(action_name.equals("act1")) {
					
				}
			}
			else if(activity_def_id.equals("weryfikacjaKonta")) {
				if(action_name.equals("act6")) {
					wyslijDoAdministratora(caf, verr);
				}
				else if(action_name.equals("act1")) {
					
				}
			}
			else if(activity_def_id.equals("zalozenieDostawcy")) {
				if(action_name.equals("act1")) {
					// Supplier creation reuses the NIP rule and then requires a non-empty SAP
					// supplier number.
					if(sprawdzNIP(caf, verr)) return;
					String dostawca = ValidatorTools.getValueStr(caf, "nr_dostawcy_sap");
					if(dostawca == null || dostawca.length() < 1) {
						verr.addFormFieldError("nr_dostawcy_sap", "Proszę uzupełnić pole Nr dostawcy SAP.");
						return;
					}
				}
				else if(action_name.equals("act2")) {
					wyslijDoAdministratora(caf, verr);
				}
			}
			else if(activity_def_id.equals("akceptacjaZaliczka")) {
				if(action_name.equals("act1")) {
				}
				else if(action_name.equals("act2")) {
					ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać uzasadnienie swojej decyzji w postaci komentarza do zadania.");
				}
			}
			else if(activity_def_id.equals("potwierdzenieBonus")) {
				if(action_name.equals("act1")) {
					// Every listed column of the order table (variable set 0), then of the rebate
					// table (variable set 1), must have a value in each row. The first gap stops
					// the check.
					Set<String> ids = new HashSet<>();
					ids.add("t1_nr_zamowienia");
					ids.add("t1_uzgodnienie_rabatowe");
					ids.add("t1_okres");
					ids.add("t1_wartosc_zamowienia");
					
					if(!sprawdzCzyWszystkieZmienneWypelioneWTabeli(caf, verr, ids, 0)) return;
					
					ids.clear();
					ids.add("t3_nr_uzgodnienia_rabatowego");
					ids.add("t3_indeks_sap");
					ids.add("t3_okres");
					ids.add("t3_kwota");
					ids.add("t3_opis");
					
					if(!sprawdzCzyWszystkieZmienneWypelioneWTabeli(caf, verr, ids, 1)) return;
					
					//sumaryczna wartosc zamowienia musi byc rowna wartosci netto faktury
					try {
						// All three amounts are rounded to cents before subtracting. Example: net
						// 1000.00, orders 600.00 and rebates 400.00 give 100000 - 60000 - 40000 =
						// 0 and pass. Any non-zero remainder fails.
						long netto = Math.round(ValidatorTools.getValueDbl(caf, "wartosc_netto")*100);
						long t1 = Math.round(sumaKolumny(caf, "t1_wartosc_zamowienia")*100);
						long t2 = Math.round(sumaKolumny(caf, "t3_kwota")*100);
						long roznica = netto - t1 - t2;
						if(roznica != 0) {
							verr.addGlobalError("Suma kwot dołączonych zamówień nie jest równa kwocie na fakturze.");
							return;
						}
					} catch(Exception e) {
						log.error(e.getMessage(), e);
						verr.addGlobalError("Suma kwot dołączonych zamówień nie jest równa kwocie na fakturze.");
						return;
					}
					
					
				}
				else if(action_name.equals("act4")) {
					wyslijDoAdministratora(caf, verr);
				}
			}
		}
		catch(Exception e) {
			// The stack trace is logged, while the user sees only the generic retry message.
			log.error(e.getMessage(), e);
			verr.addGlobalError("Wystąpił błąd podczas sprawdzania poprawności formularza. Spróbuj ponownie.");
		}
	}
	
	/**
	 * Asks GetZastepca for the login to use for the task user and this activity, and returns the
	 * message text as that login. A null or "ERROR" message, or any exception, adds one global
	 * error and returns null, which callers treat as stop.
	 */
	private String pobierzLoginAkceptujacego(CustomActivityForm caf, ValidationErrors verr, String login) {
		try {
			
			ZapotrzebowaniaController zapo = new ZapotrzebowaniaController();
			Map<String, Object> ret = zapo.GetZastepca(login, caf.getActivityId());
			String message = (String) ret.get("message");
			if(message == null || message.equals("ERROR")) {
				verr.addGlobalError("Wystąpił problem podczas otwierania zadania. Spróbuj wejść w zadanie ponownie.");
				return null;
			}
			else return message;
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Wystąpił problem podczas otwierania zadania. Spróbuj wejść w zadanie ponownie.");
			return null;
		}
	}
	
	/**
	 * Both dates must be present, parse, not lie after now, and the issue date must not be after
	 * the receipt date. Returns false after recording the first problem.
	 */
	private boolean sprawdzCzyDatySaPoprawne(CustomActivityForm caf, ValidationErrors verr) {
		try {
			String data_wystawienia_faktury = ValidatorTools.getValueStr(caf, "data_wystawienia_faktury");
			String data_wplywu_faktury = ValidatorTools.getValueStr(caf, "data_wplywu_faktury");
			// SimpleDateFormat is not thread-safe, so each call builds its own instance. Its
			// default lenient parsing applies.
			SimpleDateFormat yyyyMMdd = new SimpleDateFormat(yyyyMMdd_format);
			
			if(data_wystawienia_faktury == null || data_wystawienia_faktury.equals("")) {
				verr.addFormFieldError("data_wystawienia_faktury", "Należy uzupełnić date wystawienia faktury.");
				return false;
			}
			if(data_wplywu_faktury == null || data_wplywu_faktury.equals("")) {
				verr.addFormFieldError("data_wplywu_faktury", "Należy uzupełnić date wpływu faktury.");
				return false;
			}
			// Text that does not start in the yyyy-MM-dd form makes parse throw, and the catch
			// reports both dates as needing to be filled.
			long data_wystawienia = yyyyMMdd.parse(data_wystawienia_faktury).getTime();
			long data_wplywu = yyyyMMdd.parse(data_wplywu_faktury).getTime();
			// Parsed dates fall at local midnight, so today's date is never later than now and
			// passes the future checks.
			long obecna = new Date().getTime();
			
			if (data_wystawienia > obecna) {
				verr.addFormFieldError("data_wystawienia_faktury", "Data wystawienia faktury nie może być późniejsza niż obecna data.");
				return false;
			}
			if (data_wplywu > obecna) {
				verr.addFormFieldError("data_wplywu_faktury", "Data wpływu faktury nie może być późniejsza niź obecna data.");
				return false;
			}
			// The message speaks of the receipt date, but the error is attached to the issue date
			// field.
			if(data_wystawienia > data_wplywu) {
				verr.addFormFieldError("data_wystawienia_faktury", "Data wpływu faktury nie może być wcześniejsza niż data wystawienia.");
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Proszę uzupełnić date wpływu faktury oraz datę wystawienia faktury.");
			return false;
		}
		return true;
	}
	
	/**
	 * The cash-purchase person and their SAP employee number must both be non-empty. The person is
	 * checked first.
	 */
	private boolean sprawdzCzyJestDokonujacyZakupu(CustomActivityForm caf, ValidationErrors verr){
		final String dokonujacy_zakupu_gotowkowego = ValidatorTools.getValueStr(caf, "dokonujacy_zakupu_gotowkowego");
		final String nr_pracownika_sap = ValidatorTools.getValueStr(caf, "nr_pracownika_sap");
		
		if(dokonujacy_zakupu_gotowkowego.equals("")) {
			verr.addFormFieldError("dokonujacy_zakupu_gotowkowego", "Proszę uzupełnić pole Dokonujący zakupu gotówkowego.");
			return false;
		}
		
		if(nr_pracownika_sap.equals("")) {
			verr.addFormFieldError("nr_pracownika_sap", "Proszę uzupełnić pole Nr pracownika SAP.");
			return false;
		}
		return true;
	}
	
	/**
	 * Joins all order numbers with ';': rows "Z1" and "Z2" give "Z1;Z2". An empty table or a blank
	 * number adds an error and returns null. The blank-number error points at variable set 0, row
	 * i.
	 */
	private String getNumeryZamowien(CustomActivityForm caf, ValidationErrors verr) {
		log.debug("getNumeryZamowien");
		
		StringBuilder numery = new StringBuilder();
		List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {"t1_nr_zamowienia"});
		if(tab == null || tab.isEmpty()) {
			verr.addGlobalError("Proszę uzupełnić tabelę zamówień.");
			return null;
		}
		for(int i=0; i<tab.size(); i++) {
			String zam = tab.get(i).get("t1_nr_zamowienia");
			if(zam.equals("")) {
				verr.addVariableSetFieldError(0, i, "t1_nr_zamowienia", "Proszę uzupełnić numer zamówienia w linii "+(i+1)+" tabeli zamówień.");
				return null;
			}
			else {
				// The separator goes only between entries, so a single row gives just its number.
				if(i > 0)
					numery.append(";");
				numery.append(zam);
			}
		}
		log.debug("return: "+numery.toString());
		return numery.toString();
	}
	
	/**
	 * Asks CheckIfKorektaExist, using the activity id, invoice number and supplier number, whether
	 * a correction for this invoice is waiting. An empty message means none. Otherwise the message
	 * is the waiting correction's id and is put into the error text. An exception adds an error
	 * and returns false.
	 */
	private boolean sprawdzCzyIstniejeKorekta(CustomActivityForm caf, ValidationErrors verr) {
		log.debug("sprawdzCzyIstniejeKorekta");
		
		String dostawca = ValidatorTools.getValueStr(caf, "nr_dostawcy_sap");
		String numer = ValidatorTools.getValueStr(caf, "nr_faktury");
		try {
			FakturyController fakt = new FakturyController();
			Map<String, Object> ret = fakt.CheckIfKorektaExist(caf.getActivityId(), numer, dostawca);
			String message = (String) ret.get("message");
			if(message.equals("")) return true;
			else {
				verr.addGlobalError("Dla rejestrowanej faktury w systemie oczekuje faktura korygująca o numerze id "+message+".\n"
						+"Po zaksięgowaniu obecnej faktury w SAP możliwe będzie ukończenie procesu rejestracji faktury korygującej.");
				return true;
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Wystąpił błąd podczas sprawdzania czy dla rejestrowanej faktury istnieje oczekująca na zarejestrowanie korekta. Spróbuj ponownie.");
		}
		return false;
	}
	
	private boolean sprawdzWartoscZaliczki(CustomActivityForm caf, ValidationErrors verr, String numery, String proces) {
		log.debug("sprawdzWartoscZaliczki");
		
		Double kn = ValidatorTools.getValueDbl(caf, "wartosc_netto");
		DecimalFormat df = new DecimalFormat("0.00");
		String kwota = df.format(kn);
	
		FakturyController fakt = new FakturyController();
		Map<String, Object> ret = fakt.CheckWartoscZamowien(numery, kwota, proces, caf.getProcessId());
		String message = (String) ret.get("message");
		if(message.equals("TRUE")) return true;
		else if(message.equals("FALSE")) {
			verr.addGlobalError("Wartość zaliczki przewyższa wartość określoną w zamówieniu.");
			return false;
		}
		else if(message.equals("EMPTY")) {
			if(proces.equals("zaliczka")) return true;
			else return true;
		}
		return true; //tutaj nie moze blokowac pracy
	}
	
	/**
	 * CheckInvoiceInSap is keyed by the corrected invoice's number and year. A true Boolean means
	 * it was found. Otherwise, or on an exception, a global error is added and false is returned.
	 */
	private boolean sprawdzCzFakturaZaksiegowanaWSap(CustomActivityForm caf, ValidationErrors verr, String nr_faktury_korygowanej, String rok) {
		log.debug("sprawdzCzFakturaZaksiegowanaWSap");
		try {
			FakturyController fakt = new FakturyController();
			Map<String, Object> ret = fakt.CheckInvoiceInSap(nr_faktury_korygowanej, rok);
			Boolean message = (Boolean) ret.get("message");
			if(message) return true;
			else verr.addGlobalError("Nie znaleziono faktury zaksięgowanej w SAP o podanym numerze i roku.");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Wystąpił błąd przy sprawdzaniu czy podana faktura korygowana istnieje. Spróbuj ponownie.");
		}
		return false;
	}
	
	/**
	 * Compares every pair of order numbers and reports the first repeat found, returning true.
	 * Example: rows A, B, A match at i=0, j=2. A null table counts as no duplicates, and two blank
	 * numbers also count as equal.
	 */
	private boolean sprawdzCzySaPodwojneZamowienia(CustomActivityForm caf, ValidationErrors verr) {
		log.debug("sprawdzCzySaPodwojneZamowienia");
		List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {"t1_nr_zamowienia"});
		if(tab == null) return false;
		for(int i=0; i<tab.size(); i++) {
			String i_zam = tab.get(i).get("t1_nr_zamowienia");
			for(int j=i+1; j<tab.size(); j++) {
				String j_zam = tab.get(j).get("t1_nr_zamowienia");
				if(i_zam.equals(j_zam)) {
					verr.addGlobalError("Zamówienie o numerze "+i_zam+" występuje więcej niż 1 raz w tabeli zamówień.");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The shortened invoice number must be non-empty and at most 16 characters. Exactly 16 passes
	 * and 17 fails.
	 */
	private boolean sprawdzDlugoscNumeruFaktury(CustomActivityForm caf, ValidationErrors verr) {
		String nr_Faktury = ValidatorTools.getValueStr(caf, "nr_faktury");
		log.debug("nr_faktury: "+nr_Faktury);
		if(nr_Faktury == null || nr_Faktury.equals("")) {
			verr.addFormFieldError("nr_faktury", "Pole Skrócony nr faktury ma nieprawidłową wartość");
			return false;
		}
		else if(nr_Faktury.length() > 16) {
			verr.addFormFieldError("nr_faktury", "Proszę skorygować pole Skrócony nr faktury - dopuszczalna liczba znaków wynosi 16");
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the cost table before passing to acceptance. Every row must fill all seven columns,
	 * in the listed order. The column total must equal the invoice net, and the cash-purchase
	 * fields must be present. Errors for cells point at variable set 1.
	 */
	private void dysponentPrzekazAkceptacja(CustomActivityForm caf, ValidationErrors verr) {
		log.debug("dysponentPrzekazAkceptacja");
		//Przekaż do akceptacji
		String[] idiki_t2 = {"t2_indeks", "t2_numer", "t2_opis_materialu", "t2_jednostka", "t2_typ_dekretacji", "t2_ilosc_zafakturowana", "t2_wartosc"};
		List<Map<String, String>> t2 = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), idiki_t2);
		// No rows, or a null table, gives one global error before any column check.
		if(t2 == null || t2.size() <= 0) {
			verr.addGlobalError("Proszę uzupełnić tabelę kosztów.");
			return;
		}
		
		for(int i=0; i<t2.size(); i++) {
			final Map<String, String> w = t2.get(i);
			final String indeks 		= w.get("t2_indeks");
			final String numer 			= w.get("t2_numer");
			final String opis 			= w.get("t2_opis_materialu");
			final String jednostka 		= w.get("t2_jednostka");
			final String typ_dekretacja = w.get("t2_typ_dekretacji");
			final String ilosc 			= w.get("t2_ilosc_zafakturowana");
			final String wartosc 		= w.get("t2_wartosc");
			if(indeks.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_indeks", "Proszę uzupełnić pole Indeks w tabeli kosztów.");
				return;
			}
			if(numer.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_numer", "Proszę uzupełnić pole Numer w tabeli kosztów.");
				return;
			}
			if(opis.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_opis_materialu", "Proszę uzupełnić pole Opis materiału w tabeli kosztów.");
				return;
			}
			if(jednostka.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_jednostka", "Proszę uzupełnić pole Jednostka w tabeli kosztów.");
				return;
			}
			if(typ_dekretacja.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_typ_dekretacji", "Proszę uzupełnić pole Typ Dekretacja w tabeli kosztów.");
				return;
			}
			if(ilosc.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_ilosc_zafakturowana", "Proszę uzupełnić pole Ilość w tabeli kosztów.");
				return;
			}
			if(wartosc.equals("")) {
				verr.addVariableSetFieldError(1, i, "t2_wartosc", "Proszę uzupełnić pole Wartość w tabeli kosztów.");
				return;
			}
		}
		
		double suma, wartosc_netto;
		try {
			// Both sides are rounded to cents before comparing. They are held in doubles, but as
			// whole numbers, so the equality is exact. Example: costs 70.10 and 29.90 give 10000,
			// matching a net of 100.00.
			suma = Math.round(sumaKolumny(caf, "t2_wartosc") * 100);
			wartosc_netto = Math.round(ValidatorTools.getValueDbl(caf, "wartosc_netto") * 100);
			if(suma != wartosc_netto) {
				verr.addGlobalError("Suma kwot w tabeli kosztów musi być równa sumie netto faktury.");
				return;
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Suma kwot w tabeli kosztów musi być równa sumie netto faktury.");
			return;
		}
		
		// The cash-purchase check runs last, so it is reached only when the cost table is complete
		// and balanced.
		if(!sprawdzCzyJestDokonujacyZakupu(caf, verr)) return;
	}
	
	/**
	 * The barcode is matched against the business unit only when both are filled. If either is
	 * blank the check passes. A false answer or an exception adds a global error and returns
	 * false.
	 */
	private boolean sprawdzBarcodeZJednostki(CustomActivityForm caf, ValidationErrors verr) {
		final String kod = ValidatorTools.getValueStr(caf, "nr_barcode");
		final String jednostka = ValidatorTools.getValueStr(caf, "jednostka_gospodarcza");
		
		log.debug("nr_barcode: "+kod+", jednostka: "+jednostka);
		if(kod != null && !kod.equals("") && jednostka != null && !jednostka.equals("")) {
			try {
				FakturyController fc = new FakturyController();
				Map<String, Object> ret = fc.CheckBarcodeAndOrganization(kod, jednostka);
				Boolean message = (Boolean) ret.get("message");
				if(message) return true;
				else {
					verr.addGlobalError("Numer kodu kreskowego nie zgadza się z wybraną jednostką gospodarczą.");
					return false;
				}
			} catch (Exception e) {
				verr.addGlobalError("Nie udało się sprawdzić poprawności kodu kreskowego i jednostki. Spróbuj ponownie.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sums the given value column of the discrepancy table in cents and returns it in currency
	 * units. Along the way it checks that each split invoice line matches the totals of its
	 * sub-positions. Returns null after recording a mismatch, and 0.0 for a null table.
	 */
	private Double zsumowanieLiniiZamowien(CustomActivityForm caf, ValidationErrors verr, String idx) {
		log.debug("zsumowanieLiniiZamowien");
		
		List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), 
				new String[] {"t4_linia_faktury", "t4_dekretacja", "t4_konto_kg", "t4_numer", "t4_nowa_ilosc", idx});
		long suma_wart_linii_gl = 0;
		if(tab == null) return 0.0;
		for(int i=0; i<tab.size(); i++) {
			long suma_wart_podpoz = 0;
			long suma_ilosci_podpoz = 0;
			String numer_linii = tab.get(i).get("t4_linia_faktury");
			// Counted from the raw ';'-separated line column, so every row sharing this line
			// number counts, including this one.
			int ilosc_tych_samych_linii = policzWystapieniaLinii(caf, numer_linii);
			
			String dekretacja = tab.get(i).get("t4_dekretacja");
			String konto_kg = tab.get(i).get("t4_konto_kg");
			String numer = tab.get(i).get("t4_numer");
			
			// A row with blank posting type, G/L account and number is taken as a split line's
			// main position only when its line number occurs at least three times.
			if(dekretacja.equals("") && konto_kg.equals("") && numer.equals("") && ilosc_tych_samych_linii > 2) {//podpozycja
				for(int j=0; j<tab.size(); j++) {
					final String dekretacja_linii_dod = tab.get(j).get("t4_dekretacja");
					final String numer_linii_dod = tab.get(j).get("t4_linia_faktury");
					//dodawanie wartosci linii dodatkowych
					if(numer_linii.equals(numer_linii_dod) && !dekretacja_linii_dod.equals("")) {
						// Adds the value in cents and the new quantity in thousandths of every row
						// with the same line number and a non-blank posting type.
						suma_wart_podpoz += Math.round(Double.parseDouble(tab.get(j).get(idx).replace(",", "."))*100);
						suma_ilosci_podpoz += Math.round(Double.parseDouble(tab.get(j).get("t4_nowa_ilosc").replace(",", "."))*1000);
					}
				}
				//sprawdzenie czy wartosc pozycji i ilosc pozycji zgadza sie z suma dla podpozycji z tej samej linii
				long wartosc_pozycji = Math.round(Double.parseDouble(tab.get(i).get(idx).replace(",", "."))*100);
				long ilosc_pozycji = Math.round(Double.parseDouble(tab.get(i).get("t4_nowa_ilosc").replace(",", "."))*1000);
				// Example: main row 15.00 and quantity 3 with sub-positions 10.00/2 and 5.00/1
				// give 1500 = 1000 + 500 and 3000 = 2000 + 1000, so the line passes.
				if(wartosc_pozycji != suma_wart_podpoz) {
					verr.addGlobalError("Wartości w podpozycjach dla linii "+numer_linii+" faktury nie zgadzają się z wartością pozycji głównej.");
					return null;
				}
				if(ilosc_pozycji != suma_ilosci_podpoz) {
					verr.addGlobalError("Ilość w podpozycjach dla linii "+numer_linii+" faktury nie zgadzają się z ilością pozycji głównej.");
					return null;
				}
			}
			else {
				// Every other row, including sub-positions, is added to the total. In the example
				// above the total gets 1000 + 500, not the main row's 1500.
				suma_wart_linii_gl += Math.round(Double.parseDouble(tab.get(i).get(idx).replace(",", "."))*100);
			}
		}
		log.debug("Zsumowana wartosc linii gl: "+((double)suma_wart_linii_gl/100));
		// Dividing the cent total by 100 gives back currency units. Summing as long avoids drift
		// from adding many doubles.
		return ((double) suma_wart_linii_gl/100);
	}
	
	/**
	 * Counts exact matches of numer_linii among the ';'-separated entries of the raw invoice-line
	 * column. Entries are compared as strings, so "1" and "01" do not match.
	 */
	private int policzWystapieniaLinii(CustomActivityForm caf, String numer_linii) {
		int ilosc = 0;
		final String[] lf = ValidatorTools.getValueStr(caf, "t4_linia_faktury").split(";");
		for(int i=0; i<lf.length; i++) {
			String aktualna_linia = lf[i];
			if(aktualna_linia.equals(numer_linii)) ilosc++;
		}
		
		log.debug("Ilosc wystapien linii: "+ilosc);
		return ilosc;
	}
	
	/**
	 * Non-correction invoices need net above zero and gross at least net, both in cents. Example:
	 * net 100.00 and gross 99.99 give 10000 vs 9999 and fail. korekta skips both rules, so
	 * negative amounts pass.
	 */
	private boolean sprawdzenieKwot(CustomActivityForm caf, ValidationErrors verr) {
		//sprawdzenie kwot
		Double kn = ValidatorTools.getValueDbl(caf, "wartosc_netto");
		Double kb = ValidatorTools.getValueDbl(caf, "wartosc_brutto");
		long kwota_netto = Math.round(kn*100);
		long kwota_brutto = Math.round(kb*100);
		
		log.debug("Sprawdzanie kwot (pomnozone przez 100): netto: "+kwota_netto+", brutto "+kwota_brutto);
		
		String typ = ValidatorTools.getValueStr(caf, "typ_faktury");
		if(!typ.equals("korekta")) {
			if(kwota_netto <= 0) {
				verr.addGlobalError("Kwota netto faktury musi być większa niż 0.");
				return false;
			}
			if(kwota_brutto < kwota_netto) {
				verr.addGlobalError("Kwota brutto nie może być mniejsza niż kwota netto.");
				return false;
			}
		}
		return true;
	}
	
	private boolean szukajDostawcy(CustomActivityForm caf, ValidationErrors verr, boolean czyBlokowacNieistniejacegoDostawce, boolean czyBlokowacJednorazowego) {
		String blokowac_jednorazowego = "false";
		if(czyBlokowacJednorazowego)
			blokowac_jednorazowego = "true";
		log.debug("blokowac_nie_istnijacego_dostawce: "+czyBlokowacNieistniejacegoDostawce+", blokowac_jednorazowego "+czyBlokowacJednorazowego);
		String nr = ValidatorTools.getValueStr(caf, "nr_dostawcy_sap");
		String nazwa = ValidatorTools.getValueStr(caf, "nazwa_dostawcy");
		String nip = ValidatorTools.getValueStr(caf, "nip_dostawcy_sap");
		String miasto = ValidatorTools.getValueStr(caf, "miasto");
		String kod_pocztowy = ValidatorTools.getValueStr(caf, "kod_pocztowy");
		String ulica = ValidatorTools.getValueStr(caf, "ulica");
		String kraj = ValidatorTools.getValueStr(caf, "kraj");
		
		try {
			FakturyController faktctrl = new FakturyController();
			Map<String, Object> ret = faktctrl.FindContractor(nazwa, nr, nip, miasto, kod_pocztowy, ulica, kraj, blokowac_jednorazowego);
			String message = (String) ret.get("message");
			if(message.equals("TRUE")) return true;
			else if(message.equals("EXIST")) {
				verr.addGlobalError("Dostawca o podanym numerze NIP istnieje już jako stały dostawca. Nie można użyć numeru dostawcy jednorazowego.");
				return false;
			}
			else if(czyBlokowacNieistniejacegoDostawce) {
				verr.addGlobalError("Podany dostawca nie istnieje w bazie kontahentów. Proszę się upewnić, że podano prawidłowe dane.");
				return false;
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Wystąpił błąd przy sprawdzaniu czy podany dostawca istnieje w bazie dostawców.");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when it recorded an error. A filled NIP always passes. With no NIP, the country
	 * must be filled, and CheckIfCountryIsInUe decides: a true answer makes NIP mandatory, while a
	 * false or null answer passes.
	 */
	private boolean sprawdzNIP(CustomActivityForm caf, ValidationErrors verr) {
		String nip = ValidatorTools.getValueStr(caf, "nip_dostawcy_sap");
		log.debug("Sprawdzanie nip: "+nip);
		if(nip == null || nip.equals("")) {
			final String kraj = ValidatorTools.getValueStr(caf, "kraj");
			if(kraj != null && !kraj.equals("")) {
				try {
					FakturyController faktctrl = new FakturyController();
					Map<String, Object> ret = faktctrl.CheckIfCountryIsInUe(kraj);
					Boolean message = (Boolean) ret.get("message");
					if(message != null && message) {
						verr.addFormFieldError("nip_dostawcy_sap", "Dla wszystkich krajów członkowiskich UE, wymagany jest numer NIP.");
						return true;
					}
					return false;
				} catch(Exception e) {
					log.error(e.getMessage(), e);
					verr.addGlobalError("Wystąpił błąd podczas sprawdzania wymagalności pola Nip dostawcy. Spróbuj ponownie.");
					return false;
				}
			}
			else verr.addFormFieldError("kraj", "Proszę uzupełnić pole Kraj.");
			return true;
		}
		return false;
	}
		
	/**
	 * Sums a ';'-separated column in cents, skipping blank entries: "10,50;;4.25" gives 1050 + 425
	 * = 1475, returned as 14.75. An empty or null field gives 0.0, and an entry that does not
	 * parse throws to the caller.
	 */
	private double sumaKolumny(CustomActivityForm caf, String idx) {
		log.debug("sumaKolumny");
		
		final String value = ValidatorTools.getValueStr(caf, idx);
		if(value == null || value.length() <= 0) return 0.0;
		
		final String[] split = value.split(";");
		long suma = 0;
		for(String i : split) {
			if(!i.equals("")) {
				suma += Math.round(Double.parseDouble(i.replace(",", ".")) * 100);
			}
		}
		return ((double)suma/100);
	}
	
	/**
	 * Stops at the first column with a gap. Because a HashSet has no fixed iteration order, which
	 * column is reported first is not fixed either.
	 */
	private boolean sprawdzCzyWszystkieZmienneWypelioneWTabeli(CustomActivityForm caf, ValidationErrors verr, Set<String> ids, int variableSetNo) {
		for(String i : ids) {
			if(!sprawdzCzyTabelaWypelniona(caf, verr, i, variableSetNo)) return false;
		}
		return true;
	}
	
	/**
	 * An empty raw column means the table has no rows and gets a global error. Otherwise the first
	 * blank cell is reported at the given variable set and row.
	 */
	private boolean sprawdzCzyTabelaWypelniona(CustomActivityForm caf, ValidationErrors verr, String idx, int variableSetNo) {
		log.debug("sprawdzCzyTabelaWypelniona");
		
		final String tab_value = ValidatorTools.getValueStr(caf, idx);
		if(tab_value == null || tab_value.length() <= 0) {
			verr.addGlobalError("Proszę uzupełnić tabelę.");
			return false;
		}
		List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {idx});
		
		for(int i = 0;i<tab.size();i++) {
			String value = tab.get(i).get(idx);
			if(value.equals("")) {
				verr.addVariableSetFieldError(variableSetNo, i, idx, "Proszę uzupełnić pole.");
				return false;
			}
		}
		return true;
	}
	
	private boolean osobaOdpowiedzialnaNiePusta(CustomActivityForm caf, ValidationErrors verr) {
		// Shared by the registration, handover and description branches before they continue.
		String osoba_odpowiedzialna = ValidatorTools.getValueStr(caf, "osoba_odpowiedzialna");
		if(osoba_odpowiedzialna == null || osoba_odpowiedzialna.equals("")) {
			verr.addFormFieldError("osoba_odpowiedzialna", "Proszę uzupełnić pole Osoba odpowiedzialna.");
			return false;
		}
		return true;
	}
	
	/**
	 * A tax consultation request needs its reason as a task comment.
	 */
	private void konsultacjaPodatkowa(CustomActivityForm caf, ValidationErrors verr) {
		ValidatorTools.wymogKomentarza(caf, verr, "Proszę podać przyczynę konsultacji w formie komentarza do zadania.");
	}
	
	/**
	 * Sending to the administrator is allowed only when the dzialanie field holds one of the two
	 * spellings of error handling, compared exactly and case-sensitively.
	 */
	private void wyslijDoAdministratora(CustomActivityForm caf, ValidationErrors verr) {
		log.debug("wyslijDoAdministratora");
		
		String dzialanie = ValidatorTools.getValueStr(caf, "dzialanie");
		if(!dzialanie.equals("Obsługa błędu") && !dzialanie.equals("OBSLUGA BLEDU")) {
			verr.addGlobalError("Zadanie można przesłać do Administratora tylko w przypadku, gdy przy ostatniej próbie wykonania wystąpił błąd eksportu do SAP.");
			return;
		}
	}
}
