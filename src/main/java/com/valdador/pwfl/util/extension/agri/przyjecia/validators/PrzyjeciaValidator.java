/*
 * Validates the submit actions of the "przyjecie" activity by checking the goods-receipt rows held
 * in the form's t2_ table variables. For "act1", validate turns those variables into one map per
 * row. P0039przyjSprawdzenieAktualnosciLinii then compares each waiting row with the order line
 * returned by ZapotrzebowaniaController, using P0039przyjSumujPrzyjeteIlosci to add back
 * quantities already received; if it finds a change, it rewrites the row and stops validation. The
 * remaining rows are then checked by their receipt type, and closing a line also asks the
 * controller whether the demand line is closed. For "act2", validate only checks the "dzialanie"
 * variable, and each failed check adds a global error and returns.
 */
package com.valdador.pwfl.util.extension.agri.przyjecia.validators;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.ValidatorTools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.agri.zapotrzebowania.ZapotrzebowaniaController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(whenToRun = CustomValidator.Situation.NO_ERRORS)
public class PrzyjeciaValidator implements CustomValdadorFormValidator
{
    /**
     * The logger is the only state shared by the methods; the helpers are static and take the
     * form, the row list and the error sink as arguments.
     */
    private static Logger log = Logger.getLogger(PrzyjeciaValidator.class);
    
    /**
     * Dispatches on the activity id and the action name; any other activity, or any action other
     * than "act1" or "act2", returns without adding errors.
     */
    @Override
    public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params)
    {
        
        
        String activity_def_id = caf.getActivityDefId();
        String action_name = caf.getActionName();
        log.debug("PrzyjecieValidator: activity_def_id: "+activity_def_id+", action_name: "+action_name);
        log.debug("params ="+params);
        
        if(activity_def_id.equals("przyjecie"))
        {
        if(action_name.equals("act1"))
        {
            log.debug("przyjecie - zatwierdz");
            
            // Each map in the list is one table row keyed by these column names, and the list
            // index i is used as the row position in messages (i+1, so the first row is reported
            // as 1).
            List<Map <String,String>> tabela = ValidatorTools.convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {"t2_numer_zapotrzebowania_sap","t2_numer_pozycji_sap", "t2_numer_pz_sap","t2_rok_przyjecia","t2_status_linii", "t2_ilosc_zamowienia", "t2_jednostka_zamowienia","t2_numer_mpk_zamowienia", "t2_cena_jednostkowa_sap", "t2_dostawca_sap", "t2_nip_dostawcy_sap", "t2_numer_dostawcy_sap", "t2_ilosc_przyjecia", "t2_wartosc","t2_data_przyjecia", "t2_typ_przyjecia", "t2_numer_linii_zamowienia_sap"});
            
            
            // Runs before any per-row check, so when an order line has changed in the backing
            // system, validation stops on that single refresh error instead of judging quantities
            // against stale values. The helper returns false both when a lookup fails and when any
            // row was rewritten, and in both cases it has already added the error.
            boolean czyLinieAktualne = P0039przyjSprawdzenieAktualnosciLinii(caf, tabela, verr);
            log.debug("CzyLinieAktualne = "+czyLinieAktualne);
            if(!czyLinieAktualne)
            {
                return ;
            }
            
            int iloscLinii = tabela.size();
            // Set only by a waiting row that passes one of the three typed checks; rows with no
            // type, or with other statuses, never set it.
            boolean czyCokolwiekPrzyjeto=false;
            
            // Captured once before the loop so that every row's receipt date is compared against
            // the same instant.
            Date obecnaData = new Date();
            log.debug("obecnaData = "+obecnaData);

            for(int i=0;i<iloscLinii;i++)
            {
                
                Map <String,String> wiersz = tabela.get(i);

                String statusLinii = wiersz.get("t2_status_linii").toString(); 

                String sIloscZamowienia = wiersz.get("t2_ilosc_zamowienia").toString();
                String sIloscPrzyjecia = wiersz.get("t2_ilosc_przyjecia").toString();
                
                
                // An empty receipt quantity is read as zero so that parsing succeeds; the "no type
                // selected" branch relies on this to treat an empty field and 0 alike.
                if(sIloscPrzyjecia ==null || sIloscPrzyjecia.equals("")){
                	sIloscPrzyjecia="0.0";}
                
                double iloscZamowienia = Double.parseDouble(sIloscZamowienia);
                double iloscPrzyjecia = Double.parseDouble(sIloscPrzyjecia);
                
                
                
                String typPrzyjecia = wiersz.get("t2_typ_przyjecia").toString();
                
                String dataPrzyjecia = wiersz.get("t2_data_przyjecia").toString();
                
                
                log.debug("statusLinii ="+statusLinii);
                log.debug("iloscZamowienia ="+iloscZamowienia);
                log.debug("iloscPrzyjecia ="+iloscPrzyjecia);
                log.debug("typPrzyjecia ="+typPrzyjecia);
                log.debug("dataPrzyjecia ="+dataPrzyjecia);
                
                
                
                
                // A date parsed as yyyy-MM-dd falls at midnight local time, so a receipt dated
                // today is never after obecnaData and passes the future-date checks.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dDataPrzyjecia=null;
                // The condition guards only the try block. An empty date leaves dDataPrzyjecia
                // null, and each typed branch rejects empty date text before it calls after(), so
                // the null is not dereferenced there.
                if(!dataPrzyjecia.equals(""))
                try 
                {
                    dDataPrzyjecia = dateFormat.parse(dataPrzyjecia);
                } 
                catch (ParseException e) 
                {
                    log.error(e.getMessage(), e);
                    verr.addGlobalError("Proszę uzupełnić datę przyjęcia.");
                    return;
                }
                log.debug("dDataPrzyjecia ="+dDataPrzyjecia);
                
                
                
                // Rows in any other status are skipped entirely: they are neither validated nor
                // counted as received.
                if(statusLinii.equals("Oczekiwanie na przyjęcie"))
                {
                    if(typPrzyjecia.equals("Przyjęcie cząstkowe")) 
                    {
                        // A partial receipt needs a quantity strictly between 0 and the ordered
                        // quantity. For example, with 10 ordered, 4 passes, 10 fails the "must be
                        // less" check and 0 fails the first check.
                        log.debug("Przyjecie czastkowe");
                        /*
                         * Walidacja dla "przyjęcia cząstkowego"
                         * 1. wprowadzona wartość <> Null
                         * 2. wprowadzona wartość > 0
                         * 3. wprowadzona wartość < wartość zamówiona
                         * 4. data odbioru <> Null
                         * 5. data odbioru nie późniejsza niż bieżąca data
                         */
                         if(sIloscPrzyjecia == null || sIloscPrzyjecia=="" || iloscPrzyjecia <=0.00)
                         {
                             verr.addGlobalError("Dla przyjęcia cząstkowego przyjmowana ilość musi być większa niż 0");
                             return;
                         }

                         if(iloscPrzyjecia >= iloscZamowienia)
                         {
                             // The first failing row ends validation, so later rows are not
                             // reported in the same pass.
                             verr.addGlobalError("Ilość przyjęcia cząstkowego w linii "+ (i+1)+" musi być mniejsza niż ilość z zamówienia.");
                             return;
                         }

                         if(dataPrzyjecia == null || dataPrzyjecia.equals(""))
                         {
                             verr.addGlobalError("Należy uzupełnić daty przyjęcia towarów.");
                             return;
                         }

                         if(dDataPrzyjecia.after(obecnaData))
                         {
                             verr.addGlobalError("Data przyjęcia w linii "+(i+1)+" nie może być póniejsza niż obecna data.");
                             return;
                         }

                         czyCokolwiekPrzyjeto=true;


                    }
                    else if(typPrzyjecia.equals("Przyjęcie całkowite"))
                    {
                        // A full receipt needs the quantity to equal the ordered amount as a
                        // double: with 10 ordered, "10" and "10.00" both parse to 10.0 and pass,
                        // while 9.5 fails. Because the first check allows 0, a line with 0 ordered
                        // accepts 0.
                        log.debug("Przyjecie calkowite");
                        /*
                         * Walidacja dla "przyjęcia całkowitego"
                         * 1. wprowadzona wartość <> Null i nie mniejsza niż 0
                         * 2. wprowadzona wartość = wartość zamówiona
                         * 3. data odbioru <> Null
                         * 4. data odbioru nie późniejsza niż bieżąca data
                         */
                         if(sIloscPrzyjecia == null || sIloscPrzyjecia=="" || iloscPrzyjecia < 0.00)
                         {
                             verr.addGlobalError("Przyjmowana ilość nie może być mniejsza niż 0");
                             return;
                         }

                         if(iloscPrzyjecia != iloscZamowienia)
                         {
                             verr.addGlobalError("Dla przyjęcia całkowitego w linii "+(i+1)+" przyjmowana ilość musi być równa ilości z zamówienia.");
                             return;
                         }

                         if(dataPrzyjecia == null || dataPrzyjecia.equals(""))
                         {
                             verr.addGlobalError("Należy uzupełnić daty przyjęcia towarów.");
                             return;
                         }

                         if(dDataPrzyjecia.after(obecnaData))
                         {
                             verr.addGlobalError("Data przyjęcia w linii "+(i+1)+" nie może być póniejsza niż obecna data.");
                             return;
                         }

                         czyCokolwiekPrzyjeto=true;

                    }
                    else if(typPrzyjecia.equals("Zamknięcie linii"))
                    {
                        // Closing a line needs an entered quantity of exactly 0. If the ordered
                        // quantity is also 0, the line passes without a remote check; otherwise
                        // the demand number and item number from the row are sent to the closure
                        // check.
                        log.debug("zamkniecie linii");
                        /*
                         * Walidacja dla "zamknięcie linii"
                         * 1. wartość zamknięta <> Null
                         * 2. wartość zamknięta = 0
                         * 3. jeżeli wartość otwarta = 0, to linia jest przepuszczana;
                         *    jeżeli wartość otwarta <> 0, to należy sprawdzić, czy linia jest zamknięta w Workflow
                         */
                         if(sIloscPrzyjecia == null || sIloscPrzyjecia=="" || iloscPrzyjecia!=0)
                         {
                             verr.addGlobalError("Dla zamykanej linii ilość musi wynosić 0");
                             return;
                         }

                         if(iloscZamowienia==0)
                         {
                             log.debug("Przepuszczenie zamkniecia lini");
                         }
                         else
                         {
                             //sprawdzenie tego czy linia faktycznie zamknieta w Workflow
                             String zapotrzebowanieSap = wiersz.get("t2_numer_zapotrzebowania_sap");
                             String zapotrzebowanieLinia = wiersz.get("t2_numer_pozycji_sap");

                             // When the remote answer is neither TRUE nor FALSE, the helper has
                             // already added its own error, so the message below is added as a
                             // second one.
                             boolean czyLiniaFaktycznieZamknieta = P0039przyjecieSprawdzCzyLiniaZamknieta(caf, verr, zapotrzebowanieSap, zapotrzebowanieLinia);
                             if(!czyLiniaFaktycznieZamknieta)
                             {
                                 verr.addGlobalError("Linia nr "+zapotrzebowanieLinia+" w zapotrzebowaniu "+zapotrzebowanieSap+" nie jest zamknięta w Workflow.");
                                 return;
                             }


                         }
                         czyCokolwiekPrzyjeto=true;

                    }
                    else
                    {
                        // A row with no recognised type, including any type text other than the
                        // three above, is rejected if it has a nonzero quantity or a date. A row
                        // with neither is left alone and does not count as received.
                        if(!sIloscPrzyjecia.equals("") && iloscPrzyjecia!=0.00)
                        {
                            verr.addGlobalError("W linii "+(i+1)+" tabeli przyjęcia wpisano ilość przyjęcia, a nie podano typu przyjęcia.");
                            return;
                        }
                        else if(dDataPrzyjecia!=null && dataPrzyjecia!="")
                        {
                            // Reached only when the quantity is empty or zero, so a row that has
                            // both values reports the quantity problem.
                            verr.addGlobalError("W linii "+(i+1)+" tabeli przyjęcia wpisano datę przyjęcia, a nie podano typu przyjęcia.");
                            return;
                        }
                    }

                    }  
                }
                

            
            // Reached only when no row failed. It rejects the submission when no waiting row
            // passed a typed check, for example when every row was left without a type.
            if(!czyCokolwiekPrzyjeto)
            {
                verr.addGlobalError("Nie wybrano żadnej linii do przyjęcia.");
                return;
            }
            
        }else if(action_name.equals("act2"))
        {
            String dzialanie = ValidatorTools.getValueStr(caf,"dzialanie");
            log.debug("dzialanie = "+dzialanie);
            // The action is allowed only after a failed receipt attempt, which the form marks by
            // setting "dzialanie" to exactly this text.
            if(!dzialanie.equals("BLAD EKSPORTU"))
            {
                verr.addGlobalError("Zadanie można przesłać do Administratora tylko w przypadku, gdy przy ostatniej próbie przyjęcia wystąpił błąd.");
                return;
            }

        }
        }
        
        
    }
    
    /**
     * For each waiting row, rebuilds the line's total ordered quantity as its remaining quantity
     * plus what other rows of the same order line have already received. It looks up the current
     * line by the form's "numer_zamowienia", the line number and the unit, and compares price,
     * quantity and unit. Every waiting row is processed, so all changed rows are rewritten in
     * place before the single error at the end; a lookup that does not return exactly one result
     * stops at once and leaves later rows unchecked.
     */
    private static boolean P0039przyjSprawdzenieAktualnosciLinii(CustomActivityForm caf, List<Map <String,String>> tabelka, ValidationErrors verr)
    {
        log.debug("********** P0039przyjSprawdzenieAktualnosciLinii **********"); 
        boolean czyUaktualnionoDane=false;
        
        int iloscLini = tabelka.size();
        log.debug("ilosc lini = "+iloscLini);
        for(int i=0;i<iloscLini;i++)
        {
            log.debug("P0039przyjSprawdzenieAktualnosciLinii = "+i); 
            Map <String,String> wiersz = tabelka.get(i);
            String statusLinii = wiersz.get("t2_status_linii").toString(); 
            
            log.debug("status lini = "+statusLinii); 
            
            if(statusLinii.equals("Oczekiwanie na przyjęcie"))
            {
                log.debug("Oczekiwanie na przyjecie"); 
                String line = wiersz.get("t2_numer_linii_zamowienia_sap").toString();
                
                log.debug("line = "+line); 
                
                if(line == null){return true;}
                
                String jednostkaZamowienia = wiersz.get("t2_jednostka_zamowienia").toString();
                double cenaZamowienia = Double.parseDouble(wiersz.get("t2_cena_jednostkowa_sap").toString());    
                double iloscZamowieniaWLinii = Double.parseDouble(wiersz.get("t2_ilosc_zamowienia").toString());
                
                double sumaPrzyjec = P0039przyjSumujPrzyjeteIlosci(tabelka, line);
                // Example: the row shows 6 left to receive and other rows of the same line already
                // received 4, so the line total is 10, which is what the backing order is expected
                // to hold.
                double iloscZamowienia = iloscZamowieniaWLinii + sumaPrzyjec;
                
                log.debug("cenaZamowienia = "+cenaZamowienia); 
                log.debug("iloscZamowieniaWLinii = "+iloscZamowieniaWLinii); 
                log.debug("sumaPrzyjec = "+sumaPrzyjec); 
                log.debug("iloscZamowienia = "+iloscZamowienia);
                
                String number = ValidatorTools.getValueStr(caf, "numer_zamowienia");
                
                log.debug("number = "+number); 
                
                ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
                // A new controller is created for every waiting row, so there is one remote lookup
                // per waiting row.
                List <Map<String,String>> response = zc.GetPurchaseLineJson(number,line,jednostkaZamowienia);
                
                if(response.size()!=1)
                {
                    verr.addGlobalError("Wystąpił błąd przy sprawdzaniu uaktualnienia dla linii "+line+" zamówienia "+number+". Spróbuj ponownie.");
                    return false;
                }
                
                Map <String,String> jr = response.get(0);
                
                double kolIlosc = Double.parseDouble(jr.get("ilosc").toString());
                double kolCena = Double.parseDouble(jr.get("cena").toString());
                String kolJednostka = jr.get("jednostka").toString();
                
                log.debug("kolIlosc = "+kolIlosc); 
                log.debug("kolCena = "+kolCena); 
                log.debug("kolJednostka = "+kolJednostka); 
                log.debug("iloscZamowienia = "+iloscZamowienia);
                
                
                // The price is compared as an exact double. Quantities are compared by their
                // P0039Tools.format2 text, so values that format the same count as equal.
                if(kolCena != cenaZamowienia || !P0039Tools.format2(kolIlosc).equals(P0039Tools.format2(iloscZamowienia)) || !kolJednostka.equals(jednostkaZamowienia))
                {
                    wiersz.put("t2_jednostka_zamowienia",kolJednostka);
                    wiersz.put("t2_cena_jednostkowa_sap",P0039Tools.format2(kolCena));
                    // Stores the remaining quantity rather than the total. Continuing the example,
                    // if the order now holds 12 and 4 were already received, the row gets format2
                    // of 8.
                    wiersz.put("t2_ilosc_zamowienia",P0039Tools.format2(kolIlosc-sumaPrzyjec));
                    tabelka.set(i,wiersz);
                    czyUaktualnionoDane=true;
                }
                
            }
        }
        
        // One error covers every rewritten row, and returning false makes validate stop before any
        // quantity checks.
        if(czyUaktualnionoDane)
        {
            verr.addGlobalError("Zmieniły się dane przyjmowanego zamówienia w SAP. Tabela zamówienia została zaktualizowana. Zweryfikuj poprawność danych dotyczących przyjęcia.");
            return false;
        }
        return true;
    }
    
    /**
     * Sums the received quantities of all rows that share the given order line number and whose
     * status is not waiting; an empty quantity counts as 0. Waiting rows are left out, so the
     * quantity being entered now is not counted as already received. Example: for line "10" with
     * rows waiting 5, done 3 and done 2, the result is 5.
     */
    private static double P0039przyjSumujPrzyjeteIlosci(List<Map <String,String>> tabelka, String linia)
    {
        log.debug("********* P0039przyjSumujPrzyjeteIlosci **********"); 
        int iloscLini = tabelka.size();
        double sum=0d;
        
        for(int i=0;i<iloscLini;i++)
        {
            log.debug("P0039przyjSumujPrzyjeteIlosci = "+i); 
            Map <String,String> wiersz = tabelka.get(i);
            String line = wiersz.get("t2_numer_linii_zamowienia_sap").toString();
            
            log.debug("line = "+line); 
            
            // Line numbers are matched as exact text, so values such as "10" and "010" count as
            // different lines.
            if(line.equals(linia))
            {
                String sPrzyjecieWLinii = wiersz.get("t2_ilosc_przyjecia").toString(); // juz przyjeta ilosc
                log.debug("sPrzyjecieWLinii = "+sPrzyjecieWLinii); 
                
                if(sPrzyjecieWLinii ==null || sPrzyjecieWLinii.equals("")){
                	sPrzyjecieWLinii="0.0";}
                
                log.debug("sPrzyjecieWLinii = "+sPrzyjecieWLinii); 
                
                
                double przyjecieWLinii = Double.parseDouble(sPrzyjecieWLinii);
                
                String statusLinii = wiersz.get("t2_status_linii").toString(); 
                
                log.debug("statusLinii = "+statusLinii); 
                
                if(!statusLinii.equals("Oczekiwanie na przyjęcie"))
                {
                    sum+=przyjecieWLinii;
                    
                    log.debug("sum = "+sum); 
                }
            }
        }
        
        return sum;
    }
    
    /**
     * Returns true only for the exact, case-sensitive message "TRUE" and false for "FALSE". Any
     * other message, such as "true" or an error text, adds a global error that includes that text
     * and also returns false, so the caller treats it as an unclosed line.
     */
    private static boolean P0039przyjecieSprawdzCzyLiniaZamknieta(CustomActivityForm caf, ValidationErrors verr, String zapotrzebowanieSap, String zapotrzebowanieLinia)
    {
        // Read only for the debug log; it is not passed to the closure check.
        String sActivityId = ValidatorTools.getValueStr(caf,"activityId");
        

        log.debug("activityId = "+sActivityId); 
    

        ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
        
        // Only the "message" entry of the response map is used.
        Map<String,Object> response = zc.CheckIfOrderClosed(zapotrzebowanieSap, zapotrzebowanieLinia);
        String wynik = response.get("message").toString();
        
        
        
        if("TRUE".equals(wynik))
        {
            return true;
        }
        else if("FALSE".equals(wynik))
        {
            return false;
        }
        else
        {
            verr.addGlobalError("Wystąpił błąd podczas sprawdzania czy linia zapotrzebowania jest zamknięta.\n"+wynik);
            
            return false;
        }
        
    }
}
