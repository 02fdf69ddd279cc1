/*
 * Reassigns every activity matching the given filters to a new user and reports the outcome
 * through an output parameter. execute reads its inputs from the AppParameter values and turns the
 * non-empty filters into a criteria map. It asks AssignmentManager for matching activities sorted
 * by activity id, then calls updateAssignmentsByCriteria once per row. addComment writes the
 * caller's user info onto each activity id the update returns, and writes error texts onto the
 * calling process and activity with "admin" as author. The accumulated status, "ok" or "error", is
 * always copied into i_action at the end.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Nazwa: ChangeActivityUserApplication()
 * 
 * Co robi ?
 * 
 * zmiana uzytkownika przypisanego do zadania dla procesów o zadanych
 * kryteriach.
 * 
 */
public class ChangeActivityUserApplication
{

  public static Logger log = Logger.getLogger(ChangeActivityUserApplication.class);

  /**
   * Each input is read through the_value and cast to String, so a non-string value throws
   * ClassCastException; the outer catch turns that into status "error" plus a comment. i_processId
   * and i_activityId only name where error comments go, and i_action receives the status.
   */
  public static void execute(AppParameter i_processId,
                             AppParameter i_activityId,
                             AppParameter i_changedProcessName,
                             AppParameter i_changedProcessId,
                             AppParameter i_act_def_id,
                             AppParameter i_act_id,
                             AppParameter i_old_user_login,
                             AppParameter i_new_user_login,
                             AppParameter i_action,
                             AppParameter i_changer_login,
                             AppParameter i_user_info) throws Exception
  {
    log.trace("************ ChangeActivityUserApplication ************");

    Map<String, String> criteria = null;
    Map<String, String> customKeys = null;
    List<Map<String, String>> results = null;
    String procName = null;
    String processId = null;
    String actDefId = null;
    String activityId = null;
    String oldUserLogin = null;
    String newUserLogin = null;
    String changerLogin = null;
    String userInfo = null;

    // ta zmienna bedzie wskazywala o statusie procesu. Jesli nie wystapil
    // zaden
    // blad to jej wartosc bedzie rowna 'ok', jesli w procesie wystapi blad to
    // zostanie ona zmieniona na wartosc 'error'.
    String status = "ok";
    
    // The outer try exists for its finally, which stores status into i_action on every path. "ok"
    // therefore means no step failed, which includes the case where no activity matched at all.
    try
    {
      try
      {
        procName = (String) i_changedProcessName.the_value;
        processId = (String) i_changedProcessId.the_value;
        actDefId = (String) i_act_def_id.the_value;
        activityId = (String) i_act_id.the_value;
        oldUserLogin = (String) i_old_user_login.the_value;
        newUserLogin = (String) i_new_user_login.the_value;
        changerLogin = (String) i_changer_login.the_value;
        userInfo = (String) i_user_info.the_value;

        // Without a target login the run stops before any query; the outer catch records the
        // message and sets status to "error".
        if (Tools.isNullOrEmpty(newUserLogin))
        {
          throw new Exception("Brak loginu docelowego użytkownika.");
        }

        criteria = new HashMap<String, String>();

        // These are the columns requested for each row. The last key aliases the activity name as
        // actname, which the error branch reads back.
        customKeys = new HashMap<String, String>();
        customKeys.put("activitydefinitionid", "");
        customKeys.put("activityid", "");
        customKeys.put("assignmentstable.resourceid", "");
        customKeys.put("activityprocessid", "");
        customKeys.put("pm_process_translation.name", "");
        customKeys.put("activities.name as actname", "");

        // kryteria szukania
        if (!Tools.isNullOrEmpty(processId))
          criteria.put("activityprocessid", processId);
        if (!Tools.isNullOrEmpty(activityId))
          criteria.put("activityid", activityId);
        if (!Tools.isNullOrEmpty(oldUserLogin))
          criteria.put("assignmentstable.resourceid", oldUserLogin);
        if (!Tools.isNullOrEmpty(procName))
          criteria.put("pm_process_translation.name", procName);
        if (!Tools.isNullOrEmpty(actDefId))
          criteria.put("activitydefinitionid", actDefId);

        // Only non-empty inputs become filters; for example, with just oldUserLogin set, criteria
        // holds only assignmentstable.resourceid. Rows come back ordered by activityid ascending,
        // so updates happen in that order.
        results = AssignmentManager.getAllActivitiesByCriteria(criteria, customKeys, "activityid", "asc");

        // petla aktualizuje przypisanie uzytkownika do zadania
        for (Map<String, String> result : results)
        {
          try
          {
            // Rows are read by the unqualified keys activityprocessid, activityid and resourceid,
            // not by the qualified assignmentstable.resourceid used in customKeys.
            String thisProcessId = (String) result.get("activityprocessid");
            String thisActivityId = (String) result.get("activityid");
            String thisOldUserLogin = (String) result.get("resourceid");
            // The id returned here, not thisActivityId, becomes the target of the user-info
            // comment.
            String createdActivityId = AssignmentManager.updateAssignmentsByCriteria(thisProcessId,
              thisActivityId,
              thisOldUserLogin,
              newUserLogin);

            // The user-info comment is added only when userInfo is non-empty, and changerLogin is
            // recorded as its author.
            if (!Tools.isNullOrEmpty(userInfo))
              addComment(thisProcessId, createdActivityId, changerLogin, userInfo);
          }
          catch (Exception e)
          {
            // A failing row marks status "error", but the loop goes on with the next row.
            log.error(e.getMessage(), e);
            // ustawiamy status procesu aby oznaczyc, ze cos poszlo
            // niepoprawnie.
            status = "error";
            String processName = (String) result.get("name");
            String activityName = (String) result.get("actname");
            String errorDetails = "Błąd w operacji zmiany użytkownika zadania " + activityName +
              " w procesie " +
              processName +
              ": " + e.getMessage();
            // This comment write has no guard of its own. If it throws, the exception leaves the
            // loop, the remaining rows are skipped, and the outer catch adds its own comment.
            addComment((String) i_processId.the_value, (String) i_activityId.the_value, "admin", errorDetails);

          }
        }
      }
      catch (Exception e)
      {
        log.error(e.getMessage(), e);

        // ustawiamy status procesu aby oznaczyc, ze cos poszlo
        // niepoprawnie.
        status = "error";

        // dodajemy komentarz blednego wykonania
        try
        {
          // This branch is reached for failures outside the per-row handling, such as the missing
          // login or the query itself. Its comment write is wrapped so that a failed write is only
          // logged.
          String errorDetails = "Błąd w operacji zmiany użytkownika zadań: " + e.getMessage();
          addComment((String) i_processId.the_value, (String) i_activityId.the_value, "admin", errorDetails);
        }
        catch (Exception cex)
        {
          log.error(cex.getMessage(), cex);
        }
      }

    }
    finally
    {
      // w kazdej sytuacji nalezy przekazac wartosc zmiennej status, poniewaz
      // od tego zalezy wynik samego procesu.

      try
      {
        // i_action->result
        i_action.the_value = status;
        log.info("Status procesu: " + status);
      }
      catch (Exception e)
      {
        log.error(e.getMessage(), e);
      }
    }

  }

  /**
   * Each call uses a new DBManagement and stamps the comment with the current time in
   * milliseconds. Exceptions are not caught here, so each caller decides whether a failed write is
   * fatal.
   */
  private static void addComment(String processId, String activityId, String userId, String msg)
  {
    log.trace("************ addComment(processId=" + processId + ", activityId=" + activityId + ", userId=" + userId +
      ", msg) ************");
    DBManagement dbm = new DBManagement();

    CommentsTable commentsTable = new CommentsTable(processId, activityId, userId, msg, new Date().getTime());

    dbm.addComments(commentsTable);

  }

}
