/*
 * Reads a workflow template's activity graph straight from the XWF_* tables over a caller-supplied
 * JDBC connection, for use during migration. getPreconditions and findFirstActivityId run the same
 * subquery, which picks out activities holding a precondition whose after-finish condition targets
 * a sibling under the same root; the first returns target-to-activity pairs and the second
 * excludes those activities to find a starting one. getAllActivities lists the root's activities
 * ordered by a value taken from each label, and getActivityByRealId builds an Activity from one
 * activity's access entry and TIMER operand. Each method opens and closes its own statement and
 * result set, sharing no state, so they can be called in any order.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateMigrator
{

    /**
     * Returns a map keyed by the decimal string of each target process id, with the id of the
     * activity holding the precondition as value. Because put overwrites, a target reached from
     * several activities keeps only the last row read, and no ORDER BY fixes which one that is.
     */
    public static Map<String, Long> getPreconditions(long p_rootId, Connection p_dbcon) throws java.sql.SQLException,
            NoValueException, InstallModelException
    {
        PreparedStatement l_prepStmt = p_dbcon.prepareStatement("SELECT DISTINCT PRECONDITION.PROCESS, "
                + "AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS FROM XWF_CONDITIONAL_CHANGE PRECONDITION "
                + "INNER JOIN XWF_PROCESS ACTIVITY ON (PRECONDITION.PROCESS = ACTIVITY.REALID) "
                + "INNER JOIN XWF_CONDITIONAL_CHANGE AFTER_FINISH_CONDITION ON (PRECONDITION.REALID = AFTER_FINISH_CONDITION.PARENT) "
                + "WHERE ACTIVITY.PARENT = ? AND PRECONDITION.PRECONDITION = ? " + "AND AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS IN "
                + "(SELECT XWF_PROCESS.REALID FROM XWF_PROCESS WHERE XWF_PROCESS.PARENT = ?) " + "AND AFTER_FINISH_CONDITION.CONDITIONTYPE = 2 "
                + "AND AFTER_FINISH_CONDITION.CONDITIONTARGETSTATE = 3");
        // The root id is bound twice, so both the preconditioned activity and the target of its
        // after-finish condition must be children of the same root.
        l_prepStmt.setLong(1, p_rootId);
        l_prepStmt.setBoolean(2, true);
        l_prepStmt.setLong(3, p_rootId);

        Map l_nextActivity = new HashMap();
        ResultSet l_rs = null;
        try
        {
            l_rs = l_prepStmt.executeQuery();
            while (l_rs.next())
            {
                l_nextActivity.put(String.valueOf(l_rs.getLong("CONDITIONTARGETPROCESS")), l_rs.getLong("PROCESS"));
            }
        }
        finally
        {
            if (l_rs != null)
                l_rs.close();
            if (l_prepStmt != null)
                l_prepStmt.close();
        }

        return l_nextActivity;
    }

    /**
     * Returns 0 when every non-owner child of the root holds such a precondition, or when the root
     * has no children. If several qualify, the first row the database returns is used, since the
     * query has no ORDER BY.
     */
    public static long findFirstActivityId(long p_rootId, Connection p_dbcon) throws java.sql.SQLException, NoValueException,
            InstallModelException
    {
        PreparedStatement l_prepStmt = p_dbcon.prepareStatement("SELECT XWF_PROCESS.REALID FROM XWF_PROCESS "
                + "WHERE XWF_PROCESS.PARENT = ? " + "AND XWF_PROCESS.DESCRIPTION <> 'BRIDELIN_WORKFLOW_OWNER_ACTIVITY' "
                + "AND XWF_PROCESS.REALID NOT IN ( " + "SELECT DISTINCT PRECONDITION.PROCESS "
                + "FROM XWF_CONDITIONAL_CHANGE PRECONDITION " + "INNER JOIN XWF_PROCESS ACTIVITY ON (PRECONDITION.PROCESS = ACTIVITY.REALID) "
                + "INNER JOIN XWF_CONDITIONAL_CHANGE AFTER_FINISH_CONDITION ON (PRECONDITION.REALID = AFTER_FINISH_CONDITION.PARENT) "
                + "WHERE  ACTIVITY.PARENT = ? AND PRECONDITION.PRECONDITION = ? "
                + "AND AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS IN (SELECT XWF_PROCESS.REALID FROM XWF_PROCESS WHERE XWF_PROCESS.PARENT = ?) "
                + "AND AFTER_FINISH_CONDITION.CONDITIONTYPE = 2 " + "AND AFTER_FINISH_CONDITION.CONDITIONTARGETSTATE = 3)");

        // The placeholders run parent, subquery parent, precondition flag, then target parent, so
        // the boolean sits third here, unlike getPreconditions where it is second.
        l_prepStmt.setLong(1, p_rootId);
        l_prepStmt.setLong(2, p_rootId);
        l_prepStmt.setBoolean(3, true);
        l_prepStmt.setLong(4, p_rootId);

        ResultSet l_rs = null;
        try
        {
            l_rs = l_prepStmt.executeQuery();
            if (l_rs.next() == false)
                return 0;

            return l_rs.getLong("REALID");
        }
        finally
        {
            if (l_rs != null)
                l_rs.close();
            if (l_prepStmt != null)
                l_prepStmt.close();
        }
    }

    /**
     * Both joins are inner, so an activity with no access entry or no TIMER operand yields no row.
     * The Activity is then left with false flags, zero due days and a null actor.
     */
    public static Activity getActivityByRealId(long p_realId, Connection p_dbcon) throws java.sql.SQLException, WorkflowException,
            NoValueException, InstallModelException
    {
        PreparedStatement l_prepStmt = p_dbcon.prepareStatement("SELECT ACTIVITY.REALID, ACTIVITY.DESCRIPTION, ACE.NAME, OPERAND.INDEXVALUE, ACE.ACE_TYPE "
                + "FROM XWF_PROCESS_ACE ACE " + "INNER JOIN XWF_PROCESS ACTIVITY ON (ACE.ASSIGNEE = ACTIVITY.REALID) "
                + "INNER JOIN XWF_OPERAND OPERAND ON (ACTIVITY.REALID = OPERAND.PROCESS) " + "WHERE ACTIVITY.REALID = ? AND OPERAND.LABEL = ?");
        l_prepStmt.setLong(1, p_realId);
        l_prepStmt.setString(2, "TIMER");

        ResultSet l_rsActivity = null;

        try
        {
            l_rsActivity = l_prepStmt.executeQuery();

            // The constructor advances the result set itself, so only the first matching row
            // counts even when the activity has several access entries.
            return new Activity(l_rsActivity);
        }
        finally
        {
            if (l_rsActivity != null)
                l_rsActivity.close();
            if (l_prepStmt != null)
                l_prepStmt.close();
        }
    }

    /**
     * Owner activities are filtered out as in findFirstActivityId, so ids from the two methods are
     * drawn from the same set.
     */
    public static List<Long> getAllActivities(long p_rootId, Connection p_dbcon) throws SQLException, WorkflowException,
            NoValueException, InstallModelException
    {
        List<Long> l_activities = new ArrayList<Long>();
        List<ActivityOrderData> l_sortData = new ArrayList<ActivityOrderData>();

        PreparedStatement l_stmt = null;
        ResultSet l_rs = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement("SELECT REALID, LABEL FROM XWF_PROCESS "
                    + "WHERE XWF_PROCESS.PARENT = ? AND XWF_PROCESS.DESCRIPTION <> 'BRIDELIN_WORKFLOW_OWNER_ACTIVITY'");
            l_stmt.setLong(1, p_rootId);
            l_rs = l_stmt.executeQuery();

            while (l_rs.next())
            {
                long l_activityId = l_rs.getLong("REALID");
                String l_label = l_rs.getString("LABEL");

                ActivityOrderData l_ord = new ActivityOrderData();
                l_ord.m_order = Task60.getTaskOrderFromLabel(l_label);
                l_ord.m_realId = l_activityId;

                l_sortData.add(l_ord);
            }

            // Collections.sort is stable, so activities whose labels give equal order values keep
            // the row order the query returned.
            Collections.sort(l_sortData, new ActivityOrderComparator());

            for (ActivityOrderData l_element : l_sortData)
            {
                l_activities.add(l_element.m_realId);
            }
        }
        finally
        {
            if (l_rs != null)
                l_rs.close();
            if (l_stmt != null)
                l_stmt.close();
        }

        return l_activities;
    }

    /**
     * Pairs an activity id with its label-derived order value so the ids can be sorted without
     * querying again.
     */
    private static class ActivityOrderData
    {
        public long m_realId;
        public int m_order;
        
        public ActivityOrderData()
        {
        }
    }
    
    private static class ActivityOrderComparator implements Comparator<ActivityOrderData>
    {
        public int compare(ActivityOrderData p_act1, ActivityOrderData p_act2)
        {
            int l_ret = 0;

            // Compares explicitly rather than returning the difference of the two orders, which
            // could overflow int for values of opposite sign and far apart.
            if (p_act1.m_order < p_act2.m_order)
                l_ret = -1;
            else if (p_act1.m_order > p_act2.m_order)
                l_ret = 1;

            return l_ret;
        }
    }
    
    /**
     * Holds the per-activity settings read by getActivityByRealId. The flags come from substrings
     * of the DESCRIPTION column and the due days come from the TIMER operand's index value.
     */
    public static class Activity
    {
        private ActorValue actorValue;
        private boolean mandatory;
        private boolean review;
        private int dueDays;

        /**
         * A null or empty result set leaves every field at its default; no exception is raised for
         * a missing row.
         */
        Activity(ResultSet p_rs) throws SQLException, WorkflowException
        {
            if (p_rs != null)
            {
                if (p_rs.next())
                {
                    String label = p_rs.getString("DESCRIPTION");
                    this.setMandatory(label);
                    this.setReview(label);
                    this.setActorValue(p_rs.getString("NAME"), p_rs.getInt("ACE_TYPE"));
                    this.setDueDays(p_rs.getInt("INDEXVALUE"));
                }
            }
        }

        ActorValue getActorValue()
        {
            return actorValue;
        }

        void setActorValue(ActorValue actorValue)
        {
            this.actorValue = actorValue;
        }

        /**
         * Maps the stored ACE_TYPE codes 3, 4 and 5 to USER, ABILITY and GROUP actor values; for
         * example a row with ACE_TYPE 4 and NAME "x" gives an ABILITY actor named x.
         */
        void setActorValue(String p_value, int p_type) throws WorkflowException
        {
            switch (p_type) {
            case 3: this.actorValue = ValueFactory.createActorValue(p_value, "USER");
            break;

            case 4: this.actorValue = ValueFactory.createActorValue(p_value, "ABILITY");
            break;

            case 5: this.actorValue = ValueFactory.createActorValue(p_value, "GROUP");
            break;

            // Any other code aborts construction of the whole Activity, so one bad row makes
            // getActivityByRealId throw WorkflowException.
            default: throw new WorkflowException("Invalid ACE_TYPE encountered in XWFN_PROCES_ACE table");
            }
        }

        boolean isMandatory()
        {
            return mandatory;
        }

        void setMandatory(boolean mandatory)
        {
            this.mandatory = mandatory;
        }

        /**
         * Matching is a case-sensitive substring test, so a description such as "MANDATORY_REVIEW"
         * sets both this flag and review, while a null description leaves the flag unchanged.
         */
        void setMandatory(String p_label)
        {
            if (p_label != null)
                this.mandatory = (p_label.indexOf("MANDATORY")) != -1;
        }

        boolean isReview()
        {
            return review;
        }

        void setReview(boolean review)
        {
            this.review = review;
        }

        void setReview(String p_label)
        {
            if (p_label != null)
                this.review = (p_label.indexOf("REVIEW")) != -1;
        }

        int getDueDays()
        {
            return dueDays;
        }

        /**
         * Any negative stored value is replaced by 999, so an index value of -1 becomes 999 days,
         * while zero and positive values are kept as given.
         */
        void setDueDays(int p_dueDays)
        {
            this.dueDays = p_dueDays;

            if (this.dueDays < 0)
                this.dueDays = 999;
        }
    }

    static {
        // Registers this class's version identifier string with ClassVersionCache once, when the
        // class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/TemplateMigrator.java#13 $");
    }
}
