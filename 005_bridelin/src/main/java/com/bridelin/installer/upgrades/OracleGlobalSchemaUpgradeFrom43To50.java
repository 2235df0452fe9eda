/*
 * Oracle-specific steps for the 4.3 to 5.0 global schema upgrade: after the inherited table drop
 * it removes two sequences, tolerating errors the database info accepts, then recreates the
 * audit-trail sequence, two insert triggers that draw primary keys from it, and the Hibernate
 * sequence. Each step runs its SQL on the statement supplied by the UpgradeContext, so the caller
 * controls connection and transaction. The audit-trail sequence has to exist before either trigger
 * fires, because both triggers select its next value.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.SQLException;
import java.sql.Statement;

public class OracleGlobalSchemaUpgradeFrom43To50 extends GlobalSchemaUpgradeFrom43To50 {

    static {
        ClassVersionCache
                .addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom43To50.java,v 51.2 2006/12/05 20:00:40 maintainer Exp $");
    }

    public OracleGlobalSchemaUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    public void stepDropWFTables(UpgradeContext p_context) throws Exception {
        super.stepDropWFTables(p_context);

        // drop the two sequences, ignoring exceptions the database info
        // reports as acceptable while dropping sequences
        try {
            // Casting to DatabaseInfoImpl means a context with any other database info type throws
            // ClassCastException here instead of the original SQLException.
            p_context.getStatement().execute("DROP SEQUENCE REACTOR_AUDITTRAIL_SEQUENCE");
        } catch (SQLException l_e) {
            if (!((DatabaseInfoImpl) p_context.getDatabaseInfo()).isSQLExceptionOKDuringDropSequences(l_e))
                throw l_e;
        }
        // Runs even when the first drop failed with a tolerated error, so each sequence is dropped
        // independently.
        try {
            p_context.getStatement().execute("DROP SEQUENCE HIBERNATE_SEQUENCE");
        } catch (SQLException l_e) {
            if (!((DatabaseInfoImpl) p_context.getDatabaseInfo()).isSQLExceptionOKDuringDropSequences(l_e))
                throw l_e;
        }

    }

    public void stepAddReactorSequenceAuditTrial(UpgradeContext p_context) throws Exception {
        // Starts at 1 and steps by 1; both triggers below share this one sequence, so the two
        // tables get keys from a single interleaved stream.
        String l_insert = "CREATE SEQUENCE REACTOR_AUDITTRAIL_SEQUENCE INCREMENT BY 1 START WITH 1";
        Statement l_stmt = p_context.getStatement();
        l_stmt.execute(l_insert);
    }

    public void stepAddReactorTrigger1(UpgradeContext p_context) throws Exception {
        // Before each inserted row is stored, :new.pk is overwritten with the next audit-trail
        // sequence value, so a pk supplied by the insert is replaced.
        String l_insert = "CREATE TRIGGER REACTOR_ACLUPDATED_TRIGGER BEFORE INSERT ON REACTOR_ACLUPDATED FOR EACH ROW BEGIN   SELECT REACTOR_AUDITTRAIL_SEQUENCE.NEXTVAL INTO :new.pk FROM DUAL; END; ";
        Statement l_stmt = p_context.getStatement();
        l_stmt.execute(l_insert);
    }

    public void stepAddReactorTrigger2(UpgradeContext p_context) throws Exception {
        String l_insert = "CREATE TRIGGER REACTOR_OPERANDVALUES_TRIGGER BEFORE INSERT ON REACTOR_OPERANDVALUES FOR EACH ROW BEGIN   SELECT REACTOR_AUDITTRAIL_SEQUENCE.NEXTVAL INTO :new.pk FROM DUAL; END; ";
        Statement l_stmt = p_context.getStatement();
        l_stmt.execute(l_insert);
    }

    public void stepAddHibernateSequence(UpgradeContext p_context) throws Exception {
        // No options are given, so Oracle's defaults apply: start with 1, increment by 1.
        String l_insert = "CREATE SEQUENCE HIBERNATE_SEQUENCE";
        Statement l_stmt = p_context.getStatement();
        l_stmt.execute(l_insert);
    }
}
