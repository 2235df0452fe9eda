/*
 * Aborts a chosen set of running workflows during an upgrade by working directly on the workflow
 * and Quartz scheduler tables. stepAbortRunningWorkflows first uses executeSelect to collect the
 * keys of the timer-related rows reachable from the matched activities. It then removes those rows
 * one key at a time with deleteRecords, and finally updates the state of the matched activities
 * and processes. The caller's SQL condition is appended to every query, and all statements come
 * from the Upgrader's global schema.
 */
package com.bridelin.workflow.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkflowStopper {

   static {
      ClassVersionCache
         .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/WorkflowStopper.java#14 $");
   }

   /**
    * Aborts the workflows matched by the given where condition: removes their
    * timers, Quartz triggers, job details and events, then sets the state of
    * their activities and processes to 4.
    *
    * @param p_upgrade
    * @param p_whereCondition SQL condition appended to the activity/process/operand join
    * @throws SQLException
    * @throws InstallModelException 
    * @throws NoValueException 
    */
   public static void stepAbortRunningWorkflows(Upgrader p_upgrade, String p_whereCondition)
      throws SQLException, NoValueException, InstallModelException {

      // Joins each activity to its parent process and to that process's operands, so an activity
      // appears once per operand row and the key lists can contain repeats. A repeated key only
      // makes a later delete affect no rows.
      String FROM = " FROM XWF_PROCESS ACTIVITY INNER JOIN XWF_PROCESS PROCESS ON (PROCESS.REALID = ACTIVITY.PARENT)"
         + " INNER JOIN XWF_OPERAND OPERAND ON (PROCESS.REALID = OPERAND.PROCESS)";

      // The condition is appended verbatim after the last join, so it must carry its own leading
      // space and WHERE keyword. The final update joins only PROCESS and OPERAND, so for that
      // statement to run the condition may name only those two aliases.
      String WHERE_CONDITION = p_whereCondition;

      // All keys are gathered before any delete. The trigger and job queries reach their rows
      // through XWF_TIMER_SPEC and QRTZ_TRIGGERS, and both of those are deleted below.
      List l_removeCronTriggers = executeSelect(new StringBuilder()
         .append("SELECT QRTZ_CRON_TRIGGERS.TRIGGER_NAME")
         .append(FROM)
         .append(" INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)")
         .append(
            " INNER JOIN QRTZ_TRIGGERS ON (TIMER_SPEC.STARTEDTIMERID = QRTZ_TRIGGERS.TRIGGER_NAME)")
         .append(
            " INNER JOIN QRTZ_CRON_TRIGGERS ON (QRTZ_TRIGGERS.TRIGGER_NAME = QRTZ_CRON_TRIGGERS.TRIGGER_NAME)")
         .append(WHERE_CONDITION).toString(), p_upgrade, true);

      List l_removeJobDetails = executeSelect(new StringBuilder()
         .append("SELECT QRTZ_JOB_DETAILS.JOB_NAME")
         .append(FROM)
         .append(" INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)")
         .append(
            " INNER JOIN QRTZ_TRIGGERS ON (TIMER_SPEC.STARTEDTIMERID = QRTZ_TRIGGERS.TRIGGER_NAME)")
         .append(
            " INNER JOIN QRTZ_JOB_DETAILS QRTZ_JOB_DETAILS ON (QRTZ_TRIGGERS.JOB_NAME = QRTZ_JOB_DETAILS.JOB_NAME)")
         .append(WHERE_CONDITION).toString(), p_upgrade, true);

      List l_removeSimpleTriggers = executeSelect(new StringBuilder()
         .append("SELECT QRTZ_SIMPLE_TRIGGERS.TRIGGER_NAME")
         .append(FROM)
         .append(" INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)")
         .append(
            " INNER JOIN QRTZ_SIMPLE_TRIGGERS ON (TIMER_SPEC.STARTEDTIMERID = QRTZ_SIMPLE_TRIGGERS.TRIGGER_NAME)")
         .append(WHERE_CONDITION).toString(), p_upgrade, true);

      List l_removeTriggers = executeSelect(new StringBuilder()
         .append("SELECT QRTZ_TRIGGERS.TRIGGER_NAME")
         .append(FROM)
         .append(" INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)")
         .append(
            " INNER JOIN QRTZ_TRIGGERS ON (TIMER_SPEC.STARTEDTIMERID = QRTZ_TRIGGERS.TRIGGER_NAME)")
         .append(WHERE_CONDITION).toString(), p_upgrade, true);

      // Event and timer keys are read as integers, so p_pkIsString is false here. The trigger and
      // job keys above are read as strings.
      List l_removeEvents = executeSelect(new StringBuilder()
         .append("SELECT REACTOR_EVENT.REALID")
         .append(FROM)
         .append(" INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)")
         .append(
            " INNER JOIN XWF_REACTOR_EVENT REACTOR_EVENT ON (TIMER_SPEC.EVENT = REACTOR_EVENT.REALID)")
         .append(WHERE_CONDITION).toString(), p_upgrade, false);

      List l_removeTimers = executeSelect("SELECT TIMER_SPEC.REALID" + FROM
         + " INNER JOIN XWF_TIMER_SPEC TIMER_SPEC ON (ACTIVITY.REALID = TIMER_SPEC.PROCESS)"
         + WHERE_CONDITION, p_upgrade, false);

      // Subtype trigger rows go first, then QRTZ_TRIGGERS, then job details, following how the
      // Quartz tables reference one another. Each p_isIdString flag matches the flag used when the
      // keys were selected, because deleteRecords casts each key to String or Integer.
      deleteRecords("QRTZ_SIMPLE_TRIGGERS", "TRIGGER_NAME", l_removeSimpleTriggers, p_upgrade, true);
      deleteRecords("QRTZ_CRON_TRIGGERS", "TRIGGER_NAME", l_removeCronTriggers, p_upgrade, true);
      deleteRecords("QRTZ_TRIGGERS", "TRIGGER_NAME", l_removeTriggers, p_upgrade, true);
      deleteRecords("QRTZ_JOB_DETAILS", "JOB_NAME", l_removeJobDetails, p_upgrade, true);

      deleteRecords("XWF_TIMER_SPEC", "REALID", l_removeTimers, p_upgrade, false);

      deleteRecords("XWF_REACTOR_EVENT", "REALID", l_removeEvents, p_upgrade, false);

      // now abort the workflow
      PreparedStatement l_stmt = p_upgrade
         .getGlobalSchemaPreparedStatement("UPDATE XWF_PROCESS SET STATE = 4 "
            + "WHERE XWF_PROCESS.REALID IN( SELECT ACTIVITY.REALID" + FROM + WHERE_CONDITION + ")");
      // Activities are updated first; this subquery still includes the activity join, so the
      // condition's ACTIVITY terms apply.
      l_stmt.execute();

      // Processes are found without the activity join, so a process matching through its operands
      // is set to state 4 even if it has no child activity.
      l_stmt = p_upgrade.getGlobalSchemaPreparedStatement("UPDATE XWF_PROCESS SET STATE = 4 "
         + "WHERE " + " XWF_PROCESS.REALID IN( SELECT PROCESS.REALID FROM XWF_PROCESS PROCESS"
         + " INNER JOIN XWF_OPERAND OPERAND ON (PROCESS.REALID = OPERAND.PROCESS)"
         + WHERE_CONDITION + ")");

      l_stmt.execute();
   }

   /**
    * Reads the first column of every result row into a new list, as a String when p_pkIsString is
    * true and as a boxed Integer otherwise. An empty result gives an empty list, and the result
    * set and statement are closed on every exit.
    */
   protected static List executeSelect(String p_sql, Upgrader p_upgrade, boolean p_pkIsString)
      throws SQLException, InstallModelException, NoValueException {
      List l_keys = new ArrayList();

      PreparedStatement l_stmt = null;
      ResultSet l_rs = null;
      try {
         l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(p_sql);
         l_rs = l_stmt.executeQuery();

         while (l_rs.next()) {
            if (p_pkIsString) {
               l_keys.add(l_rs.getString(1));
            } else {
               l_keys.add(Integer.valueOf(l_rs.getInt(1)));
            }
         }
      } finally {
         if (l_rs != null) {
            l_rs.close();
         }
         if (l_stmt != null) {
            l_stmt.close();
         }
      }

      return l_keys;
   }

   /**
    * Issues one DELETE per key, preparing and closing a fresh statement each time, and runs
    * nothing for an empty list. Table and column names are concatenated into the SQL, and only the
    * key is bound as a parameter.
    */
   protected static void deleteRecords(String p_tableName, String p_column, List p_ids,
      Upgrader p_upgrade, boolean p_isIdString) throws SQLException, NoValueException,
      InstallModelException {

      String l_sql = "DELETE FROM " + p_tableName + " WHERE " + p_column + "=?";

      PreparedStatement l_stmt = null;

      try {
         Iterator l_iter = p_ids.iterator();
         while (l_iter.hasNext()) {
            l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
            Object l_id = l_iter.next();
            if (p_isIdString) {
               l_stmt.setString(1, (String) l_id);
            } else {
               l_stmt.setInt(1, ((Integer) l_id).intValue());
            }

            l_stmt.executeUpdate();
            l_stmt.close();
            l_stmt = null;
         }
      } finally {
         // Closes the statement left open when setting the parameter or executeUpdate throws.
         if (l_stmt != null) {
            l_stmt.close();
         }
      }
   }
}
