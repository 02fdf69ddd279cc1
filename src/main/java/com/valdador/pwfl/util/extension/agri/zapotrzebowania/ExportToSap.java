/*
 * Runs as an automatic workflow step. It sends a requisition's activity context to SAP through
 * Zapotrzebowania.sendToSAP, classifies the reply as success or failure, and writes the outcome
 * back into both the process and the activity contexts. A first-export flag is computed before
 * sending. It decides how a missing status is read and whether the SAP requisition number is
 * stored. On success, and after that number is in the map, an email may go to the approvers of an
 * emergency purchase. Failures in the main path become a dated activity comment and a rethrown
 * generic exception.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectZ;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.SAP.ws.Zapotrzebowania;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ExportToSap {

    private static Logger log = Logger.getLogger(ExportToSap.class);
    /**
     * Read once at class load from the Shark properties. Mail is sent only when this is exactly
     * "true", compared case-sensitively. A missing property makes the equals call in the
     * notification method throw, and that method catches and logs it.
     */
    private static final String ZAKUP_AWARYJNY = Shark.getInstance().getProperties().getProperty("zapotrzebowanie_awaryjne_zaakceptowane_automatycznie_gdy_zapas");
    private static final String SZABLON_ZAKUP_AWARYJNY = Shark.getInstance().getProperties().getProperty("zapotrzebowanie_awaryjne_zaakceptowane_automatycznie_gdy_zapas_szablon");
    private static final String TEMAT_EMAIL_ZAKUP_AWARYJNY = "Zapotrzebowanie awaryjne zostało zaakceptowane automatycznie";

    @SuppressWarnings("deprecation")
    public static void execute(AppParameter trans,
			      		AppParameter processId,
			      		AppParameter activityId)
								throws Exception {

		log.debug("*************** agri.zapotrzebowania.ExportToSap ********");

		// Ids arrive in AppParameter.the_value. This cast is outside the try, so a failure here
		// adds no comment to the activity.
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		String sError =  null;
		
		try 
		{
			
			ProcessService processService 	=	ServiceFactory.getProcessService();
			ActivityService activityService = 	ServiceFactory.getActivityService();
			
			
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			Boolean czyEksportUdany = false;
			
			// An empty position list, such as "; ;;", means a first export. Any other value means
			// a re-export after a change. A null value throws in the helper and ends in the catch
			// block.
			boolean czyPierwszyEksport = czyZmianaSAPPusta((String)activityContextMap.get("t1_numer_pozycji"));
			
			// próba eksportu danych do systemu SAP
			SAPInterfaceObjectZ sapInterfaceObject =  new SAPInterfaceObjectZ();
			Zapotrzebowania.sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap, czyPierwszyEksport);	
			
			String nrZapotrzebowania = "";
			
			// sprawdzenie czy eksport przebiegł pomyślnie
			if (sapInterfaceObject != null)
			{
				// pobieranie statusu eksportu
				String sStatusEksportu = sapInterfaceObject.getStatusEKsportuSAP();
				// SAP comments are joined with an HTML line break. If this is non-null, the text
				// is attached to the activity after the contexts are saved.
				sError = sapInterfaceObject.showComments("<BR>");
							
				log.debug("Status eksportu: " + sStatusEksportu);
				log.debug("Komunikaty: " + sError);
				
				//pobieranie numeru z SAPa
				nrZapotrzebowania = sapInterfaceObject.getNrZapotrzebowaniaSAP();
				
				//jeżeli przy pierwszym eksporcie status był null to poczytaj to jako error
				if(sStatusEksportu == null)
				{
					// A null status is read as ERROR on a first export and as OK on a reply after
					// a change, so the check below never sees null.
					if(czyPierwszyEksport)
					{
						log.error("Status eksportu jest null, wiec ustawiam go na error");
						sStatusEksportu = "ERROR";
					}
					else
					{
						log.error("Status eksportu jest null, jest to odpowiedz po zmianie wiec zakladam ze jest ok");
						sStatusEksportu = "OK";
					}
				}
				
				//eksport udany przy statusie 'S' lub 'OK', a podczas eksportu po zmianie również przy pustym statusie
				if(sStatusEksportu.equalsIgnoreCase("S") || sStatusEksportu.equalsIgnoreCase("OK") || (czyPierwszyEksport == false && sStatusEksportu.equals("")))
				{
					// For example, "s" or "ok" succeed on any export. An empty status succeeds
					// only after a change. "E" always fails.
					log.debug("Eksport zakończony powodzeniem");
					czyEksportUdany = true;
				}
				else
				{
					log.debug("Eksport zakończony niepowodzeniem");
					czyEksportUdany = false;
				}
				
			}
			else
			{
				log.error("Brak obiektu sapInterfaceObject - blad eksportu");
				czyEksportUdany = false;
			}

	        if (czyEksportUdany)
	        {
	        	activityContextMap.put("dzialanie", "UDANY EKSPORT");
	        	
	        	// The put must come before the notification call, because that call reads
	        	// nr_zapotrzebowania_sap from this same map. After a change, the number already in
	        	// the context is kept.
	        	if(czyPierwszyEksport)
	        	{
	        		// zapisujemy zwrócony przez SAPa numer
	        		activityContextMap.put("nr_zapotrzebowania_sap", nrZapotrzebowania);
	        	}
	        	
	        	// jezeli jest podana pozycja z SAPa to dopisuje ją do zmiennej
	        	if(!sapInterfaceObject.getNrPozycji().equals(""))
	        	{
	        		// An empty position number from SAP leaves the existing t1_numer_pozycji
	        		// unchanged.
	        		activityContextMap.put("t1_numer_pozycji", sapInterfaceObject.getNrPozycji());
	        	}
	        	
	        	//wysłanie powiadomienia do akceptujących, jeżeli zakup awaryjny
	        	wyslijPowiadomienieDoAkceptujacychJezeliZakupAwaryjny(sProcessId, sActivityId, activityContextMap);
	        }
	        else
	        {
	        	activityContextMap.put("dzialanie", "NIEUDANY EKSPORT");
	        	log.debug("Nieudany eksport");
	        }
	        
	        // This runs on both success and failure. Given the SAP change marker "a;b;", the split
	        // yields three segments, so the result is ";;;".
	        String sZmianaSAP = zerujWartoscZmiennejTabelarycznej(sapInterfaceObject.getZmianaSAP());
	        activityContextMap.put("t1_zmiana_sap", sZmianaSAP);
	        
	        processService.setProcessContext(sProcessId, activityContextMap);	
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);	
			
			// This runs after both saves, so SAP comments are attached even when the export
			// failed.
			if (sError != null)
			{
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			}
			
		}
		catch(Exception e)
		{
			// The full cause is logged here because the exception thrown below carries only a
			// fixed message.
			log.error(e.getMessage(), e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);

			throw new Exception("Błąd podczas eksportu danych do SAP (wprowadzenie zapotrzebowania)");
		}
		
		log.debug("*************** agri.zapotrzebowania.ExportToSap finished ********");
	}

    // wysłanie powiadomienia do akceptujących, jeżeli zakup awaryjny
    private static void wyslijPowiadomienieDoAkceptujacychJezeliZakupAwaryjny(String proc_id, String act_id, Map<String, Object> activityContextMap) {
    	// Every exception is caught and only logged, so a notification problem never fails the
    	// export. This includes a non-Double calkowita_wartosc, a null user and a mail error.
    	try {
    		MailSender sender;
    		String zakup_awaryjny = (String)activityContextMap.get("zapotrzebowanie_awaryjne");
    		
    		log.debug("zakup_awaryjny: " + zakup_awaryjny);
    		
    		// Mail goes out only when the flag is "true" and zapotrzebowanie_awaryjne is "tak" in
    		// any letter case. Otherwise the method does nothing.
    		if(ZAKUP_AWARYJNY.equals("true") && zakup_awaryjny != null && zakup_awaryjny.equalsIgnoreCase("tak"))
    		{
    			sender = CufComponentFactory.getMailSender();
    			MailConfiguration cfg = new MailConfiguration();
    			
    			// Hostname of SMTP server
    			cfg.setHost(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer"));
    			log.debug("sender host: " + cfg.getHost());

    			// Port for SMTP communication
    			cfg.setSmtpPort(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo"));

    			// Is SMTP Authentication enabled or not
    			cfg.setSmtpAuthEnabled(Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth")));

    			// Source mail, recipients/s info will be added at sending time
    			cfg.setSourceMail(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email"));

    			// Username of sender. Mandatory if smtpAuth is enabled
    			cfg.setUser(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser"));

    			// Password of sender. Mandatory if smtpAuth is enabled
    			cfg.setPassword(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword"));
    
    			TemplateMailContent content = new TemplateMailContent();
    			content.setSubject(TEMAT_EMAIL_ZAKUP_AWARYJNY);
    			content.setTemplatePath(SZABLON_ZAKUP_AWARYJNY);
    			
    			String username = "";
    			String tworzacy_zapotrzebowanie_login = (String)activityContextMap.get("tworzacy_zapotrzebowanie_login");
    			username = Tools.GetRealUserName(tworzacy_zapotrzebowanie_login);
    			Double calkowita_wartosc = (Double)activityContextMap.get("calkowita_wartosc");
    			String nr_zapotrzebowania_sap = (String)activityContextMap.get("nr_zapotrzebowania_sap");
    			
    			Map<String, String> vars = new HashMap<String, String>();
    			vars.put("uzytkownik_nazwa", username);
    			vars.put("calkowita_wartosc", P0039Tools.format2(calkowita_wartosc));
    			vars.put("nr_zapotrzebowania_sap", nr_zapotrzebowania_sap);
    			
    			//wyluskanie i dopisanie do zmiennej e-mail linku do historii zadania tworzenia
    			StringBuffer lsb = new StringBuffer();
    			ActivityFinder af =  FinderFactory.getActivityFinder();
    			List<Activity> acts = af.findByProcessId(proc_id, new String[0]);
    			
    			Activity last_tworzenie_act = null;
    			// Keeps the completed tworzenie activity with the latest last-state time. The
    			// first match seeds the choice, and only a strictly later time replaces it, so on
    			// a tie the earlier one in list order wins.
    			for(Activity i : acts)
    			{
					if(i.getActivityDefinitionId().equals("tworzenie") && i.getState().equals(ActivityState.COMPLETED))
					{
						if(last_tworzenie_act == null)
						{
							last_tworzenie_act = i;
						}
						//bierzemy ostatnie tworzenie
						if(i.getLastStateTime().getTime() > last_tworzenie_act.getLastStateTime().getTime())
						{
							last_tworzenie_act = i;
						}
						log.debug("last_act_id: " + last_tworzenie_act.getActivityId() + ", last_state_time: " + last_tworzenie_act.getLastStateTime());
					}
    			}
    			// If no completed tworzenie activity exists, the template gets an empty link.
    			if(last_tworzenie_act != null)
    			{
    				String tworz_proc_id = last_tworzenie_act.getProcessId();
        			String tworz_act_id = last_tworzenie_act.getActivityId();
    				String link = Shark.getInstance().getProperties().getProperty("HTTPLink");
    				lsb.append(link);
    				// A slash is added only when the base lacks one. A missing HTTPLink makes link
    				// null, endsWith throws, and the catch logs it.
    				if(!link.endsWith("/"))
    					lsb.append("/");
    				lsb.append("ShowDetailHistory.do?histActivityId=");
    				lsb.append(tworz_act_id);
    				lsb.append("&ProcessId=");
    				lsb.append(tworz_proc_id);
    			}
    			log.debug("link: " + lsb.toString());
    			vars.put("link_do_historii_zadania", lsb.toString());
    			content.setVariables(vars);
    			

    			List<String> emails = new ArrayList<String>();
    			
    			UserService us = ServiceFactory.getUserService();
    			String akceptujacyLoginy = (String)activityContextMap.get("t1_akceptujacy_login");
    			
    			// Logins are separated by semicolons. Each login is resolved to an email address,
    			// and addresses already listed are skipped, so every address gets one message. A
    			// null login list throws here.
    			String[] splited = akceptujacyLoginy.split(";");
    			for (String i : splited)
    			{
    				User user = us.getUser(i, new String[0]);
    				String user_email = user.getEmail();
    				
    				if(!emails.contains(user_email))
    				{
    					log.debug("dodanie do wyslania e-mail: " + user_email + ", login: " + i);
    					emails.add(user_email);
    				}
    				
    			}
    			sender.send(cfg, content, emails);
    		}
    	} catch (Exception e) {
    		log.error(e.getMessage(), e);
    	}

    }
    
    /**
     * Strips every semicolon and space and reports whether anything is left. So "" and ";;" give
     * true, while "1;" gives false.
     */
    private static boolean czyZmianaSAPPusta(String sZmianaSAP)
	{
    	String sTemp = sZmianaSAP.replaceAll("[; ]", "");
    	
    	if ( sTemp.equals(""))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
    
    /**
     * Clears each entry of a semicolon-separated variable while keeping its segment count, as one
     * semicolon per segment. A null value gives an empty string.
     */
    private static String zerujWartoscZmiennejTabelarycznej(String value)
	{
    	log.trace("**************  zerujWartoscZmiennejTabelarycznej ************************");
    	
    	StringBuffer sb = new StringBuffer();
    	
    	String result = "";
   		
   		log.debug("value: " + value);
   		
   		if(value != null)
   		{
   			// split musi być z parametrem -1, inaczej pomija wartości puste na końcu
    		String[] sTemp = value.split(";",-1);
    		
    		
    		//tworze tyle średników ile elementów miała tablica stringów
    		for(int i=0;i<sTemp.length;i++)
      		{
    			sb.append(";");
      		}
    		
    		result = sb.toString();
   		}
    	
    	
    	log.debug("return: " + result);
    	
    	return result;
	}

}
