package com.bridelin.workflow.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.installer.install.Installer;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The 6.0 to 7.0 upgrade's abort of running workflows, on temporary tables of the local PostgreSQL.
 */
public class WorkflowStopperTest
{
    @Test
    public void abortRemovesTheCronTriggerOfAnActivityTimer() throws Exception
    {
        try (Connection l_con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            l_stmt.execute("CREATE TEMP TABLE XWF_PROCESS (REALID INT, PARENT INT, STATE INT)");
            l_stmt.execute("CREATE TEMP TABLE XWF_OPERAND (PROCESS INT)");
            l_stmt.execute("CREATE TEMP TABLE XWF_TIMER_SPEC (REALID INT, PROCESS INT, STARTEDTIMERID VARCHAR(80), EVENT INT)");
            l_stmt.execute("CREATE TEMP TABLE XWF_REACTOR_EVENT (REALID INT)");
            l_stmt.execute("CREATE TEMP TABLE QRTZ_JOB_DETAILS (JOB_NAME VARCHAR(80), JOB_GROUP VARCHAR(80), PRIMARY KEY (JOB_NAME, JOB_GROUP))");
            l_stmt.execute("CREATE TEMP TABLE QRTZ_TRIGGERS (TRIGGER_NAME VARCHAR(80), TRIGGER_GROUP VARCHAR(80), JOB_NAME VARCHAR(80), JOB_GROUP VARCHAR(80), "
                + "PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP), FOREIGN KEY (JOB_NAME, JOB_GROUP) REFERENCES QRTZ_JOB_DETAILS)");
            l_stmt.execute("CREATE TEMP TABLE QRTZ_SIMPLE_TRIGGERS (TRIGGER_NAME VARCHAR(80), TRIGGER_GROUP VARCHAR(80), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS)");
            l_stmt.execute("CREATE TEMP TABLE QRTZ_CRON_TRIGGERS (TRIGGER_NAME VARCHAR(80), TRIGGER_GROUP VARCHAR(80), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS)");
            // a running workflow (1) whose activity (2) waits on a cron timer
            l_stmt.execute("INSERT INTO XWF_PROCESS VALUES (1, NULL, 2), (2, 1, 2)");
            l_stmt.execute("INSERT INTO XWF_OPERAND VALUES (1)");
            l_stmt.execute("INSERT INTO XWF_REACTOR_EVENT VALUES (7)");
            l_stmt.execute("INSERT INTO XWF_TIMER_SPEC VALUES (5, 2, 't1', 7)");
            l_stmt.execute("INSERT INTO QRTZ_JOB_DETAILS VALUES ('j1', 'g')");
            l_stmt.execute("INSERT INTO QRTZ_TRIGGERS VALUES ('t1', 'g', 'j1', 'g')");
            l_stmt.execute("INSERT INTO QRTZ_CRON_TRIGGERS VALUES ('t1', 'g')");
            Upgrader l_upgrader = new Upgrader(null)
            {
                public Connection getGlobalSchemaConnection() { return l_con; }
                public String getUpgradePrefix() { return null; }
                public Installer getInstaller() { return null; }
                protected UpgradeStep[] getUpgradeSteps() { return null; }
            };
            WorkflowStopper.stepAbortRunningWorkflows(l_upgrader, " WHERE PROCESS.STATE = 2");
            ResultSet l_rs = l_stmt.executeQuery("SELECT (SELECT COUNT(*) FROM QRTZ_TRIGGERS) + (SELECT COUNT(*) FROM QRTZ_CRON_TRIGGERS), "
                + "(SELECT MIN(STATE) FROM XWF_PROCESS)");
            assertTrue(l_rs.next());
            assertEquals(0, l_rs.getInt(1));
            assertEquals(4, l_rs.getInt(2));
        }
    }
}
