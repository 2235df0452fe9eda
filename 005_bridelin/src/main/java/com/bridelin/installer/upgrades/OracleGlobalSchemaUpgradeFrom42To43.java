package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Oracle flavour of the 4.2 to 4.3 global schema upgrade; each public step issues Oracle-specific
 * DDL or binds strings as national-character data.
 */
public class OracleGlobalSchemaUpgradeFrom42To43 extends GlobalSchemaUpgradeFrom42To43 {
	
	static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom42To43.java,v 51.1 2005/11/15 01:02:36 builder Exp $");
	}

	public OracleGlobalSchemaUpgradeFrom42To43(ProgressAnnouncer p_announcer) {
		super(p_announcer);
	}
	
	public void stepAddValidatorColumn(UpgradeContext p_context) throws Exception {
		// NVARCHAR2 keeps the validator class name in the national character set, like the other
		// UTF-8 string columns here.
		p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS ADD VALIDATOR_CLASS NVARCHAR2(200) ");
	}
	
	/**
	 * Drops the primary key and its index from the copied table.
	 */
	public void stepDropOLD_XY_DIR_CFG_Index(UpgradeContext p_upgradeContext) throws InstallModelException, SQLException, NoValueException {
		// Dropping the key together with its index frees the constraint and index names on the
		// copy, so the new table can reuse them.
		String l_sql = "ALTER TABLE V420_XY_DIR_CFG DROP PRIMARY KEY DROP INDEX ";
		stepDropIndex(p_upgradeContext, l_sql);
	}

	public void stepDropOLD_XY_USER_TEMPLATE_Index(UpgradeContext p_upgradeContext) throws InstallModelException, SQLException, NoValueException {
		String l_sql = "ALTER TABLE V420_XY_USER_TEMPLATE DROP PRIMARY KEY DROP INDEX ";
		stepDropIndex(p_upgradeContext, l_sql);
	}
		
	/**
	 * Renames a (copied) index to something that is safe/unique.
	 * @param p_dbcon the database connection
	 * @param p_regStmt the statement object to execute the SQL
	 * @param p_table the table that owns the index
	 * @param p_index the index within the table that is being renamed.
	 * @param p_versionPrefix - the prefix used to create "safe" indices and primary keys
	 */
	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException {
		try {
			// Prefixing the name, e.g. prefix "V420_" on index "XY_IDX" gives "V420_XY_IDX", frees
			// the old name for the new table's index.
			p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
		} catch (SQLException l_sqe) {
			try {
				// A failed rename is not rethrown; the transaction is rolled back and the upgrade
				// goes on.
				p_dbcon.rollback();
			} catch (SQLException l_sqe2) {
				// a failed rollback is ignored
			}
		}
	}
	
	/**
	 * Repopulates the table from its version-prefixed copy
	 * @param p_dbcon the database connection
	 * @param p_regStmt the statement object to execute the SQL
	 * @param p_table the table object that is being insterted into
	 * @param p_versionPrefix - the prefix used to create "safe" indices and primary keys
	 */
	protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException {
		StringBuffer l_sql = new StringBuffer("INSERT INTO ");
		l_sql.append(p_table.getName());
		l_sql.append(" (");
		// Column order here drives both the INSERT list and the SELECT list, so the two lists line
		// up position by position.
		Column[] l_columns = p_table.getColumns(4, 1, 1);
		//both col lists should be in the same order
		for (int i = 0; i < l_columns.length; i++) {
			l_sql.append(l_columns[i].getName());
			if ((i + 1) < l_columns.length)
				l_sql.append(",");
		}
		l_sql.append(") SELECT ");
		boolean l_isUTF8 = false;
		for (int i = 0; i < l_columns.length; i++) {
			l_isUTF8 = false;
			if (l_columns[i] instanceof StringColumn && ((StringColumn)l_columns[i]).isUTF8()) {
				l_isUTF8 = true;
				// UTF-8 string columns are read through TRANSLATE so their values are converted
				// into the national character set on the way in.
				l_sql.append("TRANSLATE(");
			}
			l_sql.append(l_columns[i].getName());
			if (l_isUTF8)
				l_sql.append(" USING NCHAR_CS)"); // convert into the national character set
			if ((i + 1) < l_columns.length)
				l_sql.append(",");
		}
		
		l_sql.append(" FROM ");
		// The source is the version-prefixed copy, with its name shortened by truncateTableName to
		// fit the database's name limit.
		l_sql.append(InstallerUtil.truncateTableName(p_table.getName(),p_versionPrefix));
		p_regStmt.execute(l_sql.toString());
	}
	

	protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException
	{
		((OraclePreparedStatement)p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
		p_stmt.setString(p_parameterIndex, p_String);
	}
    
}
