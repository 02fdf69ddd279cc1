/*
 * Sends one templated email to each address in a comma-separated list. Send checks its arguments
 * and the template file, then reads the template as UTF-8 text. It loads mail settings from the
 * Shark engine properties into static fields, replaces each map key with its value in both body
 * and subject, and calls sendMail once per address. sendMail reads those static fields, so it
 * depends on Send having filled them first, and all callers of the class share them. Failures are
 * logged, not thrown: CUFException as a warning, anything else as an error with its stack trace.
 */
package com.talrarex.util.extension;

import com.talrarex.email.MailClient;
import com.talrarex.util.extension.P0039.P0039Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class SendTemplateEmail {

    public static org.apache.log4j.Logger log = Logger.getLogger(SendTemplateEmail.class);

    /**
     * Written by Send on every call and read by sendMail, so these settings are shared across all
     * callers and threads using this class.
     */
    private static String sSourceAddress;
    private static String sMailServer;
    private static String sSMTPMailServer;
    private static String sSMTPPortNo;
    private static String sSMTPUser;
    private static String sUser;
    private static String sUserPassword;
    private static String sSMTPAuth;

    /**
     * No exception leaves this method; every failure ends in a log entry, and addresses after a
     * bad one are still tried.
     */
    public static void Send(String sEmails, String sTemplatePath, String sSubject, HashMap<String, String> putInTemplateMap) {
        log.trace("******************** Send(sEmails=" + sEmails + ", sTemplatePath=" + sTemplatePath + ", putInTemplateMap) **********************");
        File template = null;
        String messageBody = "";
        try {
            if (P0039Tools.isNullOrEmpty(sEmails)) {
                throw new CUFException("Brak podanego parametru zawierajacego adresy e-mail");
            }
            if (P0039Tools.isNullOrEmpty(sTemplatePath)) {
                throw new CUFException("Brak parametru okreslajacego sciezke do szablonu e-mail");
            }

            template = new File(sTemplatePath);
            if (template == null || template.exists() == false) {
                throw new CUFException("Szablon wiadomosci e-mail nie istnieje w lokalizacji " + sTemplatePath);
            }

            if (sSubject == null) {
                sSubject = "";
            }

            messageBody = getTemplateContentFromFile(sTemplatePath);
            // getTemplateContentFromFile returns null when reading fails, so an unreadable
            // template, such as a directory path that passed the exists check, still sends mail
            // with an empty body.
            if (messageBody == null) {
                messageBody = "";
            }

            // Settings are read again on each call, so a changed Shark property takes effect on
            // the next send.
            sSourceAddress = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SourceAddress");
            sMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MailServer");
            sSMTPMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer");
            sSMTPPortNo = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo");
            sSMTPUser = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser");
            sUser = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.User");
            sUserPassword = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword");
            sSMTPAuth = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth");

            // sUser and sSMTPAuth are not required here; sSMTPAuth gets a default below, and sUser
            // is passed on as read.
            if (P0039Tools.isNullOrEmpty(sSourceAddress)
                    || P0039Tools.isNullOrEmpty(sMailServer)
                    || P0039Tools.isNullOrEmpty(sSMTPMailServer)
                    || P0039Tools.isNullOrEmpty(sSMTPPortNo)
                    || P0039Tools.isNullOrEmpty(sSMTPUser)
                    || P0039Tools.isNullOrEmpty(sUserPassword)) {
                throw new CUFException("Nie podano wszystkich pararametrow w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
            }

            // The XOR is true only when the value equals TRUE or FALSE ignoring case, so a missing
            // value or something like "yes" becomes "TRUE".
            if (P0039Tools.isNullOrEmpty(sSMTPAuth) || !((sSMTPAuth.equalsIgnoreCase("TRUE")) ^ (sSMTPAuth.equalsIgnoreCase("FALSE")))) {
                sSMTPAuth = "TRUE";
            }

            // Keys are replaced as literal text, not regex, in HashMap order, which is
            // unspecified; if one value contains another key, the result depends on that order.
            // Example: key "%X%" with value "Ann" turns "Hi %X%" into "Hi Ann". Empty keys and
            // null values are skipped.
            if (putInTemplateMap != null && putInTemplateMap.size() > 0) {
                Iterator<String> iter = putInTemplateMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = putInTemplateMap.get(key);
                    if (!P0039Tools.isNullOrEmpty(key) && value != null) {
                        messageBody = messageBody.replace(key, value);
                        sSubject = sSubject.replace(key, value);
                    }
                }
            } else {
                log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
            }

            String[] emailsTab = sEmails.split(",");
            for (String email : emailsTab) {
                if (email != null && email.split("@").length == 2) {
                    SendTemplateEmail.sendMail(email, sSubject, messageBody);
                } else {
                    log.warn("Niepoprawny format adresu e-mail " + email);
                }
            }
        } catch (CUFException e)  {
            // CUFException marks missing input or configuration and is logged as a warning without
            // a stack trace.
            log.warn(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
   
   
    /**
     * Reads the file line by line as UTF-8 and ends every line, the last one included, with CRLF,
     * whatever line endings the file used. Returns null if opening or reading fails.
     */
    private static String getTemplateContentFromFile(String sTemplatePath) {
        String sTemplateContent = null;
        StringBuilder sbEmailContent;
        FileInputStream fis = null;
        try {
            String sLine    = null;
            sbEmailContent = new StringBuilder();

            fis             = new FileInputStream(sTemplatePath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF8"));

            while( (sLine = reader.readLine()) != null) {
                sbEmailContent.append(sLine).append("\r\n");
            }

            if (sbEmailContent != null) {
                sTemplateContent = sbEmailContent.toString();
            }
            
            // Closing the reader closes the whole stream chain; the finally block closes fis as
            // well, for the case where reading threw before this line.
            reader.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return sTemplateContent;
   }
   
   
    /**
     * Builds a new MailClient for each recipient from the static settings that Send loaded. A
     * failure for one address is logged here and does not stop Send's loop over the remaining
     * addresses.
     */
    private static void sendMail(String sEmail, String sSubject, String sContent) {
        log.trace("*************** sendMail(sEmail=" + sEmail + ", sSubject=" + sSubject + ", sContent) ***************");
        try {
            MailClient oMailClient = new MailClient(sUser, sSMTPUser, sUserPassword,
                        sMailServer, sSMTPMailServer, sSMTPPortNo, sSMTPAuth, false, sEmail, "false", "false");

            oMailClient.sendMessage(sEmail, sSubject, sContent, true);
        } catch (Exception e) {
            log.warn("Nie udalo sie wyslac wiadomosci na adres " + sEmail);
            log.error(e.getMessage(), e);
        }
    }

}
