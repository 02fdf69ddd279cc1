/*
 * Prepares a new requisition process by reading the creator's login from the process context,
 * storing that user's real name and, if the user holds the requisitioner role, recording them as
 * the person the requisition is for. It then takes a code letter from the user's units, draws the
 * next value from a sequence named by unit letter and year, and writes the formatted requisition
 * number back to the context. Errors are logged and saved as an admin comment on the activity, and
 * exceptions are rethrown.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039PreprocessData {
    public static Logger log = Logger.getLogger(P0039PreprocessData.class);
            
    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception{
        log.trace("*************** zapotrzebowania.P0039PreprocessData ********");

        String sProcessId = (String)processId.the_value;
        String sActivityId = (String)activityId.the_value;
        // A non-null value makes the finally block add a comment. It is set both when the user has
        // no units, where processing goes on, and when an exception is caught.
        String sError = null;
        
        String zapotrzebowujacy;
        String daneZapotrzebowujacy;
        Boolean czyZapotrzebowujacy;
        ArrayList<String> alJednostki;
        String kodJednostki;
        String skrotJednostki;
        String skrotDzialu;
        String numerZapotrzebowania;
        String rok;
        
        
        try{
            ProcessService processService = ServiceFactory.getProcessService();
            Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
            
            zapotrzebowujacy = (String)processContextMap.get("tworzacy_zapotrzebowanie_login");
            log.debug("zapotrzebowujacy = " + zapotrzebowujacy);
            daneZapotrzebowujacy = Tools.GetRealUserName(zapotrzebowujacy);
            processContextMap.put("tworzacy_zapotrzebowanie", daneZapotrzebowujacy);
            
            czyZapotrzebowujacy = P0039Tools.sprawdzCzyOsobaPosiadaRole(zapotrzebowujacy, "Animex_zapotrzebowania", "ax_zapot", "zapZapotrzebowujacy");
            // The role check returns a Boolean that is unboxed here, so a null result throws
            // NullPointerException and ends in the catch block.
            if(czyZapotrzebowujacy){
                log.debug("czyZapotrzebowujacy = " + czyZapotrzebowujacy.toString());
                log.debug("osoba posiada rolę");
                processContextMap.put("zapotrzebowanie_dla_login", zapotrzebowujacy);
                processContextMap.put("zapotrzebowanie_dla", daneZapotrzebowujacy);
            }
            
            // first unit of the user that has a code letter
            alJednostki = P0039Tools.pobierzJednostkiPoOsobie(zapotrzebowujacy);
            // Stays empty if the unit list is null or no unit has a code letter, so the number
            // then has no unit prefix.
            skrotJednostki = "";
            if(alJednostki != null){
                for(String jednostka : alJednostki){
                    kodJednostki = P0039Tools.pobierzLitereKoduPoNazwieJednostki(jednostka);
                    if(kodJednostki != null){
                        skrotJednostki = kodJednostki;
                        break;
                    }
                }
            }else{
                sError = "Brak jednostki dla użytkownika " + zapotrzebowujacy;
                log.error(sError);
            }
            
            skrotDzialu = "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            rok = sdf.format(new Date());

            // Each unit letter and year pair gets its own sequence, for example letter K gives
            // seq_nr_zapot_K followed by the four-digit year.
            Long numer = SequenceUtils.nextValue("seq_nr_zapot_".concat(skrotJednostki).concat(skrotDzialu).concat(rok));
            DecimalFormat df = new DecimalFormat("00000");
            // With letter K and sequence value 42 this gives K00042- followed by the year. Values
            // above 99999 print with more digits rather than being cut.
            numerZapotrzebowania = skrotJednostki.concat(skrotDzialu).concat(df.format(numer)).concat("-").concat(rok);

            processContextMap.put("numer_zapotrzebowania", numerZapotrzebowania);
            // None of the context changes above are saved unless this call is reached.
            processService.setProcessContext(sProcessId, processContextMap);
        }catch(Exception e){
            sError="Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            log.error(e.getMessage(), e);
            // The exception is rethrown only after the finally block has stored the error comment.
            throw e;
        }finally{
            if(sError != null){
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
                CommentDAO.addComment(ctComment);
            }
            
        }
        
        log.trace("*************** zapotrzebowania.P0039PreprocessData finished ********");
    }
}
