/*
 * Builds Firebird-dialect SQL text for the installer's schema work: table creation, added columns,
 * primary keys, indexes, foreign keys and a create-copy-drop table rename. Column definitions come
 * from SqlTable for a given major.minor.patch version, and getDataType maps each abstract Column
 * subtype to a Firebird type, which getColumnTypeString hands to the inherited TableHandler logic.
 * The methods only return strings, or null for index renames; the three rename statements must be
 * run in the order returned.
 */
package com.bridelin.installer.databases.firebird;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongStringColumn;
import com.bridelin.common.dbAbstract.MediumStringColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SelfReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.BridelinBlobColumn;
import com.bridelin.installer.databases.TableHandler;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class FirebirdTableHandler extends TableHandler {
    static {
        ClassVersionCache
                .addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/databases/firebird/FirebirdTableHandler.java,v 51.7 2007/02/27 20:11:27 devuser2 Exp $");
    }

    /**
     * Returns the sql statement to create an index or primary key.
     */
    public String getCreateIndexStatement(Index p_index, SqlTable p_table) {

        StringBuffer l_statement = new StringBuffer();
        // Primary keys are added as a named constraint on an existing table rather than through
        // CREATE INDEX; table T, key PK_T and column list ID yield "ALTER TABLE T ADD CONSTRAINT
        // PK_T PRIMARY KEY  (ID) ".
        if (p_index instanceof PrimaryKeyConstraint) {
            l_statement.append("ALTER TABLE ");
            l_statement.append(p_table.getName());
            l_statement.append(" ADD CONSTRAINT ");
            l_statement.append(p_index.getName());
            l_statement.append(" PRIMARY KEY ");
            l_statement.append(" (");
            l_statement.append(p_index.getColumnList());
            l_statement.append(") ");
        } else {
            l_statement.append("CREATE");
            // Only the UNIQUE keyword varies: a unique index IX_A on T over NAME becomes "CREATE
            // UNIQUE INDEX IX_A ON T (NAME) ", and a non-unique one omits "UNIQUE".
            if (p_index.isUnique())
                l_statement.append(" UNIQUE");

            l_statement.append(" INDEX ");
            l_statement.append(p_index.getName());
            l_statement.append(" ON ");
            l_statement.append(p_table.getName());
            l_statement.append(" (");
            l_statement.append(p_index.getColumnList());
            l_statement.append(") ");
        }
        return l_statement.toString();

    }

    /**
     * Firebird index statements are built without the version prefix.
     */
    public String getCreateIndexStatement(Index p_index, SqlTable p_table, String p_versionPrefix) {
        // The prefix is ignored, so this overload returns exactly what the two-argument form does.
        return getCreateIndexStatement(p_index, p_table);
    }

    /**
     * Returns the sql statement to create a constraint.
     */
    public String getCreateReferenceKeyConstraintStatement(ReferenceKeyConstraint p_constraint, SqlTable p_table) {
        // With every optional part present this builds "ALTER TABLE T ADD CONSTRAINT FK_X FOREIGN
        // KEY  (COL) REFERENCES R (ID)  ON DELETE CASCADE".
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("ALTER TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ADD CONSTRAINT ");
        l_statement.append(p_constraint.getName());
        l_statement.append(" FOREIGN KEY ");
        l_statement.append(" (");
        l_statement.append(p_constraint.getConstrainedColumn());
        l_statement.append(") REFERENCES ");
        // A self-referencing constraint points back at the table being altered, so its own
        // referenced-table value is not consulted.
        if (p_constraint instanceof SelfReferenceKeyConstraint) {
            l_statement.append(p_table.getName());
        } else {
            l_statement.append(p_constraint.getReferencedTable());
        }
        // With no referenced column the column list is omitted, and standard SQL then resolves the
        // reference to the referenced table's primary key.
        if (p_constraint.getReferencedColumn() != null) {
            l_statement.append(" (");
            l_statement.append(p_constraint.getReferencedColumn());
            l_statement.append(") ");
        }

        // Without the cascade flag no ON DELETE clause is written, leaving the database's default
        // delete rule.
        if (p_constraint.isOnDeleteCascade()) {
            l_statement.append(" ON DELETE CASCADE");
        }

        return l_statement.toString();
    }

    /**
     * @return 3 sql statements to rename a table, an array of strings, the
     *         first statement creates a new version of p_table, attempts to
     *         name the table with a prefix, the second will attempt to copy all
     *         the data from the p_table to the new table, and the third will
     *         delete the old table.
     * @param p_table
     *            The table to be renamed for the upgrade.
     * @param p_versionPrefix
     *            The version number to be used as a prefix.
     */
    public String[] getRenameTableStatements(SqlTable p_table, String p_versionPrefix, Connection p_dbConn)
            throws com.bridelin.storageServer.api.installer.InstallModelException {
        // Slots are filled in the order create, copy, drop; running the drop before the copy would
        // lose the table's rows.
        String l_return[] = new String[3];
        // The version read from the connection picks the column set, and the same triple feeds
        // both the CREATE column list and the SELECT, keeping the two statements aligned.
        int version[] = com.bridelin.installer.util.InstallerUtil.getVersion(p_dbConn, false);

        StringBuffer l_statement = new StringBuffer();
        l_statement.append("CREATE TABLE ");
        l_statement.append(com.bridelin.installer.util.InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
        l_statement.append(" ");
        l_statement.append(getCreateColumnList(p_table, version[0], version[1], version[2]));
        l_return[0] = l_statement.toString();

        l_statement = new StringBuffer();
        l_statement.append("INSERT INTO ");
        // Same truncateTableName call as in the CREATE, so the copy targets the table just
        // created.
        l_statement.append(com.bridelin.installer.util.InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));
        l_statement.append(" SELECT  ");
        // The INSERT has no target column list, so values map by position in the version's column
        // order: columns A, B, C give "INSERT INTO N SELECT  A, B, C FROM T". columns[0] is read
        // unguarded, so a version with no columns raises ArrayIndexOutOfBoundsException.
        Column[] columns = p_table.getColumns(version[0], version[1], version[2]);
        l_statement.append(columns[0].getName());
        for (int i = 1; i < columns.length; i++) {
            l_statement.append(", ");
            l_statement.append(columns[i].getName());
        }
        l_statement.append(" FROM ");
        l_statement.append(p_table.getName());
        l_return[1] = l_statement.toString();

        l_statement = new StringBuffer();
        // The original table is dropped by its unprefixed name, after its rows have been copied.
        l_statement.append("DROP TABLE ");
        l_statement.append(p_table.getName());
        l_return[2] = l_statement.toString();

        return l_return;
    }

    /**
     * @return null; indexes are not renamed.
     */
    public String getRenameIndexStatement(SqlTable p_table, Index p_index, String p_versionPrefix) {
        // Any caller must accept null; no index statement is produced for a rename.
        return null;
    }

    /**
     * Returns the sql statement type for the column.
     */
    public String getColumnTypeString(Column p_column) {
        return FirebirdTableHandler.getDataType(p_column);
    }

    /**
     * Returns the data type of the table definition for this column.
     */
    public static String getDataType(Column p_column) {

        // String columns take their width from getSize() unless overridden below; a UTF-8 column
        // of size 64 yields "VARCHAR(64) CHARACTER SET UNICODE_FSS", a non-UTF-8 one
        // "VARCHAR(64)".
        if (p_column instanceof StringColumn) {
            StringColumn sCol = (StringColumn) p_column;
            int size = sCol.getSize();

            // These overrides replace getSize() entirely: path, medium and long string columns get
            // 1000, principal id columns 300, whatever size they declare.
            if (sCol instanceof PathColumn) {
                size = 1000;
            } else if (sCol instanceof MediumStringColumn) {
                size = 1000;
            } else if (sCol instanceof LongStringColumn) {
                size = 1000;
            } else if (sCol instanceof PrincipalIdColumn) {
                size = 300;
            }

            if (sCol.isUTF8()) {
                return "VARCHAR(" + size + ")" + " CHARACTER SET UNICODE_FSS";
            } else {
                return "VARCHAR(" + size + ")";
            }
        }
        if (p_column instanceof IntColumn) {
            return "INTEGER";
        }
        if (p_column instanceof BigIntColumn) {
            return "BIGINT";
        }
        if (p_column instanceof TimestampColumn) {
            return "TIMESTAMP";
        }
        if (p_column instanceof RawColumn) {
            // Raw columns keep their declared size but use the binary OCTETS character set, so a
            // size of 16 gives "VARCHAR(16) CHARACTER SET OCTETS".
            return "VARCHAR(" + ((RawColumn) p_column).getSize() + ")" + " CHARACTER SET OCTETS";
        }
        if (p_column instanceof DataColumn) {
            // Data columns get a fixed 8000-byte binary VARCHAR; no declared size is read.
            return "VARCHAR(8000) CHARACTER SET OCTETS";
        }
        // BridelinBlobColumn must be tested before BlobColumn, so any subclass relation between them
        // still maps to INTEGER, not BLOB.
        if (p_column instanceof BridelinBlobColumn) {
            return "INTEGER";
        }
        if (p_column instanceof BlobColumn) {
            return "BLOB";
        }
        if (p_column instanceof DecimalColumn) {
            // Decimal columns hold 18 digits in all, 9 of them after the point, leaving 9 for the
            // integer part.
            return "NUMERIC(18,9)";
        }

        if (p_column instanceof ClobColumn) {
            // CLOBs are stored inline as an 8000-character UTF-8 VARCHAR rather than as a BLOB.
            return "VARCHAR(8000) CHARACTER SET UNICODE_FSS";
        }

        if (p_column instanceof IdentityColumn) {
            return "BIGINT";
        }

        if (p_column instanceof BooleanColumn) {
            // Booleans have no dedicated type here and are stored as SMALLINT.
            return "SMALLINT";
        }

        // Any column type not matched above is rejected; the message names the column so the
        // failing definition can be found.
        throw new IllegalArgumentException("FirebirdTableHandler:152, Unknown Column Type encountered " + p_column.getName());
    }

    /**
     * Returns the sql statement that adds the column to the table.
     */
    public String getAddColumnStatement(SqlTable p_table, Column p_column, int p_major, int p_minor, int p_patch) {
        // First, get the column def given by major minor and patch
        Column col = null; // the found column.
        // The definition is looked up by name among the requested version's columns, so the
        // emitted type comes from that version rather than from p_column itself; the loop stops at
        // the first name match.
        List columnList = Arrays.asList(p_table.getColumns(p_major, p_minor, p_patch));
        ListIterator itr = columnList.listIterator();

        boolean found = false; // Found the column in the array?
        while (itr.hasNext() && !found) {
            col = (Column) itr.next();
            if (col.getName().equals(p_column.getName())) {
                found = true;
            }
        }

        // A column absent from that version makes the statement impossible to build, so a
        // RuntimeException naming the column and version is thrown instead of returning text.
        if (!found) {
            throw new RuntimeException("TableHandler:135 Error in getAddColumnStatement, Column " + p_column.getName() + " didnt exist in version "
                    + p_major + "." + p_minor + "." + p_patch);
        }

        StringBuffer l_statement = new StringBuffer();
        l_statement.append("ALTER TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ADD ");
        // The statement has no COLUMN keyword: "ALTER TABLE T ADD " followed by the column string
        // for the version's definition.
        l_statement.append(getColumnString(col, true));

        return l_statement.toString();
    }

    /**
     * Prefixes the supplied column list with "CREATE TABLE " and the table name; the list is
     * appended verbatim, so it must already be a complete parenthesized definition.
     */
    protected String getCreateStatement(SqlTable p_table, String p_columnList) {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("CREATE TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ");
        l_statement.append(p_columnList);

        return l_statement.toString();
    }
}
