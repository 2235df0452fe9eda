/*
 * Describes one column of a table or index for the database abstraction: its name, whether it may
 * hold nulls, its position and the DbVersion in which it first appears. Subclasses build a column
 * by calling one of the two init overloads, which set nullability, position and version, and then
 * give it a name through setName. setName validates the name against three rules (uppercase only,
 * not in the static reserved-word set, at most 30 characters), but only when the column's version
 * exists in the current hotfix versions. Because that check reads m_version, init has to run
 * before setName. equals and hashCode use the same four properties, so two columns that agree on
 * them compare equal and hash alike, whatever their concrete subclass.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;

import java.util.HashSet;
import java.util.Set;

/**
 * The Column class (and subclasses) are used to define the scheme of a table and the configuration of an index.
 * Each subclass correspond to a type of Column that may be used in building tables or indexes.
 * <code>Column.NOT_NULL</code> may be passed in as a parameter will cause the table to be built with a NOT NULL modifier on the column.
 */
public abstract class Column
{
    /**
     * Gets the name of the column
     */
    public String getName()
    { return m_name; }

    /**
     * Sets the column name
     * @param p_name column name
     */
    public void setName(String p_name)
    {
        // The name is stored before it is validated, so when checkValidName throws, this object
        // already holds the rejected name. Any caller that catches the Error is left with a column
        // carrying that name.
        m_name = p_name;
        // Validation reads m_version, so one of the init overloads must have run first. If
        // m_version is still null, the existsInVersion call raises a NullPointerException before
        // any name rule is tested, and the name assigned above stays in place.
        checkValidName();
    }

    /**
     * More descriptive way to pass NOT NULL as a parameter to constructors than typing Nullable.NOT_NULL
     */
    public static final Nullable NOT_NULL = Nullable.NOT_NULL;

    /** Column name **/
    protected String m_name;

    /**
     * Returns whether the column can have null values
     */
    public boolean canBeNull()
    { return m_canBeNull; }

    /**
     * Returns the position of the column
     */
    public int getColumnPosition()
    { return m_position; }

    /**
     * Returns the version introduced for this column
     */
    public DbVersion getVersion()
    { return m_version; }

    /**
     * Two columns are equal when name, nullability, position and version all match. The concrete
     * class is not compared, so a DataColumn equals an instance of another Column subclass that
     * carries the same four values, unless that subclass overrides equals itself.
     */
    @Override
    public boolean equals(Object p_other)
    {
        // instanceof is false for null, so equals(null) returns false without reading any field of
        // this column.
        if (p_other instanceof Column)
        {
            // The cast cannot fail after the instanceof test. The comparison below goes through
            // the getters rather than the fields, so a subclass that overrides a getter changes
            // what equality means.
            Column l_otherColumn = (Column)p_other;
            // The other column's name is dereferenced first, so comparing against a column whose
            // name was never set throws a NullPointerException instead of returning false.
            // Versions are compared with DbVersion.equals, so two distinct but equal version
            // objects still match, and a null version on the other column throws here.
            return (l_otherColumn.getName().equals(getName()))
              && (l_otherColumn.canBeNull() == this.canBeNull())
              && (l_otherColumn.getColumnPosition() == this.getColumnPosition())
              && (l_otherColumn.getVersion().equals(this.getVersion()));
        }
        else
        {
            // Reached for any argument that is not a Column, including null.
            return false;
        }
    }

    /**
     * Folds in the same four values that equals compares, so columns that are equal under equals
     * always produce the same hash, as hash-based sets and maps need. Because setName can change
     * the name later, a column's hash changes with it.
     */
    @Override
    public int hashCode()
    {
        // The hash starts from seed 42, and each step multiplies by 37 before adding the next
        // field. The first step therefore gives 37*42 = 1554 plus the name's hash.
        int l_hash = 42;
        // String.hashCode depends only on the characters, so two columns with equal names
        // contribute the same value here. A null name throws a NullPointerException.
        l_hash = 37 * l_hash + this.getName().hashCode();
        // Nullability adds 1 for a nullable column and 0 for a NOT NULL one. For example, with a
        // name hash of h, a nullable column at position 2 reaches 37*(37*(1554+h)+1)+2 after the
        // next line, before the version is folded in.
        l_hash = 37 * l_hash + (this.canBeNull() ? 1 : 0);
        l_hash = 37 * l_hash + this.getColumnPosition();
        // Java int arithmetic wraps silently on overflow, so large intermediate values do not
        // fail; only consistency with equals matters. A null version throws a
        // NullPointerException, just as in equals.
        l_hash = 37 * l_hash + this.getVersion().hashCode();
        return l_hash;
    }

    /**
     * Sets up a nullable column at the given position and version. The name is not set here and
     * must be supplied afterwards through setName, which relies on the version stored by this
     * call.
     */
    protected void init(int p_position, DbVersion p_version)
    {
        // Written out even though the field already starts as true, so this overload always yields
        // a nullable column, even on an object that was initialised earlier.
        m_canBeNull = true;
        m_position = p_position;
        // The version is stored as given, with no null check here. checkValidName, equals and
        // hashCode all dereference it later.
        m_version = p_version;
    }

    /**
     * Does the same as the two-argument overload, but lets the caller choose nullability through
     * the Nullable marker passed to the subclass constructor.
     */
    protected void init(Nullable p_nullable, int p_position, DbVersion p_version)
    {
        // Only the NOT_NULL constant, compared by identity, makes the column non-nullable. Any
        // other Nullable value, and null as well, leaves the column nullable.
        m_canBeNull = (p_nullable == NOT_NULL) ? false : true;
        m_position = p_position;
        m_version = p_version;
    }

    /**
     * true means the column allows nulls; false means it is built with a NOT NULL modifier. The
     * value is fixed by whichever init overload runs.
     */
    protected boolean m_canBeNull = true;
    /**
     * The position as passed to init. It takes part in equals and hashCode, so two otherwise
     * identical columns at different positions are distinct.
     */
    protected int m_position;
    /**
     * The version in which the column was introduced. checkValidName uses it to decide whether the
     * name rules apply at all, and equals and hashCode need it to be non-null.
     */
    protected DbVersion m_version;

    /**
     * Shared by every Column instance and filled once by the static initializer below. Lookups are
     * exact, case-sensitive string matches, which works because the uppercase rule is checked
     * first and rejects mixed-case names before this set is consulted.
     */
    private static Set<String> m_reservedColumnNames = null;
    /**
     * Runs once when the class loads, before any subclass constructor or setName call can consult
     * the reserved-word set. The set is not changed anywhere else.
     */
    static
    {

        // Reserved words that may not be used as column names
        m_reservedColumnNames = new HashSet<String>(100);

        // Every entry is in uppercase, because only names that already passed the uppercase check
        // are looked up. A lowercase entry could never match. Entries containing hyphens or
        // underscore suffixes are matched exactly as written.
        m_reservedColumnNames.add("ABORT");
        m_reservedColumnNames.add("ABORT_TRANS");
        m_reservedColumnNames.add("ADD");
        m_reservedColumnNames.add("ABSOLUTE");
        m_reservedColumnNames.add("ACTION");
        m_reservedColumnNames.add("AFTER");
        m_reservedColumnNames.add("AGGREGATE");
        m_reservedColumnNames.add("ALL");
        m_reservedColumnNames.add("ALLOCATE");
        m_reservedColumnNames.add("ALTER");
        m_reservedColumnNames.add("ANALYZE");
        m_reservedColumnNames.add("AND");
        m_reservedColumnNames.add("ANY");
        m_reservedColumnNames.add("ARE");
        m_reservedColumnNames.add("ARITH_OVERFLOW");
        m_reservedColumnNames.add("AS");
        m_reservedColumnNames.add("ASC");
        m_reservedColumnNames.add("ASSERTION");
        m_reservedColumnNames.add("AT");
        m_reservedColumnNames.add("AUTHORIZATION");
        m_reservedColumnNames.add("AVG");
        m_reservedColumnNames.add("BACKWARD");
        m_reservedColumnNames.add("BEGIN");
        m_reservedColumnNames.add("BEGIN_TRANS");
        m_reservedColumnNames.add("BETWEEN");
        m_reservedColumnNames.add("BINARY");
        m_reservedColumnNames.add("BIT");
        m_reservedColumnNames.add("BIT_LENGTH");
        m_reservedColumnNames.add("BOOLEAN");
        m_reservedColumnNames.add("BOTH");
        m_reservedColumnNames.add("BREAK");
        m_reservedColumnNames.add("BROWSE");
        m_reservedColumnNames.add("BULK");
        m_reservedColumnNames.add("BY");
        m_reservedColumnNames.add("CASCADE");
        m_reservedColumnNames.add("CASCADED");
        m_reservedColumnNames.add("CASE");
        m_reservedColumnNames.add("CAST");
        m_reservedColumnNames.add("CATALOG");
        m_reservedColumnNames.add("CHAR");
        m_reservedColumnNames.add("CHAR_CONVERT");
        m_reservedColumnNames.add("CHAR_LENGTH");
        m_reservedColumnNames.add("CHARACTER");
        m_reservedColumnNames.add("CHARACTER_LENGTH");
        m_reservedColumnNames.add("CHECK");
        m_reservedColumnNames.add("CHECKPOINT");
        m_reservedColumnNames.add("CLOSE");
        m_reservedColumnNames.add("CLUSTER");
        m_reservedColumnNames.add("CLUSTERED");
        m_reservedColumnNames.add("COALESCE");
        m_reservedColumnNames.add("COLLATE");
        m_reservedColumnNames.add("COLLATION");
        m_reservedColumnNames.add("COLUMN");
        m_reservedColumnNames.add("COMMENT");
        m_reservedColumnNames.add("COMMIT");
        m_reservedColumnNames.add("COMPUTE");
        m_reservedColumnNames.add("CONFIRM");
        m_reservedColumnNames.add("CONNECT");
        m_reservedColumnNames.add("CONNECTION");
        m_reservedColumnNames.add("CONSTRAINT");
        m_reservedColumnNames.add("CONSTRAINTS");
        m_reservedColumnNames.add("CONTINUE");
        m_reservedColumnNames.add("CONTROLROW");
        m_reservedColumnNames.add("CONVERT");
        m_reservedColumnNames.add("COPY");
        m_reservedColumnNames.add("CORRESPONDING");
        m_reservedColumnNames.add("COUNT");
        m_reservedColumnNames.add("CREATE");
        m_reservedColumnNames.add("CROSS");
        m_reservedColumnNames.add("CURRENT");
        m_reservedColumnNames.add("CURRENT_DATE");
        m_reservedColumnNames.add("CURRENT_TIME");
        m_reservedColumnNames.add("CURRENT_TIMESTAMP");
        m_reservedColumnNames.add("CURRENT_USER");
        m_reservedColumnNames.add("CURSOR");
        m_reservedColumnNames.add("DATABASE");
        m_reservedColumnNames.add("DATE");
        m_reservedColumnNames.add("DAY");
        m_reservedColumnNames.add("DAY_P");
        m_reservedColumnNames.add("DBCC");
        m_reservedColumnNames.add("DEALLOCATE");
        m_reservedColumnNames.add("DEC");
        m_reservedColumnNames.add("DECIMAL");
        m_reservedColumnNames.add("DECLARE");
        m_reservedColumnNames.add("DEFAULT");
        m_reservedColumnNames.add("DEFERRABLE");
        m_reservedColumnNames.add("DEFERRED");
        m_reservedColumnNames.add("DELETE");
        m_reservedColumnNames.add("DESC");
        m_reservedColumnNames.add("DESCRIBE");
        m_reservedColumnNames.add("DESCRIPTOR");
        m_reservedColumnNames.add("DETERMINISTIC");
        m_reservedColumnNames.add("DIAGNOSTICS");
        m_reservedColumnNames.add("DISCONNECT");
        m_reservedColumnNames.add("DISTINCT");
        m_reservedColumnNames.add("DO");
        m_reservedColumnNames.add("DOMAIN");
        m_reservedColumnNames.add("DOUBLE");
        m_reservedColumnNames.add("DROP");
        m_reservedColumnNames.add("DUMP");
        m_reservedColumnNames.add("ELSE");
        m_reservedColumnNames.add("END");
        m_reservedColumnNames.add("ENDTRAN");
        m_reservedColumnNames.add("END_TRANS");
        m_reservedColumnNames.add("END-EXEC");
        m_reservedColumnNames.add("ERRLVL");
        m_reservedColumnNames.add("ERRORDATA");
        m_reservedColumnNames.add("ERROREXIT");
        m_reservedColumnNames.add("ESCAPE");
        m_reservedColumnNames.add("EXCEPT");
        m_reservedColumnNames.add("EXCEPTION");
        m_reservedColumnNames.add("EXCLUSIVE");
        m_reservedColumnNames.add("EXEC");
        m_reservedColumnNames.add("EXECUTE");
        m_reservedColumnNames.add("EXISTS");
        m_reservedColumnNames.add("EXIT");
        m_reservedColumnNames.add("EXPLAIN");
        m_reservedColumnNames.add("EXP_ROW_SIZE");
        m_reservedColumnNames.add("EXTEND");
        m_reservedColumnNames.add("EXTERNAL");
        m_reservedColumnNames.add("EXTRACT");
        m_reservedColumnNames.add("FALSE");
        m_reservedColumnNames.add("FALSE_P");
        m_reservedColumnNames.add("FETCH");
        m_reservedColumnNames.add("FILLFACTOR");
        m_reservedColumnNames.add("FIRST");
        m_reservedColumnNames.add("FLOAT");
        m_reservedColumnNames.add("FOR");
        m_reservedColumnNames.add("FOREIGN");
        m_reservedColumnNames.add("FOUND");
        m_reservedColumnNames.add("FROM");
        m_reservedColumnNames.add("FULL");
        m_reservedColumnNames.add("FUNC");
        m_reservedColumnNames.add("FUNCTION");
        m_reservedColumnNames.add("GET");
        m_reservedColumnNames.add("GLOBAL");
        m_reservedColumnNames.add("GO");
        m_reservedColumnNames.add("GOTO");
        m_reservedColumnNames.add("GRANT");
        m_reservedColumnNames.add("GROUP");
        m_reservedColumnNames.add("HAVING");
        m_reservedColumnNames.add("HOLDLOCK");
        m_reservedColumnNames.add("HOUR");
        m_reservedColumnNames.add("HOUR_P");
        m_reservedColumnNames.add("IDENTITY");
        m_reservedColumnNames.add("IDENTITY_GAP");
        m_reservedColumnNames.add("IDENTITY_INSERT");
        m_reservedColumnNames.add("IDENTITY_START");
        m_reservedColumnNames.add("IF");
        m_reservedColumnNames.add("IMMEDIATE");
        m_reservedColumnNames.add("IN");
        m_reservedColumnNames.add("INDEX");
        m_reservedColumnNames.add("INDICATOR");
        m_reservedColumnNames.add("INITIALLY");
        m_reservedColumnNames.add("INNER");
        m_reservedColumnNames.add("INNER_P");
        m_reservedColumnNames.add("INOUT");
        m_reservedColumnNames.add("INPUT");
        m_reservedColumnNames.add("INSENSITIVE");
        m_reservedColumnNames.add("INSERT");
        m_reservedColumnNames.add("INSTALL");
        m_reservedColumnNames.add("INT");
        m_reservedColumnNames.add("INTEGER");
        m_reservedColumnNames.add("INTERSECT");
        m_reservedColumnNames.add("INTERVAL");
        m_reservedColumnNames.add("INTO");
        m_reservedColumnNames.add("IS");
        m_reservedColumnNames.add("ISOLATION");
        m_reservedColumnNames.add("JAR");
        m_reservedColumnNames.add("JOIN");
        m_reservedColumnNames.add("KEY");
        m_reservedColumnNames.add("KILL");
        m_reservedColumnNames.add("LANGUAGE");
        m_reservedColumnNames.add("LAST");
        m_reservedColumnNames.add("LEADING");
        m_reservedColumnNames.add("LEFT");
        m_reservedColumnNames.add("LEVEL");
        m_reservedColumnNames.add("LIKE");
        m_reservedColumnNames.add("LINENO");
        m_reservedColumnNames.add("LISTEN");
        m_reservedColumnNames.add("LOAD");
        m_reservedColumnNames.add("LOCAL");
        m_reservedColumnNames.add("LOCK");
        m_reservedColumnNames.add("LOWER");
        m_reservedColumnNames.add("MATCH");
        m_reservedColumnNames.add("MAX");
        m_reservedColumnNames.add("MAX_ROWS_PER_PAGE");
        m_reservedColumnNames.add("MIN");
        m_reservedColumnNames.add("MINUTE");
        m_reservedColumnNames.add("MINUTE_P");
        m_reservedColumnNames.add("MIRROR");
        m_reservedColumnNames.add("MIRROREXIT");
        m_reservedColumnNames.add("MODIFY");
        m_reservedColumnNames.add("MODULE");
        m_reservedColumnNames.add("MONTH");
        m_reservedColumnNames.add("MONTH_P");
        m_reservedColumnNames.add("MOVE");
        m_reservedColumnNames.add("NAMES");
        m_reservedColumnNames.add("NAMESPACE");
        m_reservedColumnNames.add("NATIONAL");
        m_reservedColumnNames.add("NATURAL");
        m_reservedColumnNames.add("NCHAR");
        m_reservedColumnNames.add("NEW");
        m_reservedColumnNames.add("NEXT");
        m_reservedColumnNames.add("NO");
        m_reservedColumnNames.add("NOHOLDLOCK");
        m_reservedColumnNames.add("NONCLUSTERED");
        m_reservedColumnNames.add("NONE");
        m_reservedColumnNames.add("NOT");
        m_reservedColumnNames.add("NOTIFY");
        m_reservedColumnNames.add("NULL");
        m_reservedColumnNames.add("NULL_P");
        m_reservedColumnNames.add("NULLIF");
        m_reservedColumnNames.add("NUMERIC");
        m_reservedColumnNames.add("NUMERIC_TRUNCATION");
        m_reservedColumnNames.add("OCTET_LENGTH");
        m_reservedColumnNames.add("OF");
        m_reservedColumnNames.add("OFF");
        m_reservedColumnNames.add("ON");
        m_reservedColumnNames.add("ONCE");
        m_reservedColumnNames.add("ONLINE");
        m_reservedColumnNames.add("ONLY");
        m_reservedColumnNames.add("OPEN");
        m_reservedColumnNames.add("OPTION");
        m_reservedColumnNames.add("OR");
        m_reservedColumnNames.add("ORDER");
        m_reservedColumnNames.add("OUT");
        m_reservedColumnNames.add("OUTER");
        m_reservedColumnNames.add("OUTER_P");
        m_reservedColumnNames.add("OUTPUT");
        m_reservedColumnNames.add("OVER");
        m_reservedColumnNames.add("OVERLAPS");
        m_reservedColumnNames.add("PAD");
        m_reservedColumnNames.add("PARTIAL");
        m_reservedColumnNames.add("PARTITION");
        m_reservedColumnNames.add("PERM");
        m_reservedColumnNames.add("PERMANENT");
        m_reservedColumnNames.add("PLAN");
        m_reservedColumnNames.add("POSITION");
        m_reservedColumnNames.add("PRECISION");
        m_reservedColumnNames.add("PREPARE");
        m_reservedColumnNames.add("PRESERVE");
        m_reservedColumnNames.add("PRIMARY");
        m_reservedColumnNames.add("PRINT");
        m_reservedColumnNames.add("PRIOR");
        m_reservedColumnNames.add("PRIVILEGES");
        m_reservedColumnNames.add("PROC");
        m_reservedColumnNames.add("PROCEDURE");
        m_reservedColumnNames.add("PROCESSEXIT");
        m_reservedColumnNames.add("PRIOR");
        m_reservedColumnNames.add("PRINT");
        m_reservedColumnNames.add("PROXY_TABLE");
        m_reservedColumnNames.add("PUBLIC");
        m_reservedColumnNames.add("QUIESCE");
        m_reservedColumnNames.add("RAISERROR");
        m_reservedColumnNames.add("READ");
        m_reservedColumnNames.add("READPAST");
        m_reservedColumnNames.add("READTEXT");
        m_reservedColumnNames.add("REAL");
        m_reservedColumnNames.add("RECONFIGURE");
        m_reservedColumnNames.add("REFERENCES");
        m_reservedColumnNames.add("RELATIVE");
        m_reservedColumnNames.add("REORG");
        m_reservedColumnNames.add("REPLACE");
        m_reservedColumnNames.add("REPLICATION");
        m_reservedColumnNames.add("RESERVEPAGEGAP");
        m_reservedColumnNames.add("RESET");
        m_reservedColumnNames.add("RESTRICT");
        m_reservedColumnNames.add("QUIESCE");
        m_reservedColumnNames.add("RETURN");
        m_reservedColumnNames.add("RETURNS");
        m_reservedColumnNames.add("REVOKE");
        m_reservedColumnNames.add("RIGHT");
        m_reservedColumnNames.add("ROLE");
        m_reservedColumnNames.add("ROLLBACK");
        m_reservedColumnNames.add("ROWCOUNT");
        m_reservedColumnNames.add("ROWS");
        m_reservedColumnNames.add("RULE");
        m_reservedColumnNames.add("SAVE");
        m_reservedColumnNames.add("SCHEMA");
        m_reservedColumnNames.add("SCROLL");
        m_reservedColumnNames.add("SECOND");
        m_reservedColumnNames.add("SECOND_P");
        m_reservedColumnNames.add("SECTION");
        m_reservedColumnNames.add("SELECT");
        m_reservedColumnNames.add("SESSION");
        m_reservedColumnNames.add("SESSION_USER");
        m_reservedColumnNames.add("SET");
        m_reservedColumnNames.add("SETOF");
        m_reservedColumnNames.add("SETUSER");
        m_reservedColumnNames.add("SHARED");
        m_reservedColumnNames.add("SHOW");
        m_reservedColumnNames.add("SHUTDOWN");
        m_reservedColumnNames.add("SIZE");
        m_reservedColumnNames.add("SMALLINT");
        m_reservedColumnNames.add("SOME");
        m_reservedColumnNames.add("SPACE");
        m_reservedColumnNames.add("SQL");
        m_reservedColumnNames.add("SQLCODE");
        m_reservedColumnNames.add("SQLERROR");
        m_reservedColumnNames.add("SQLSTATE");
        m_reservedColumnNames.add("STATISTICS");
        m_reservedColumnNames.add("STRINGSIZE");
        m_reservedColumnNames.add("STRIPE");
        m_reservedColumnNames.add("SUBSTRING");
        m_reservedColumnNames.add("SUM");
        m_reservedColumnNames.add("SYB_IDENTITY");
        m_reservedColumnNames.add("SYB_RESTREE");
        m_reservedColumnNames.add("SYB_TERMINATE");
        m_reservedColumnNames.add("SYSTEM_USER");
        m_reservedColumnNames.add("TABLE");
        m_reservedColumnNames.add("TEMP");
        m_reservedColumnNames.add("TEMPORARY");
        m_reservedColumnNames.add("TEXTSIZE");
        m_reservedColumnNames.add("THEN");
        m_reservedColumnNames.add("TIME");
        m_reservedColumnNames.add("TIMESTAMP");
        m_reservedColumnNames.add("TIMEZONE_HOUR");
        m_reservedColumnNames.add("TIMEZONE_MINUTE");
        m_reservedColumnNames.add("TO");
        m_reservedColumnNames.add("TRAILING");
        m_reservedColumnNames.add("TRAN");
        m_reservedColumnNames.add("TRANSACTION");
        m_reservedColumnNames.add("TRANSLATE");
        m_reservedColumnNames.add("TRANSLATION");
        m_reservedColumnNames.add("TRIGGER");
        m_reservedColumnNames.add("TRIM");
        m_reservedColumnNames.add("TRUE");
        m_reservedColumnNames.add("TRUE_P");
        m_reservedColumnNames.add("TRUNCATE");
        m_reservedColumnNames.add("TSEQUAL");
        m_reservedColumnNames.add("UNION");
        m_reservedColumnNames.add("UNIQUE");
        m_reservedColumnNames.add("UNKNOWN");
        m_reservedColumnNames.add("UNLISTEN");
        m_reservedColumnNames.add("UNPARTITION");
        m_reservedColumnNames.add("UNTIL");
        m_reservedColumnNames.add("UPDATE");
        m_reservedColumnNames.add("UPPER");
        m_reservedColumnNames.add("USAGE");
        m_reservedColumnNames.add("USE");
        m_reservedColumnNames.add("USER");
        m_reservedColumnNames.add("USER-OPTION");
        m_reservedColumnNames.add("USING");
        m_reservedColumnNames.add("VACUUM");
        m_reservedColumnNames.add("VALUE");
        m_reservedColumnNames.add("VALUES");
        m_reservedColumnNames.add("VARCHAR");
        m_reservedColumnNames.add("VARYING");
        m_reservedColumnNames.add("VERBOSE");
        m_reservedColumnNames.add("VIEW");
        m_reservedColumnNames.add("WAITFOR");
        m_reservedColumnNames.add("WHEN");
        m_reservedColumnNames.add("WHENEVER");
        m_reservedColumnNames.add("WHERE");
        m_reservedColumnNames.add("WHILE");
        m_reservedColumnNames.add("WITH");
        m_reservedColumnNames.add("WORK");
        m_reservedColumnNames.add("WRITE");
        m_reservedColumnNames.add("WRITETEXT");
        m_reservedColumnNames.add("WITH");
        m_reservedColumnNames.add("YEAR");
        m_reservedColumnNames.add("YEAR_P");
        m_reservedColumnNames.add("ZONE");
        // Registers this class's identifier string with ClassVersionCache when the class loads.
        // The validation code in this class never reads it back.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/Column.java#30 $");
    }

    // Oracle limitation on column name length
    private static final int MAX_ORACLE_COLUMN_NAME_LENGTH = 30;

    /**
     * Validates the column name: it must be uppercase, must not be a Sql92 reserved word
     * and must not be longer than MAX_ORACLE_COLUMN_NAME_LENGTH.
     */
    private void checkValidName()
    {
        // Only perform these checks if the column exists in the current hotfix versions
        if (m_version.existsInVersion(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3()))
        {
            // Don't allow lowercase names
            if (!m_name.equals(m_name.toUpperCase()))
            {
                // An Error rather than an Exception is thrown, so catch (Exception) blocks do not
                // intercept it. For example, setName("orderId") fails here because its uppercase
                // form "ORDERID" differs from it, while "ORDER_ID" passes this rule.
                throw new Error("Column:82  Column name " + m_name + " must be uppercase.");
            }

            // Fail if we try to use a sql92 reserved name
            if (m_reservedColumnNames.contains(m_name))
            {
                // Only uppercase names reach this check. For example, "SELECT" or "DATE" fail
                // here, while "ORDER_DATE" passes, because only a whole-name match counts and
                // substrings are ignored.
                throw new Error("Column:84  Column was given name " + m_name + " which is reserved in Sql92 and may be disallowed in some databases.");
            }

            // Fail if the name is too long for Oracle
            if (m_name.length() > MAX_ORACLE_COLUMN_NAME_LENGTH)
            {
                // The limit is inclusive: a 30-character name passes and a 31-character one fails.
                // For a column whose version is not among the current hotfix versions, this check
                // and the two before it are skipped entirely, so such a column can hold any name.
                throw new Error("Column:87  Column name " + m_name + " is too long for Oracle");
            }
        }

    }
}
