package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.WorkflowException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Class Workflow is a representation of a workflow in Bridelin WFS 6.0
 */
public class Workflow60 implements Comparator {

    public static final String APPROVED_STATUS   = "APPROVED";
    public static final String REVIEWED_STATUS   = "REVIEWED";
    public static final String UNAPPROVED_STATUS = "UNAPPROVED";
    public static final String UNREVIEWED_STATUS = "UNREVIEWED";
    public static final String ABSTAINED_STATUS  = "ABSTAINED";
    public static final String REJECTED_STATUS   = "REJECTED";
    public static final String FILE_MODIFIED_STATUS = "FILE_MODIFIED";
    public static final String FILE_UNMODIFIED_STATUS = "FILE_UNMODIFIED";
    public static final String RESTART_STATUS    = "RESTART";
    public static final String SKIP_STATUS       = "SKIPPED";
    public static final String ABORTED_STATUS    = "ABORTED";

    private static final int STATE_UNSTARTED = 1;
    private static final int STATE_STARTED   = 2;
    private static final int STATE_FINISHED  = 3;
    private static final int STATE_ABORTED   = 4;

    private static final int UNSPECIFIED_TYPE = 2;
    private static final int USER_TYPE  = 3;
    private static final int TITLE_TYPE = 4;
    private static final int GROUP_TYPE = 5;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/Workflow60.java#14 $");
    }

    public enum Status {
        APPROVED,
        REVIEWED,
        UNAPPROVED,
        UNREVIEWED,
        ABSTAINED,
        REJECTED,
        RESTART,
        SKIP,
        ABORTED
    };


    /**
     * Workflow or Task State.
     * <p>
     */
    public enum State {
        UNSTARTED(1),
        STARTED(2),
        FINISHED(3),
        ABORTED(4);

        State(int p_intValue) {
            m_intValue = p_intValue;
        }

        public int getIntValue() {
            return m_intValue;
        }

        private int m_intValue = 0;
    }

    /**
     * Indicates what kind of Principal the Task is assigned to
     */
    public enum PrincipalType {
        UNSPECIFIED_TYPE(2),
        USER_TYPE(3),
        TITLE_TYPE(4),
        GROUP_TYPE(5);

        PrincipalType(int p_intValue) {
            m_intValue = p_intValue;
        }

        public int getIntValue() {
            return m_intValue;
        }

        private int m_intValue = 0;
    }    

    /**
     * The attributes that define a Process in the Reactor database tables
     * that are used by WFS.
     * This constructor reads all the information associated with a workflow from
     * the database tables <p>
     * It assumes that the Connection is already open and thrown an
     * exception if there's an error; closing the connection should happen
     * outside this object.
     * <p>
     * The Reactor database tables consulted by this wrapper are:<br>
     * - XWF_PROCESS<br>
     * - XWF_PROCESS_ACE<br>
     * - XWF_PROCESS_CURRENTSTATUS<br>
     * - XWF_OPERAND<br>
     *
     * @param p_realId Real id of the Process in the XWF_PROCESS table
     * @param p_dbcon A Connection to the WFS database. This object assumes
     *  that it's already open and that the application will close it outside 
     *  this object.
     */
    public Workflow60(int p_realId, Connection p_dbcon)
        throws WorkflowException, NoValueException, InstallModelException {

        m_dbcon = p_dbcon;
        m_realId = p_realId;

        try {
            createWorfklow();
        }
        catch (SQLException l_ex) {
            throw new WorkflowException(l_ex);
        }
    }

    /**
     * Determines whether the workflow evolution is serial or parallel
     * <p>
     * @return true if the workflow is serial, false if the workflow is parallel
     */
    public boolean isSerial() {
        return m_isSerial;
    }

    /**
     * Checks if the workflow object is valid for migration.
     * <p>
     * Any workflow should have atleast one approval task for it be valid for migration.
     * <p>
     * @return true if workflow is a valid object, false otherwise.
     */
    public boolean isValidForMigration() {
        
        // A workflow with only the owner task has an empty task list, so it is not migrated.
        if(this.getTasks().size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether all the approval tasks are finished.
     * <p>
     */
    public boolean areAllApprovalTasksFinished() {

        List<Task60> l_tasks = getTasks();
        boolean l_finished = true;
        // With no tasks this returns true. Callers should check isValidForMigration first.
        for (Task60 l_task : l_tasks) {
            if(l_task.getState() != State.FINISHED) {
                l_finished = false;
            }
        }
        return l_finished;
    }

    /**
     * Checks whether any approval task is aborted.
     * <p>
     */
    public boolean isAnyApprovalTaskAborted() {

        List<Task60> l_tasks = getTasks();
        boolean l_aborted = false;
        for(Task60 l_task : l_tasks) {
            if(l_task.getState() == State.ABORTED) {
                l_aborted = true;
            }
        }
        return l_aborted;
    }

    /**
     * Returns the File Entry Id associated with this workflow
     * @return The id of the file associated with this workflow
     */
    public String getFileEntryId() {
        return m_fileEntryId;
    }

    /**
     * Returns the Principal Id associated with the Owner of this workflow.
     * This may be a User Id, a Group Id, or a Title.
     *
     * @return The Principal Id associated with the Owner of this workflow
     */
    public String getOwnerPrincipalId() {
        return m_ownerPrincipalId;
    }

    /**
     * Retrieves the Owner Principal Type: User, Title, or Group
     * @return the Owner Principal Type enum
     */
    public PrincipalType getOwnerPrincipalType() {
        return m_ownerPrincipalType;
    }

    /**
     * Returns the name of this workflow
     * @return the name of this workflow
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns the instructions associated with this workflow
     * @return The instructions associated with this workflow
     */
    public String getInstructions() {
        return m_instructions;
    }

    /**
     * Returns the value of the flag indicating whether the owner is notified when the workflow progresses
     * @return The value true if the owner is notified, false otherwise
     */
    public boolean getSendProgressEmail() {
        return m_sendProgressEmail;
    }

    /**
     * Returns the Workflow start date
     * @return The Workflow start date
     */
    public Timestamp getStartDate() {
        return m_startDate;
    }

    /**
     * Returns the Workflow end date
     * @return The Workflow end date
     */
    public Timestamp getEndDate() {
        return m_endDate;
    }

    /**
     * Returns the Workflow start date as a String in reactor format
     * @return The Workflow start date or null if the workflow has not started
     */
    public String getStartDateAsString() {
        // This returns null, not the initial "", when no start date was read. The two fields are
        // only set together.
        if (m_startDate != null) {
            return m_startDateAsString;
        }
        return null;
    }

    /**
     * Returns the Workflow end date as a String in reactor format
     * @return The Workflow end date or null if the workflow has not ended
     */
    public String getEndDateAsString() {
        if (m_endDate != null) {
            return m_endDateAsString;
        }
        return null;
    }

    /**
     * Returns the workflow tasks order by their workflow addition order
     * @return tasks The workflow tasks order by their workflow addition order  
     */
    public List<Task60> getTasks() {
        // This returns the live, mutable list. Changes made by callers also affect sorting and the
        // length recalculation.
        return m_taskList;
    }

    /**
     * Returns the Owner Task
     * @return The Owner Task
     */
    public Task60 getOwnerTask() {
        return m_ownerTask;
    }

    /**
     * Returns the workflow state
     */
    public State getState() {
        return m_state;
    }

    /**
     * Converts String dates of the format yyyy-MM-dd'T'HH:mm:ss'Z' into timestamps.
     * WFS 6.0 stores dates in string format.
     *
     * @param p_date How dates are represented in XWF_PROCESS table
     */
    public static Timestamp convertReactorDate2TimeStamp(String p_date)
        throws WorkflowException {

        try {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
            // The 'Z' is a quoted literal, so the formatter's time zone is set to UTC explicitly.
            // For example, "2004-03-01T10:00:00Z" becomes 10:00 UTC.
            SimpleDateFormat l_formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            l_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date l_date = l_formatter.parse(p_date);
            return new Timestamp(l_date.getTime());
        }
        catch (ParseException l_ex) {
            throw new WorkflowException(l_ex.toString());
        }
    }

    /**
     * Converts timestamps into String dates of the format yyyy-MM-dd'T'HH:mm:ss'Z'.
     * WFS 6.0 stores dates in string format.
     *
     *@param p_timestamp A timestamp
     */
	public static String convertTimeStamp2ReactorDate(Timestamp p_timestamp) {
		// This is the inverse of convertReactorDate2TimeStamp and also formats in UTC.
		// A null timestamp throws from format.
		SimpleDateFormat l_formatter =
		 new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		l_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return l_formatter.format(p_timestamp);
	}

    /**
     * Compares two Tasks for order
     *
     * @param p_task1 A Task
     * @param p_task2 A Task
     *
     * @return -1 if Task1 order less than Task2 order;
     *         0 if Task1 order equal to Task2 order;
     *         1 if Task1 order more than Task2 order
     */
    @Override
    public int compare(Object p_task1, Object p_task2) {

        // Both arguments must be Task60; anything else throws ClassCastException.
        Task60 l_task1 = (Task60)p_task1;
        Task60 l_task2 = (Task60)p_task2;
        // This orders tasks by getTaskOrder ascending. Equal orders compare as 0, and
        // Collections.sort is stable, so ties keep their database order.
        if (l_task1.getTaskOrder() < l_task2.getTaskOrder()) return -1;
        else if (l_task1.getTaskOrder() == l_task2.getTaskOrder()) return 0;
        else if (l_task1.getTaskOrder() > l_task2.getTaskOrder()) return 1;
        return 0;
    }

    /**
     * @return this workflow's real id
     */
    public long getWorkflowRealId() {
        return m_realId;
    }

    /**
     * @return the Workflow status
     */
    public Status getStatus() {
        return m_status;
    }

    /**
     * @return true if any Task in this workflow is late, false otherwise
     */
    public boolean isLate() {

        // Only a started workflow can be late. Unstarted, finished and aborted workflows return
        // false without checking their tasks.
        if (getState() != State.STARTED) return false;

        for (Task60 l_task: getTasks()) {
            if (l_task.isLate() == true) return true;
        }
        return false;
    }

    /**
     * Checks if the workflow status is valid.
     * <p>
     * @return true if the status is valid, false otherwise.
     */
    public static boolean isStatusValid(String p_status) {

        // Matching ignores case. A null status throws NullPointerException. The file-modification
        // statuses are deliberately not valid here.
        return (p_status.equalsIgnoreCase(ABORTED_STATUS) ||
                p_status.equalsIgnoreCase(ABSTAINED_STATUS) ||
                p_status.equalsIgnoreCase(APPROVED_STATUS) ||
                p_status.equalsIgnoreCase(REJECTED_STATUS) ||
                p_status.equalsIgnoreCase(RESTART_STATUS) ||
                p_status.equalsIgnoreCase(REVIEWED_STATUS) ||
                p_status.equalsIgnoreCase(SKIP_STATUS) ||
                p_status.equalsIgnoreCase(UNAPPROVED_STATUS) ||
                p_status.equalsIgnoreCase(UNREVIEWED_STATUS));
    }

    /**
     * Converts the String status into a corresponding enum
     * @param p_status The workflow String status  
     * @return Return the workflow status in enum form
     */
    public static Status string2Status(String p_status)
        throws WorkflowException{

        // Matching ignores case, so "approved" maps to APPROVED. The constant SKIP_STATUS is
        // "SKIPPED" but maps to Status.SKIP.
        if(p_status.equalsIgnoreCase(ABORTED_STATUS)) {
            return Status.ABORTED;
        }
        else if(p_status.equalsIgnoreCase(ABSTAINED_STATUS)) {
            return Status.ABSTAINED;
        }
        else if(p_status.equalsIgnoreCase(APPROVED_STATUS)) {
            return Status.APPROVED;
        }
        else if(p_status.equalsIgnoreCase(REJECTED_STATUS)) {
            return Status.REJECTED;
        }
        else if(p_status.equalsIgnoreCase(RESTART_STATUS)) {
            return Status.RESTART;
        }
        else if(p_status.equalsIgnoreCase(REVIEWED_STATUS)) {
            return Status.REVIEWED;
        }
        else if(p_status.equalsIgnoreCase(SKIP_STATUS)) {
            return Status.SKIP;
        }
        else if(p_status.equalsIgnoreCase(UNAPPROVED_STATUS)) {
            return Status.UNAPPROVED;
        }
        else if(p_status.equalsIgnoreCase(UNREVIEWED_STATUS)) {
            return Status.UNREVIEWED;
        }
        else {
            throw new WorkflowException("Unknown status.");
        }
    }

    /**
     * Converts the int workflow or task state value into the corresponding enum.
     * @param p_state A valid workflow state int value.
     * <p>
     * @return Workflow state enum.
     */
    public static State int2State(int p_state) throws WorkflowException {

        // The int codes match State.getIntValue: 1 is UNSTARTED, 2 STARTED, 3 FINISHED and 4
        // ABORTED. Any other value throws.
        if (p_state == STATE_ABORTED) {
            return State.ABORTED;
        }
        else if (p_state == STATE_FINISHED) {
            return State.FINISHED;
        }
        else if (p_state == STATE_STARTED) {
            return State.STARTED;
        }
        else if(p_state == STATE_UNSTARTED) {
            return State.UNSTARTED;
        }
        else{
            throw new WorkflowException("Unknown state.");
        }
    }

    /**
     * Checks whether the state value is valid
     * @param p_state The workflow state to validate
     * @return true if the workflow state is valid, false otherwise
     */
    public static boolean isStateValid(int p_state) {

        return p_state == STATE_ABORTED ||
                p_state == STATE_FINISHED ||
                p_state == STATE_STARTED ||
                p_state == STATE_UNSTARTED;
    }

    /**
     * Checks if the principal type is valid in the workflow
     */
    public static boolean isPrincipalTypeValid(int p_principalType) {

        // Valid codes are 2 to 5. Code 1 and anything else are rejected.
        return p_principalType == UNSPECIFIED_TYPE ||
                p_principalType == USER_TYPE ||
                p_principalType == TITLE_TYPE ||
                p_principalType == GROUP_TYPE;
    }

    /**
     * Converts an Int Principal Type into a PrincipalType enum
     * @param p_principalType Int PrincipalType value
     */
    public static PrincipalType int2PrincipalType(int p_principalType)
        throws WorkflowException {

        // The int codes match PrincipalType.getIntValue, so a round trip through getIntValue gives
        // back the same enum.
        if(p_principalType == UNSPECIFIED_TYPE) {
            return PrincipalType.UNSPECIFIED_TYPE;
        }
        else if(p_principalType == TITLE_TYPE) {
            return PrincipalType.TITLE_TYPE;
        }
        else if(p_principalType == USER_TYPE) {
            return PrincipalType.USER_TYPE;
        }
        else if(p_principalType == GROUP_TYPE) {
            return PrincipalType.GROUP_TYPE;
        }
        else {
            throw new WorkflowException("Unknown principal type.");
        }
    }

    /**
     * Creates a Workflow by reading all the workflow properties. This method gets
     * called by the constructor
     */
    private void createWorfklow()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        // The order of these reads matters. readIsSerial needs the task list from readTasks.
        // readOwnerTask needs the serial flag and sorts again if it is set. recalculateTaskLengths
        // needs both. Any read that throws leaves the object unbuilt, because the exception
        // escapes the constructor.
        readRealidStartdateEnddateLabelState();
        readFileEntryId();
        readOwner();
        readSendProgressNotification();
        readInstructions();
        readTasks();
        readIsSerial();
        readStatus();
        readOwnerTask();
        // Runs last because it rewrites task lengths in place; it needs both the sorted task list
        // from readTasks and the serial flag from readIsSerial.
        recalculateTaskLengths();
        
        // A finished workflow whose status reads ABORTED is reported as aborted, so getState only
        // agrees with isAnyApprovalTaskAborted once this correction has been made. It depends on
        // readStatus having run first.
        if(getState() == State.FINISHED &&
                getStatus() == Status.ABORTED) {

            m_state = State.ABORTED;
        }

    }

    /**
     * Re-calculates the length of each task in a serial workflow as a running total.
     * Tasks with a negative length keep it unchanged.
     */
    private void recalculateTaskLengths() {

        List<Task60> l_tasks = getTasks();
        int l_currLen = 0;
        // Turns per-task lengths into cumulative offsets, but only for serial workflows with two
        // or more tasks. For example, lengths 2, 3 and 5 become 2, 5 and 10. Negative lengths are
        // skipped: they are neither added to the total nor changed. Calling this twice would add
        // the totals up again.
        if (isSerial() && (l_tasks.size() > 1)) {
            for(Task60 l_task : l_tasks) {
                if(l_task.getLength() >= 0) {
                    l_currLen = l_currLen + l_task.getLength();
                    l_task.changeLength(l_currLen);
                }
            }
        }
    }

    /**
     * Reads the workflow start date, end date, name and state
     * @throws WorkflowException if the database returned values are of wrong type. 
     * This exception is raised when the workflow start date is not UTC format 
     * @throws InstallModelException internal error.
     */
    private void readRealidStartdateEnddateLabelState()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        // Retrieve the workflow attributes from the XWF_PROCESS table
        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT STARTDATE, ENDDATE, LABEL, STATE "
            + "FROM XWF_PROCESS "
            + " WHERE REALID = ?");

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1,m_realId);
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                String l_startDate = l_rs.getString("STARTDATE");
                // An empty STARTDATE is treated like a NULL column. The date then stays unset and
                // getStartDateAsString returns null.
                if ("".equals(l_startDate))
                    l_startDate = null;

                if (l_startDate != null) {
                    m_startDateAsString = l_startDate;
                    // The raw string is stored before it is parsed. If parsing fails, the
                    // WorkflowException aborts construction.
                    m_startDate = convertReactorDate2TimeStamp(l_startDate);
                }

                String l_endDate = l_rs.getString("ENDDATE");
                if ("".equals(l_endDate))
                    l_endDate = null;

                if (l_endDate != null) {
                    m_endDateAsString = l_endDate;
                    m_endDate = convertReactorDate2TimeStamp(l_endDate);
                }

                String l_label = l_rs.getString("LABEL");
                if (l_label != null) {
                    m_name = ServletUtil.httpURISafe2String(l_label);
                }

                // An unknown state value aborts construction rather than defaulting. If no
                // XWF_PROCESS row matches, m_state stays null.
                int l_state = l_rs.getInt("STATE");
                if(!isStateValid(l_state)) {
                    throw new WorkflowException("Wrong workflow state value.");
                }
                m_state = int2State(l_state);
                // An aborted workflow that has a start date but no end date is given its start
                // date as its end date. After this getEndDate is non-null, but getEndDateAsString
                // still returns the empty string, because m_endDateAsString is not set here.
                if(m_state == State.ABORTED && m_startDate != null && m_endDate == null) {
                    m_endDate = m_startDate;
                }
            }
        }
        finally {
            if (l_rs != null) {
                    l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    /**
     * Checks if the workflow is serial
     * @throws WorkflowException if the workflow is corrupted
     */
    private void readIsSerial()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {
        
        // With a single task the workflow counts as serial without querying. With zero tasks the
        // query still runs.
        if (getTasks().size() == 1) {
            m_isSerial = true;
        }
        else {
            PreparedStatement l_stmt = m_dbcon.prepareStatement(
                "SELECT 1 " +
                "FROM XWF_PROCESS P " +
                "INNER JOIN XWF_CONDITIONAL_CHANGE R ON R.PROCESS = P.REALID " +
                "WHERE P.PARENT=? AND P.LABEL != ? AND R.PRECONDITION = ? AND R.CONDITIONTYPE != ?"
                );

            ResultSet l_rs = null;
            try {
                l_stmt.setLong(1,m_realId);
                // The owner activity is excluded by LABEL here, whereas readTasks and
                // readOwnerTask exclude it by DESCRIPTION.
                l_stmt.setString(2, "BRIDELIN_WORKFLOW_OWNER_ACTIVITY");
                l_stmt.setBoolean(3, true);
                l_stmt.setInt(4, 2);

                l_rs = l_stmt.executeQuery();
                // Serial means at least one non-owner child process has a conditional change with
                // PRECONDITION true and CONDITIONTYPE other than 2. Otherwise the workflow is
                // parallel.
                m_isSerial = l_rs.next();

            }
            finally {
                if (l_rs != null) {
                    l_rs.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
    }

    /**
     * Reads the workflow owner and the owner principal type
     * @throws WorkflowException if the database returned values are of wrong type
     * @throws InstallModelException internal error
     */
     private void readOwner()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT NAME, ACE_TYPE " +
            "FROM XWF_PROCESS TP, XWF_PROCESS_ACE TA " +
            "WHERE TP.REALID = TA.ASSIGNEE AND TP.REALID = ?"
        );
         
        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                m_ownerPrincipalId = l_rs.getString("NAME");
                int l_principalType = l_rs.getInt("ACE_TYPE");
                // An out-of-range ACE_TYPE does not throw. The principal id is kept and
                // m_ownerPrincipalType stays null.
                if (isPrincipalTypeValid(l_principalType)) {
                    m_ownerPrincipalType = int2PrincipalType(l_principalType);
                }
            }

            // Just checking if the Owner Principal Id has a value (it's something we'll trust is not sent empty),
            // but it's not being validated

             if (m_ownerPrincipalId == null || m_ownerPrincipalId.equals("")) {
                 throw new WorkflowException("Wrong workflow owner Principal Id");
             }
        }
        finally {
             if (l_rs != null) {
                 l_rs.close();
             }
             if (l_stmt != null) {
                 l_stmt.close();
             }
        }
     }     
     

    /**
     * Reads the workflow file entry id
     * @throws WorkflowException if the database returned values are of wrong type
     * @throws InstallModelException internal error
     */
    private void readFileEntryId()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT INDEXVALUE FROM XWF_OPERAND TOPER, XWF_PROCESS TP "
            + "WHERE TP.REALID = ? AND TOPER.PROCESS = TP.REALID AND TOPER.LABEL = ?");

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, "EID");
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                m_fileEntryId = l_rs.getString("INDEXVALUE");                
            }
            // The id starts as "", so a missing EID operand row and an empty or NULL value all
            // fail the same way.
            if ((m_fileEntryId == null) || m_fileEntryId.equals("")) {
                throw new WorkflowException("Wrong File Entry Id.");
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }


    /**
     * Reads the workflow send progress notification flag indicating whether the workflow owner
     * is notified when the workflow is progressing
     * @throws WorkflowException if the database returned values are of wrong type
     * @throws InstallModelException internal error
     */
    private void readSendProgressNotification()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT INDEXVALUE FROM XWF_OPERAND TOPER, XWF_PROCESS TP "
            + "WHERE TP.REALID = ? AND TOPER.PROCESS = TP.REALID AND TOPER.LABEL=?");

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, "OWNER_PROGRESS_NOTIFICATION");
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                // Only the exact lowercase string "true" enables the flag. A NULL INDEXVALUE would
                // throw a NullPointerException here.
                m_sendProgressEmail = (l_rs.getString("INDEXVALUE")).equals("true");
            }
            else {
                m_sendProgressEmail = false;
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    /**
     * Reads the workflow instructions
     * @throws WorkflowException if the database returned values are of wrong type
     * @throws InstallModelException internal error
     */
    private void readInstructions()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT INDEXVALUE FROM XWF_OPERAND TOPER, XWF_PROCESS TP "
            + "WHERE TP.REALID = ? AND TOPER.PROCESS = TP.REALID AND TOPER.LABEL=?");

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, "INSTRUCTIONS_OPERAND");
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                // If no INSTRUCTIONS_OPERAND row exists, the instructions stay "" rather than
                // null.
                m_instructions = l_rs.getString("INDEXVALUE");
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    /**
     * Loads the workflow task which are not the owner task.
     * <p>
     * @throws WorkflowException if the database values are corrupted.
     * @throws InstallModelException internal error
     */
    private void readTasks()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT REALID FROM XWF_PROCESS WHERE PARENT = ? AND DESCRIPTION != ?"
        );

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, "BRIDELIN_WORKFLOW_OWNER_ACTIVITY");
            l_rs = l_stmt.executeQuery();
            while(l_rs.next()) {
                // Each Task60 is built on the same open connection while this result set is still
                // open, so the driver must allow nested statements.
                m_taskList.add(new Task60(l_rs.getInt("REALID"), m_dbcon));
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }

       // The list is sorted by task order right after loading, so callers see it in addition
       // order. readOwnerTask sorts again only when the workflow is serial, which leaves the same
       // order.
       sortTasks();
    }

    /**
     * Reads the owner task
     * @throws WorkflowException if the owner task is not found
     * @throws InstallModelException internal error
     */
    private void readOwnerTask()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT REALID FROM XWF_PROCESS WHERE PARENT = ? AND DESCRIPTION = ?"
        );

        ResultSet l_rs = null;
        try {
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, "BRIDELIN_WORKFLOW_OWNER_ACTIVITY");

            l_rs = l_stmt.executeQuery();
            if (l_rs.next()) {
                m_ownerTask = new Task60(l_rs.getInt("REALID"), m_dbcon);
            }
            else {
                throw new WorkflowException("Owner Task not found.");
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
        if(isSerial()) {
           sortTasks();
        }
    }

    /**
     * Sorts tasks order by their workflow addition order
     */
    private void sortTasks() {
        Collections.sort(getTasks(), this);
    }

    /**
     * Reads the workflow status
     * @throws WorkflowException if the database returned values are of wrong type
     * @throws InstallModelException internal error
     */
    private void readStatus()
        throws SQLException, WorkflowException, NoValueException, InstallModelException {

        // Retrieve the current status label of the workflow, ignoring the file modification statuses
        PreparedStatement l_stmt = m_dbcon.prepareStatement(
            "SELECT TS.LABEL FROM XWF_PROCESS TP, XWF_PROCESS_CURRENTSTATUS TC, XWF_STATUS TS "
            + "WHERE TP.REALID = TC.PROCESS AND TC.STATUS = TS.REALID AND TP.REALID= ? "
            + "AND TS.LABEL != ? AND TS.LABEL !=?");

        ResultSet l_rs = null;
        try {
            // The two file-modification statuses are filtered out in SQL because isStatusValid and
            // string2Status do not recognise them and would throw.
            l_stmt.setLong(1, m_realId);
            l_stmt.setString(2, FILE_UNMODIFIED_STATUS);
            l_stmt.setString(3, FILE_MODIFIED_STATUS);
            l_rs = l_stmt.executeQuery();

            // Only the first matching status row is used. If there is none, m_status stays null
            // and the aborted correction in createWorfklow does not apply.
            if (l_rs.next()) {
                String l_status = l_rs.getString("LABEL");
                if(!isStatusValid(l_status)) {
                    throw new WorkflowException("Wrong task status");
                }
                m_status = string2Status(l_status);
            }
        }
        finally {
            if (l_rs != null) {
                l_rs.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    ///////////////////////////////////
    // Internal Persistent Variables //
    ///////////////////////////////////
    
    private boolean   m_isSerial = false;
    /**
     * Strings default to "" rather than null. Several readers depend on this to detect rows that
     * are missing.
     */
    private String    m_fileEntryId = "";
    private String    m_ownerPrincipalId = "";
    private String    m_name = "";
    private String    m_instructions = "";
    private boolean   m_sendProgressEmail = false;
    private Timestamp m_startDate = null;
    private String    m_startDateAsString = "";
    private Timestamp m_endDate = null;
    private String    m_endDateAsString = "";
    private ArrayList<Task60> m_taskList = new ArrayList<Task60>();
    private Task60 m_ownerTask = null;
    private Connection m_dbcon = null;
    private long m_realId = -1;
    /**
     * The state, status and principal type stay null if their rows are missing or their principal
     * type is invalid.
     */
    private State m_state;
    private Status m_status;
    private PrincipalType m_ownerPrincipalType;
}
