/*
 * Upgrades stored workflow data in two ordered passes started by fixNaming. The first pass asks
 * the workflow engine's front desk for processes labelled IS_ROUTE_OPERAND. For each top-level
 * process that lacks an INSTRUCTIONS_OPERAND operand, it creates one that holds the process
 * description. The second pass rewrites old activity and process description and label tokens in
 * XWF_PROCESS to their BRIDELIN_WORKFLOW_ forms, using a pooled JDBC connection. Both passes leave
 * already converted data alone and print progress through InstallerUtil.
 */
package com.bridelin.workflow.upgrade;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.frontDesk.NonEJBFrontDeskWrapper;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.OperandLengthException;
import com.oakgrovesystems.reactor.requests.Create;
import com.oakgrovesystems.reactor.requests.CreateResponse;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.oakgrovesystems.reactor.requests.QueryResponse;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.installer.util.InstallerUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

public class WorkflowInstructionUpgrade {

   private static final String INSTRUCTIONS_OPERAND = "INSTRUCTIONS_OPERAND";

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/WorkflowInstructionUpgrade.java#17 $");
   }

   /**
    * Runs instruction creation before token renaming. Any exception from either step, checked or
    * not, is wrapped in an InternalException, so a failure in the first step means the second
    * never runs.
    */
   public void fixNaming() throws BridelinException {
      try {
         stepCreateReactorInstructions();
         stepRenameReactorMessageTokens();
      } catch (Exception l_ex) {
         throw new InternalException("WorkflowInstructionUpgrade:60", l_ex);
      }
   }

   /**
    * Counts the processes given a new operand and the processes that already hold one, then prints
    * both totals. A failed create throws IllegalStateException. Operands made for earlier
    * processes stay in place, because each one is sent in its own Create request.
    */
   private void stepCreateReactorInstructions() throws RemoteException, OperandLengthException {

      int l_numModified = 0;
      int l_previouslyProcessed = 0;

      InstallerUtil.println("CREATING_INSTRUCTION_OPERANDS");

      QueryGeneral l_routeWorkflowQuery = new QueryGeneral();
      l_routeWorkflowQuery.setHasAssociatedOperandLabel("IS_ROUTE_OPERAND");

      NonEJBFrontDeskWrapper l_frontdesk = new NonEJBFrontDeskWrapper();

      QueryResponse l_routeWorkflowResponse = (QueryResponse) l_frontdesk
         .handleRequest(l_routeWorkflowQuery);

      Iterator l_processIterator = l_routeWorkflowResponse.getObjectList().iterator();
      while (l_processIterator.hasNext()) {
         com.oakgrovesystems.reactor.processMediation.Process l_process = (com.oakgrovesystems.reactor.processMediation.Process) l_processIterator
            .next();

         if (l_process.getParent() != null) {
            // only top-level processes get an instructions operand
            continue;
         }

         // see if we already have our instructions operand
         boolean l_instructionsOperandExists = false;

         // Stops scanning at the first operand labelled INSTRUCTIONS_OPERAND. Entries may be
         // ReactorObjectId references, which are dereferenced to Operand before the label is read.
         Iterator l_existingOperandIterator = l_process.getOperands().iterator();
         while (!l_instructionsOperandExists && l_existingOperandIterator.hasNext()) {
            Object l_operandObject = l_existingOperandIterator.next();
            if (l_operandObject instanceof ReactorObjectId) {
               l_operandObject = ((ReactorObjectId) l_operandObject).dereference(Operand.class);
            }

            // Anything that is not an Operand after dereferencing aborts the whole step instead of
            // being skipped.
            if (l_operandObject instanceof Operand == false) {
               throw new IllegalStateException("Object is not type operand but instead type ["
                  + l_operandObject.getClass().getName() + "]");
            }

            if (((Operand) l_operandObject).getLabel().equals(INSTRUCTIONS_OPERAND)) {
               l_instructionsOperandExists = true;
            }
         }

         if (l_instructionsOperandExists) {
            // instructions already exist no need to do anything.
            l_previouslyProcessed++;
         } else {
            Operand l_instructionsOperand = new Operand();
            // The process description becomes the operand's index value, so the new operand holds
            // the same text the process carries.
            l_instructionsOperand.setIndexValue(l_process.getDescription());
            l_instructionsOperand.setLabel(INSTRUCTIONS_OPERAND);

            // give the new operand a guid of the form <millis>-<random>
            l_instructionsOperand.putAttribute("Bridelin.GUID", ""
               + System.currentTimeMillis() + "-" + Math.random());

            // Links both ways: the process lists the operand by id, and the operand points back at
            // the process. Only the new operand goes into the Create request.
            l_process.addOperand(new ReactorObjectId(l_instructionsOperand.getId()));
            l_instructionsOperand.setProcess(new ReactorObjectId(l_process.getId()));

            HashSet l_itemsToCreate = new HashSet();
            l_itemsToCreate.add(l_instructionsOperand);

            Create l_createRequest = new Create();
            l_createRequest.setObjects(l_itemsToCreate);

            CreateResponse l_createResponse = (CreateResponse) l_frontdesk
               .handleRequest(l_createRequest);

            if (l_createResponse.failed()) {
               throw new IllegalStateException("Unable to update workflow: "
                  + l_createResponse.getDebugInfo());
            }

            l_numModified++;
         }
      }

      // For example, ten matching top-level processes, three of which already had the operand,
      // print 7 created and 3 skipped.
      InstallerUtil.println("CREATED_INSTRUCTION_OPERANDS", "" + l_numModified);
      InstallerUtil.println("SKIPPED_CONVERTED_PROCESSES", "" + l_previouslyProcessed);
   }

   /**
    * The Reactor workflow descriptions in the database don't match
    * the new ones in the code...update.
    * 
    * @throws SQLException
    * @throws InternalException 
    */
   private void stepRenameReactorMessageTokens() throws SQLException, InternalException {

      InstallerUtil.println("RENAMING_WORKFLOW_TOKENS");

      JDBCConnection l_conn = null;

      try {
         l_conn = JDBCConnectionPool.borrowBaseConnection();

         // update activity descriptions
         String l_sql = "UPDATE XWF_PROCESS SET DESCRIPTION = ? WHERE PARENT IS NOT NULL AND ISROOT = ? AND DESCRIPTION = ? ";
         // One statement serves every activity description rename. Parameter 2 set to false limits
         // it to non-root rows, and together with PARENT IS NOT NULL this selects activities.
         PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);

         String[] l_descriptionsToUpdate = {
            "MANDATORY_APPROVAL",
            "MANDATORY_REVIEW",
            "OPTIONAL_APPROVAL",
            "OPTIONAL_REVIEW",
            "OWNER_ACTIVITY",
         };

         for (int i = 0; i < l_descriptionsToUpdate.length; i++) {

            // The old token MANDATORY_APPROVAL becomes BRIDELIN_WORKFLOW_MANDATORY_APPROVAL.
            // Because the match is on the exact old text, a second run updates zero rows.
            l_stmt.setString(1, "BRIDELIN_WORKFLOW_" + l_descriptionsToUpdate[i]);
            l_stmt.setBoolean(2, false);
            l_stmt.setString(3, l_descriptionsToUpdate[i]);
            int l_count = l_stmt.executeUpdate();
            InstallerUtil.println("ACTIVITY_DESCRIPTION_UPDATE", new Object[] {
               l_descriptionsToUpdate[i],
               l_count + "" });
         }

         // LATE_TASK_DESCRIPTION is renamed by level: activities get
         // BRIDELIN_WORKFLOW_LATE_TASK_ACTIVITY here, and the root process gets
         // BRIDELIN_WORKFLOW_LATE_TASK_PROCESS in the last update.
         l_stmt.setString(1, "BRIDELIN_WORKFLOW_LATE_TASK_ACTIVITY");
         l_stmt.setBoolean(2, false);
         l_stmt.setString(3, "LATE_TASK_DESCRIPTION");
         int l_count = l_stmt.executeUpdate();
         l_stmt.close();
         l_stmt = null;

         InstallerUtil.println("ACTIVITY_DESCRIPTION_UPDATE", new Object[] {
            "LATE_TASK_DESCRIPTION",
            l_count + "" });

         // update labels
         l_sql = "UPDATE XWF_PROCESS SET LABEL = ? WHERE PARENT IS NOT NULL AND ISROOT = ? AND LABEL = ? ";
         l_stmt = l_conn.prepareStatement(l_sql);

         l_stmt.setString(1, "BRIDELIN_WORKFLOW_OWNER_ACTIVITY");
         l_stmt.setBoolean(2, false);
         l_stmt.setString(3, "OWNER_ACTIVITY");
         l_count = l_stmt.executeUpdate();

         l_stmt.close();
         l_stmt = null;

         InstallerUtil.println("OWNER_ACTIVITY_UPDATE", l_count + "");

         // update the main process task description
         l_sql = "UPDATE XWF_PROCESS SET DESCRIPTION = ? WHERE PARENT IS NULL AND ISROOT = ? AND DESCRIPTION = ? ";
         l_stmt = l_conn.prepareStatement(l_sql);

         l_stmt.setString(1, "BRIDELIN_WORKFLOW_LATE_TASK_PROCESS");
         l_stmt.setBoolean(2, true);
         l_stmt.setString(3, "LATE_TASK_DESCRIPTION");
         l_count = l_stmt.executeUpdate();
         l_stmt.close();

         l_stmt = null;

         // The commit comes only after all three kinds of update have run, so an exception in any
         // of them reaches the finally block before this method commits anything.
         l_conn.commit();

         InstallerUtil.println("PROCESS_DESCRIPTION_UPDATE", l_count + "");
      } finally {
         // The rollback runs on every exit and discards uncommitted work when an exception
         // escapes. The nested finally returns the connection to the pool even if the rollback
         // itself throws.
         try {
            if (l_conn != null)
               l_conn.rollback();
         } finally {
            if (l_conn != null)
               JDBCConnectionPool.returnConnection(l_conn);
         }
      }
   }
}
