package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Class which represents tasks in old workflow model.
 * Partially covers functionality of Task object in old workflow model
 * 
 */
public class Task60
{
	// ____________________________________ Task60 FIELDS BEGIN

	/**
	 * whether task is Approval type 
	 */
	private boolean m_isApproval = false;

	/**
	 * whether task is a mandatory one
	 */
	private boolean m_isMandatory = false;

	/**
	 * whether task is an owner activity
	 **/
	private boolean m_isOwnerActivity = false;

	/**
	 * Start date of activity
	 */
	private Timestamp m_startDate = null;

	/**
	 * End date of activity
	 */
	private Timestamp m_endDate = null;

	/** 
	 * String representation of start date
	 */
	private String m_startDateAsString = "";

	/** 
	 * String representation of end date
	 */
	private String m_endDateAsString = "";

	/**
	 * Length of activity
	 */
	private int m_length = -1;

	/**
	 * state of the task
	 */
	private Workflow60.State m_state;

	/**
	 * Status
	 */
	private Workflow60.Status m_status;

	/**
	 * flag if activity is late
	 */
	private boolean m_isLate = false;

	/**
	 * Comment assigned to task
	 */
	private String m_comment = "";

	/**
	 * ID of executor assigned to the activity
	 */
	private String m_exectutorPrincipalId = "";

	/** 
	 * Principal type of executor assigned to the activity
	 */
	private Workflow60.PrincipalType m_executorPrincipalType;

	/** Connection on wfs database */
	private Connection m_dbcon = null;

	/** Real task id */
	private long m_realId = -1;

	/** Task order */
	private int m_taskOrder = -1;

	// ____________________________________ Task60 FIELDS END

	/**
	 * Creates object wrapping data of task from old reactor workflow model.
	 * 
	 * @param p_realId
	 *            real Id of task
	 * @param p_dbcon
	 *            database connection
	 * @exception SQLException
	 *                if problem with connection, reading data occurs
	 * @exception WorkflowException
	 *                if wrong data for task were read
	 * @exception NoValueException
	 *                thrown in case of data not found
	 * @exception InstallModelException
	 *                if database model is not installed
	 */
	public Task60(long p_realId, Connection p_dbcon) throws SQLException, WorkflowException, NoValueException,
			InstallModelException
	{
		m_dbcon = p_dbcon;
		m_realId = p_realId;
		createTask();
	}

	/** 
	 * Returns whether task is approval
	 * 
	 */
	public boolean isApproval()
	{
		return m_isApproval;
	}

	/** 
	 * Returns whether task is mandatory
	 * 
	 */
	public boolean isMandatory()
	{
		return m_isMandatory;
	}

	/** 
	 * Returns whether task is an owner activity
	 * 
	 */
	public boolean isOwnerActivity()
	{
		return m_isOwnerActivity;
	}

	/** 
	 * Returns start date
	 */
	public Timestamp getStartDate()
	{
		return m_startDate;
	}

	/** 
	 * Returns end date
	 */
	public Timestamp getEndDate()
	{
		return m_endDate;
	}

	/** 
	 * Returns start date as string
	 */
	public String getStartDateAsString()
	{
		if (m_startDate != null)
			return m_startDateAsString;
		return null;
	}

	/** 
	 * Returns end date as string
	 */
	public String getEndDateAsString()
	{
		if (m_endDate != null)
			return m_endDateAsString;
		return null;
	}

	/**
	 * This method sets new length (in days) for activity
	 * 
	 * @param p_newLength
	 */
	public void changeLength(int p_newLength)
	{
		m_length = p_newLength;
	}

	/** 
	 * Returns length of activity (for XWF_OPERAND with label = TIMER)
	 */
	public int getLength()
	{
		return m_length;
	}

	/** 
	 * Returns state of task
	 */
	public Workflow60.State getState()
	{
		return m_state;
	}

	/** 
	 * Returns status of task
	 */
	public Workflow60.Status getStatus()
	{
		return m_status;
	}

	/**
	 * Returns whether task is late
	 */
	public boolean isLate()
	{
		return m_isLate;
	}

	/**
	 * Returns comment
	 */
	public String getComment()
	{
		return m_comment;
	}

	/**
	 * Returns task executor principal ID. (From field label XWF_PROCESS)
	 */
	public String getExecutorPrincipalId()
	{
		return m_exectutorPrincipalId;
	}

	/**
	 * Returns task order  
	 */
	public int getTaskOrder()
	{
		return m_taskOrder;
	}

	/**
	 * Returns principal type  (User,Role, Group)
	 */
	public Workflow60.PrincipalType getExecutorPrincipalType()
	{
		return m_executorPrincipalType;
	}

	/**
	 * For a given label it returns task order based on label text.
	 * 
	 * @param p_label
	 *            text label of task (participant)
	 * @throws WorkflowException
	 *             - thrown in case of inconsistency in label structure.
	 */
	protected static int getTaskOrderFromLabel(String p_label) throws WorkflowException
	{
		if (p_label != null)
		{
			// The last dash splits the label, so a principal id may itself contain dashes:
			// "jo-smith-3" gives order 3 and principal "jo-smith".
			int l_dashPosition = p_label.lastIndexOf("-");
			// The upper-bound test always holds; a trailing dash leaves an empty order string,
			// which Integer.valueOf rejects and which ends in the "Can not interpret" error.
			if (l_dashPosition >= 0 && l_dashPosition < p_label.length())
			{
				String l_taskOrderInString = p_label.substring(l_dashPosition + 1);
				try
				{
					// Leading "+" or "-" signs are accepted, so "user--2" yields order -2.
					return Integer.valueOf(l_taskOrderInString);
				}
				catch (NumberFormatException l_nfe)
				{
					throw new WorkflowException(
							"Task60:144 Can not interpret task order.Label: \"" + p_label + "\" "
									+ "Task order: \"" + l_taskOrderInString + "\"");
				}
			}
			throw new WorkflowException(
					"Task60:136 Task order can not be resolved. " + "Dashposition: " + l_dashPosition
							+ " Label: \"" + p_label + "\"");
		}
		throw new WorkflowException("Task60:149 Label can not be null.");
	}

	//_____________________________ PRIVATE METHODS

	/** 
	 * Method reads the data about task from database and stores necessary attributes as its own fields.
	 * @throws NoValueException
	 * @throws InstallModelException
	 **/
	private void createTask() throws SQLException, WorkflowException, NoValueException, InstallModelException
	{
		// The order matters: readIsLate reads m_state, m_startDate and m_length, so it must run
		// after the first two reads.
		readIsApprovalIsMandatoryStateLabelStartDateEndDate();

		readLength();

		readIsLate();

		readComment();

		readStatus();

		readExecutorPrincipalType();
	}

	/**
	 * Method finds in database in XWF_PROCESS table value of column DESCRIPTION for task. 
	 * Regarding its value it sets values of fields IsApproval and IsMandatory
	 * Sets fields StartDate and EndDate
	 */
	private void readIsApprovalIsMandatoryStateLabelStartDateEndDate() throws SQLException, WorkflowException,
			NoValueException, InstallModelException
	{
		PreparedStatement l_stmt = m_dbcon
				.prepareStatement("SELECT DESCRIPTION, STATE, LABEL "
						+
						", STARTDATE, ENDDATE FROM XWF_PROCESS WHERE REALID = ?");
		ResultSet l_rs = null;
		try
		{
			l_stmt.setLong(1, m_realId);
			l_rs = l_stmt.executeQuery();
			String l_taskType = "";
			// If no row matches the real id, no fields are set and no error is raised; state stays
			// null, which makes readIsLate report not late.
			if (l_rs.next())
			{
				l_taskType = l_rs.getString("DESCRIPTION");
				// equals is called on the column value, so a NULL DESCRIPTION throws
				// NullPointerException instead of WorkflowException.
				if (l_taskType.equals("BRIDELIN_WORKFLOW_OPTIONAL_APPROVAL"))
				{
					m_isApproval = true;
					m_isMandatory = false;
				}
				else if (l_taskType.equals("BRIDELIN_WORKFLOW_OPTIONAL_REVIEW"))
				{
					m_isApproval = false;
					m_isMandatory = false;
				}
				else if (l_taskType.equals("BRIDELIN_WORKFLOW_MANDATORY_APPROVAL"))
				{
					m_isApproval = true;
					m_isMandatory = true;
				}
				else if (l_taskType.equals("BRIDELIN_WORKFLOW_MANDATORY_REVIEW"))
				{
					m_isApproval = false;
					m_isMandatory = true;
				}
				else if (l_taskType.equals("BRIDELIN_WORKFLOW_OWNER_ACTIVITY"))
				{
					// An owner activity keeps isApproval and isMandatory false and, as checked
					// below, is never parsed for label, order or principal.
					m_isOwnerActivity = true;
				}
				else
				{
					throw new WorkflowException("Wrong task type");
				}

				// setting StartDate and EndDate
				String l_startDate = l_rs.getString("STARTDATE");
				if (l_startDate != null)
				{
					m_startDateAsString = l_startDate;
					m_startDate = Workflow60.convertReactorDate2TimeStamp(l_startDate);
				}

				String l_endDate = l_rs.getString("ENDDATE");
				if (l_endDate != null)
				{
					m_endDateAsString = l_endDate;
					m_endDate = Workflow60.convertReactorDate2TimeStamp(l_endDate);
				}

				int l_state = l_rs.getInt("STATE");
				if (!Workflow60.isStateValid(l_state))
				{
					throw new WorkflowException("Wrong task state value");
				}

				m_state = Workflow60.int2State(l_state);

				// This normalisation relies on the dates already being read above; moving it
				// earlier would see null dates and always downgrade to UNSTARTED.
				if (m_state == Workflow60.State.ABORTED)
				{
					/*
					 * An aborted task that was never started is treated as unstarted.
					 * An aborted task that was started but has no end date gets
					 * its start date as end date, so it is fully aborted.
					 */
					if (m_startDate == null)
					{
						m_state = Workflow60.State.UNSTARTED;
					}
					else
					{
						if (l_endDate == null)
						{
							// m_endDateAsString stays empty here, so getEndDateAsString returns ""
							// while getEndDate returns the start timestamp.
							m_endDate = m_startDate;
						}
					}
				}

				//setting Label and TaskOrder
				String l_label = l_rs.getString("LABEL");
				if (l_label != null && !isOwnerActivity()) // if not ownerActivity
				{
					// This throws for a malformed label, so the dash checks below can only fail on
					// an empty principal part, for example "-4".
					m_taskOrder = getTaskOrderFromLabel(l_label);

					int l_dashPosition = l_label.lastIndexOf("-");
					if (l_dashPosition >= 0 && l_dashPosition < l_label.length())
					{
						m_exectutorPrincipalId = l_label.substring(0, l_dashPosition);
						if (m_exectutorPrincipalId.length() == 0)
						{
							throw new WorkflowException(
									"Task60:245 Principal id can not be empty. Label: \"" + l_label + "\"");
						}
					}
					else
					{
						throw new WorkflowException(
								"Task60:239 Principal id and task order can not be resolved. Dashposition: "
										+ l_dashPosition + " Label: \"" + l_label + "\"");
					}
				}
			}
		}
		finally
		{
			if (l_rs != null)
			{
				l_rs.close();
			}
			if (l_stmt != null)
			{
				l_stmt.close();
			}
		}
	}

	/**
	 * Method finds in database in XWF_OPERAND table value of column INDEXVALUE for task. 
	 * Regarding its value, it sets value of field Length 
	 */
	private void readLength() throws SQLException, WorkflowException, NoValueException, InstallModelException
	{
		PreparedStatement l_stmt = m_dbcon.prepareStatement("SELECT INDEXVALUE FROM XWF_OPERAND TOPER, "
				+
				"XWF_PROCESS TP WHERE TP.REALID = ? AND TOPER.PROCESS = TP.REALID AND TOPER.LABEL=?");
		ResultSet l_rs = null;
		try
		{
			l_stmt.setLong(1, m_realId);
			l_stmt.setString(2, "TIMER");
			l_rs = l_stmt.executeQuery();
			if (l_rs.next())
			{
				// setting Length 
				m_length = Integer.valueOf(l_rs.getString("INDEXVALUE"));
				// UNLIMITED TIMER 
				if (m_length < 0)
				{
					m_length = 999;
				}
			}
		}
		finally
		{
			if (l_rs != null)
			{
				l_rs.close();
			}
			if (l_stmt != null)
			{
				l_stmt.close();
			}
		}
	}

	/** 
	 * Method tells if task is late.
	 */
	private void readIsLate()
	{
		// check only started tasks
		if (getState() != Workflow60.State.STARTED)
		{
			m_isLate = false;
			return;
		}
		// if negative one or starter date is null there is sign that it will 
		// not be expired ever
		if (getLength() == -1 || getStartDate() == null)
		{
			m_isLate = false;
		}
		else
		{
			Timestamp l_startDate = getStartDate();
			GregorianCalendar l_calendar = new GregorianCalendar();
			l_calendar.setTimeInMillis(l_startDate.getTime());
			// Example: a task started on the 1st with length 10 counts as late once the current
			// time passes the same clock time on the 11th; adding to DAY_OF_MONTH rolls over into
			// the next month.
			l_calendar.add(Calendar.DAY_OF_MONTH, m_length);
			// if end date of action would be before now, flag is set 
			if (l_calendar.before(new GregorianCalendar()))
			{
				m_isLate = true;
			}
			else
			{
				m_isLate = false;
			}
		}
	}

	/**
	 * Method finds in database value of column INDEXVALUE for task. 
	 * Regarding its value, it sets value of field Comment
	 **/
	private void readComment() throws SQLException, WorkflowException, NoValueException, InstallModelException
	{
		PreparedStatement l_stmt = m_dbcon
				.prepareStatement("SELECT TOPER.INDEXVALUE FROM XWF_OPERAND TOPER, "
						+
						"XWF_PROCESS TP WHERE TP.REALID = ? AND TOPER.PROCESS = TP.REALID AND " +
						"TOPER.LABEL= ?");
		ResultSet l_rs = null;
		try
		{
			l_stmt.setLong(1, m_realId);
			l_stmt.setString(2, "COMMENT");
			l_rs = l_stmt.executeQuery();
			if (l_rs.next())
			{
				String l_comment = l_rs.getString("INDEXVALUE");
				if (l_comment != null)
				{
					m_comment = l_comment;
				}
			}
		}
		finally
		{
			if (l_rs != null)
			{
				l_rs.close();
			}
			if (l_stmt != null)
			{
				l_stmt.close();
			}
		}
	}

	/**
	 * Method finds in database value of column name for status. 
	 * Regarding its value, it sets value of field Status
	 **/
	private void readStatus() throws SQLException, WorkflowException, NoValueException, InstallModelException
	{
		PreparedStatement l_stmt = m_dbcon
				.prepareStatement("SELECT TS.LABEL FROM XWF_PROCESS TP, XWF_PROCESS_CURRENTSTATUS TC, "
						+ "XWF_STATUS TS WHERE TP.REALID = TC.PROCESS AND TC.STATUS = TS.REALID AND "
						+ "TP.REALID= ? AND TS.LABEL != ? AND TS.LABEL !=?");
		ResultSet l_rs = null;
		try
		{
			l_stmt.setLong(1, m_realId);
			// The file-modified markers are excluded so that they never take part in choosing the
			// task status.
			l_stmt.setString(2, "FILE_UNMODIFIED");
			l_stmt.setString(3, "FILE_MODIFIED");
			l_rs = l_stmt.executeQuery();
			// there is possible situation that there are more labels to task 
			// therefore check for "heaviness" of status begins only after reading all labels for task
			Set<Workflow60.Status> l_statusSet = new HashSet<Workflow60.Status>();
			while (l_rs.next())
			{
				String l_status = l_rs.getString("LABEL");
				if (!Workflow60.isStatusValid(l_status))
				{
					throw new WorkflowException(
							Task60.class.getName()
									+ ":293 Wrong task status."
									+ " Task Id = "
									+ m_realId
									+ " status "
									+ l_status
					);
				}
				l_statusSet.add(Workflow60.string2Status(l_status));
			}

			// A task with no remaining status row leaves the status null, and callers must accept
			// that.
			if (l_statusSet.isEmpty())
			{
				m_status = null;
			}
			else if (l_statusSet.size() == 1)
			{
				m_status = l_statusSet.iterator().next();
			}
			else
			{
				// there are more labels
				// there will be heaviest status only taken 
				if (l_statusSet.contains(Workflow60.Status.ABORTED))
				{
					m_status = Workflow60.Status.ABORTED;
				}
				else if (l_statusSet.contains(Workflow60.Status.APPROVED))
				{
					m_status = Workflow60.Status.APPROVED;
				}
				else if (l_statusSet.contains(Workflow60.Status.REVIEWED))
				{
					m_status = Workflow60.Status.REVIEWED;
				}
				else if (l_statusSet.contains(Workflow60.Status.ABSTAINED))
				{
					m_status = Workflow60.Status.ABSTAINED;
				}
				else if (l_statusSet.contains(Workflow60.Status.SKIP))
				{
					m_status = Workflow60.Status.SKIP;
				}
				else if (l_statusSet.contains(Workflow60.Status.REJECTED))
				{
					m_status = Workflow60.Status.REJECTED;
				}
				else if (l_statusSet.contains(Workflow60.Status.UNAPPROVED))
				{
					m_status = Workflow60.Status.UNAPPROVED;
				}
				else if (l_statusSet.contains(Workflow60.Status.UNREVIEWED))
				{
					m_status = Workflow60.Status.UNREVIEWED;
				}
				else if (l_statusSet.contains(Workflow60.Status.RESTART))
				{
					m_status = Workflow60.Status.RESTART;
				}
				else
				{
					// This is reached only if the set holds two or more statuses, none of which is
					// in the list above.
					throw new WorkflowException(Task60.class.getName()
							+ ":364 Unknown task status."
							+ " Task Id = "
							+ m_realId);
				}
			}
		}
		finally
		{
			if (l_rs != null)
			{
				l_rs.close();
			}
			if (l_stmt != null)
			{
				l_stmt.close();
			}
		}
	}

	/**
	 * Method finds in database principal type of task.
	 * It finds executor of activity for task and his principal type. 
	 **/
	private void readExecutorPrincipalType() throws SQLException, WorkflowException, NoValueException,
			InstallModelException
	{
		PreparedStatement l_stmt = m_dbcon
				.prepareStatement("SELECT ACE_TYPE FROM XWF_PROCESS TP, XWF_PROCESS_ACE TA WHERE "
						+
						"TP.REALID = TA.ASSIGNEE AND TP.REALID = ?");
		ResultSet l_rs = null;
		try
		{
			l_stmt.setLong(1, m_realId);
			l_rs = l_stmt.executeQuery();
			// Only the first ACE row is used; an invalid type is skipped quietly and leaves the
			// principal type null rather than failing.
			if (l_rs.next())
			{
				int l_principalType = l_rs.getInt("ACE_TYPE");
				if (Workflow60.isPrincipalTypeValid(l_principalType))
				{
					m_executorPrincipalType = Workflow60.int2PrincipalType(l_principalType);
				}
			}
		}
		finally
		{
			if (l_rs != null)
			{
				l_rs.close();
			}
			if (l_stmt != null)
			{
				l_stmt.close();
			}
		}
	}

	//==========================================================
	//Versioning - DO NOT REMOVE 
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/Task60.java#12 $");
	}
	//==========================================================
}
