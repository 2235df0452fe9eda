/*
 * Produces string identifiers for workflow objects during an upgrade by drawing integers from a
 * named row of the XY_SEQUENCES table through the Upgrader's prepared statements. getUniqueId asks
 * getNextUniqueInt for one value. That method calls getSequenceValues with the fixed sequence name
 * and an increment of 1. The number then gets a one-letter type prefix and, unless the workflow id
 * is UNKNOWN_WORKFLOW_ID, the owning workflow id and an underscore in front of it. Each call
 * advances the shared database counter before the string is built.
 */
package com.bridelin.workflow.upgrade;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/***********
 * Generates unique Workflow ID.
 */
public class UpgradeIdGenerator {

   /**
    * public string identifying an unknown workflow id.
    */
   public static String UNKNOWN_WORKFLOW_ID = "UN";

   /**
    * Sequence name for unique identifier
    */
   public static final String XWF_SEQUENCE = "xwf_unique_identifier";

   /**
    * Id prefix for a workflow
    */
   private static final String WORKFLOW_PREFIX = "W";

   /**
    * Id prefix for a Workflow Definition
    */
   private static final String DEFINITION_PREFIX = "D";

   /**
    * Id prefix for a task
    */
   private static final String TASK_PREFIX = "T";

   /**
    * Id prefix for a variable
    */
   private static final String VARIABLE_PREFIX = "V";

   /**
    * Id prefix for a timer
    */
   private static final String TIMER_PREFIX = "M";

   /**
    * Id prefix for a multiple variable
    */
   private static final String MULT_VAR_PREFIX = "L";

   /**
    * Id prefix for a execution pointer
    */
   private static final String EXEC_POINTER_PREFIX = "E";


   /**
    * Separates the workflow id from the prefixed id
    */
   private static final String SEPARATOR = "_";


   static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/UpgradeIdGenerator.java#8 $");
    }


    /**
     * Kinds of object an identifier can be made for. getUniqueId maps each constant to its own
     * prefix letter, and only WORKFLOW_ID, DEFINITION_ID and MULT_VAR_ID may be requested without
     * an owning workflow id.
     */
    public enum IdType {
        WORKFLOW_ID,
        TASK_ID,
        VARIABLE_ID,
        TIMER_ID,
        DEFINITION_ID,
        MULT_VAR_ID,
        EXEC_POINTER_ID
    }



    /**
     * Builds either workflowId_prefixN or, for UNKNOWN_WORKFLOW_ID, prefixN. Example: TASK_ID with
     * workflow id W12 and next sequence value 57 gives W12_T57, while WORKFLOW_ID with UN and 57
     * gives W57.
     */
    public static String getUniqueId(IdType p_type, String p_workflowId, Upgrader p_upgrader) throws JetEngineException, NoValueException, InstallModelException, SQLException {
         int l_id;
         // The value is drawn before the checks below, so a call that is rejected for lacking a
         // workflow id still advances the counter.
         l_id = getNextUniqueInt(p_upgrader);

         String l_prefix = "";
         String l_stringId = "";
         switch (p_type) {
             case WORKFLOW_ID:
                 l_prefix = WORKFLOW_PREFIX;
                 break;
             case TASK_ID:
                 l_prefix = TASK_PREFIX;
                 break;
             case VARIABLE_ID:
                 l_prefix = VARIABLE_PREFIX;
                 break;
             case TIMER_ID:
                  l_prefix = TIMER_PREFIX;
                  break;
             case DEFINITION_ID:
                  l_prefix = DEFINITION_PREFIX;
                  break;
             case MULT_VAR_ID:
                  l_prefix = MULT_VAR_PREFIX;
                  break;
             case EXEC_POINTER_ID:
                  l_prefix = EXEC_POINTER_PREFIX;
                  break;
             default:
                 break;
         }

        // The comparison calls equals on the constant, so a null workflow id takes the else branch
        // and produces the text null before the separator.
        if(UNKNOWN_WORKFLOW_ID.equals(p_workflowId)){
            if(IdType.TASK_ID == p_type || IdType.VARIABLE_ID == p_type || IdType.TIMER_ID == p_type || IdType.EXEC_POINTER_ID == p_type){
                throw new JetEngineException("IdGenerator:66 A task, variable, timer and execution pointer must be provided with unique workflow id to which they belong.");
            }
            l_stringId = l_prefix +  String.valueOf(l_id) ;
        }else{
            l_stringId = p_workflowId + SEPARATOR+ l_prefix +  String.valueOf(l_id) ;
        }

        return l_stringId;
    }


    /**
     * Method to generate a unique ID for the vault.
     * @return An unique integer ID for the vault.
     * @throws JetEngineException
     */
    public static int getNextUniqueInt(Upgrader p_upgrader) throws JetEngineException, NoValueException, InstallModelException, SQLException
    {
        try
        {
            // An InternalException, such as a missing sequence row or a wrapped SQL failure,
            // becomes a JetEngineException that carries only its message.
            return getSequenceValues(p_upgrader,XWF_SEQUENCE, 1);
        }
        catch (InternalException e)
        {
            throw(new JetEngineException("Could not generate unique ID: " + e.getMessage()));
        }
    }

    /**
     * Advances the named sequence with an UPDATE and then reads NEXT_VALUE back, so it returns the
     * value after the increment. For example, a row holding 100 with increment 1 becomes 101, and
     * 101 is returned.
     */
    public static int getSequenceValues(Upgrader p_upgrader, String p_seqName, int p_increment) throws InternalException,
                                                                                                 InstallModelException, NoValueException, SQLException {
         PreparedStatement l_stmt = null;

        ResultSet l_rset = null;

        try {
            try {
                // The setString call at index 2 assumes the varchar parameter fragment adds
                // exactly one marker after the increment's marker.
                l_stmt = p_upgrader.getPreparedStatement(
                        "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? WHERE SEQUENCE_NAME = "
                                + p_upgrader.getDatabaseInfo().getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME));

                l_stmt.setInt(1, p_increment);
                l_stmt.setString(2, p_seqName);
                l_stmt.executeUpdate();
                // The update statement is closed and cleared before the variable is reused, so the
                // finally block closes only the statement still open.
                p_upgrader.closePreparedStatement(l_stmt);
                l_stmt = null;
                l_stmt = p_upgrader.getPreparedStatement(
                        "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = "
                                + p_upgrader.getDatabaseInfo().getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME));
                l_stmt.setString(1, p_seqName);
                l_rset = l_stmt.executeQuery();
                // An unknown sequence name makes the UPDATE touch no rows and the SELECT return
                // none, and the method ends here with an InternalException.
                if (l_rset.next()) {
                    int l_nextValue = l_rset.getInt(1);
                    return l_nextValue;
                } else {
                        throw new InternalException("SequenceGeneratorSql:10 Sequence '" + p_seqName + "' not found. ");
                }
            }
            finally {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null) {
                    p_upgrader.closePreparedStatement(l_stmt);
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe) {
            // SQL failures, including ones raised while closing in the finally block, are
            // rewrapped. The not-found InternalException passes through unchanged.
            throw new InternalException("SequenceGeneratorSql:20",l_sqe);
        }
    }
}
