package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MappingUtils class:
 * MappingUtils class contains utility methods for dealing with persistence mappings.
 *
 */
public final class MappingUtils
{
  /** Determine if dupicate columns should be allowed */
  public static final boolean ALLOW_DUPLICATE_COLUMNS =  true;

  /** Determine if duplicate columns should not be allowed */
  public static final boolean DO_NOT_ALLOW_DUPLICATE_COLUMNS =  false;

  /**
   * An optimizing estimate for the max column length.
   */
  private static final int MAX_COLUMN_WIDTH = 30;

  /** Don't allow instantiation */
  private MappingUtils()
  {
  }

  /**
   *
   *
   * Builds a column alias in the following format: tableAlias__columnName.
   *
   * @param tableAlias An alias for the table.
   * @param columnName The name of the column.
   * @return The column alias, or the column name if no table alias is given.
   */
  public static String buildColumnAlias(String tableAlias, String columnName)
  {
    // With no table alias the bare column name is returned, so two tables with the same column can
    // collide.
    if (Strings.isNullOrEmpty(tableAlias))
    {
      return columnName;
    }

    // The string buffer has been sized to prevent wasteful and expensive
    // realloc() calls
    StringBuilder alias = new StringBuilder(MAX_COLUMN_WIDTH);

    alias.append(tableAlias);
    alias.append("__");
    alias.append(columnName);

    // Checked only when assertions are on: with alias "u" and column "course_pk1", the result
    // "u__course_pk1" is 13 characters, within the 30 limit.
    assert alias.length() <= MAX_COLUMN_WIDTH : String.format("Derived column length is too long: %s", alias);

    return alias.toString();
  }

  /**
   *
   * Gets a list of column delimited by commas.
   *
   * @param mappingList A list of Mapping objects.
   * @param tableAlias The table aliases.
   * @param database The {@link BbDatabase}.
   * @return A list of column delimited by commas.
   * @see #getSelectColumnListSql(List, String, BbDatabase, boolean, boolean)
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList, String tableAlias, BbDatabase database)
  {
    // Defaults to aliased columns, with duplicates allowed.
    return getSelectColumnListSql(mappingList, tableAlias, database, true, true);
  }

  /**
   *
   * Gets a list of column delimited by commas.
   *
   * @param mappingList A list of Mapping objects.
   * @param tableAlias The table aliases.
   * @param database The {@link BbDatabase}.
   * @param aliased Apply table aliase to each column.  If <code>true</code> will place an alias after each column name separated by space.
   * @param allowDuplicate Allow duplicate columns.
   * @return A list of column delimited by commas.
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList, String tableAlias, BbDatabase database, boolean aliased, boolean allowDuplicate)
  {
    Preconditions.checkNotNull(mappingList, "mappingList may not be null");
    StringBuilder columnListSql = getColumnListStringBuilder(mappingList.size());
    Set<String> distinctColumns = new HashSet<String>();
    boolean commaAlreadyInserted = false;

    for (int i = 0; i < mappingList.size(); i++)
    {
      // The separator is written before each mapping; when the previous mapping wrote nothing, its
      // pending comma is reused instead of adding another.
      if (i > 0 && !commaAlreadyInserted)
      {
        columnListSql.append(", ");
      }
      Mapping mapping = mappingList.get(i);

      // If the generate method did not change the SQL, the pending comma is still in place
      boolean sqlModified = generateSelectColumnListSql(mapping, tableAlias, database, columnListSql, aliased, distinctColumns, allowDuplicate);
      commaAlreadyInserted = !sqlModified;
    }
    // A final mapping that wrote nothing leaves ", " at the end; trim plus the comma check below
    // removes it.
    String str = columnListSql.toString().trim();

    // Check to see if the last character is a comma
    if (str.length() > 0 && str.charAt(str.length() - 1) == ',')
    {
      str = str.substring(0, str.length() - 1);
    }
    return str;
  }

  /**
   *
   * Gets a delimited list of column.
   *
   * @param mapping The Mapping object.
   * @param tableAlias The table alias.
   * @param database The {@link BbDatabase}
   * @return The list of columns.
   * @see #getSelectColumnListSql(Mapping, String, BbDatabase, boolean)
   */
  public static String getSelectColumnListSql(Mapping mapping, String tableAlias, BbDatabase database)
  {
    return getSelectColumnListSql(mapping, tableAlias, database, true);
  }

  /**
   *
   * Gets a delimited list of column.
   *
   * @param mapping The Mapping object.
   * @param tableAlias The table alias.
   * @param database The {@link BbDatabase}
   * @param aliased Apply a column alias to each column. If <code>true</code> will place an alias after each column name separated by space.
   * @return The list of columns.
   */
  public static String getSelectColumnListSql(Mapping mapping, String tableAlias, BbDatabase database, boolean aliased)
  {
    StringBuilder sql = getColumnListStringBuilder(1);
    // A fresh set is used each time, so one mapping never counts as a duplicate of earlier ones.
    generateSelectColumnListSql(mapping, tableAlias, database, sql, aliased, new HashSet<String>(), true);
    return sql.toString();
  }

  /**
   * Generates the list of SELECT statement columns for the {@link Mapping} provided and appends it to the
   * {@link StringBuilder} provided.
   *
   * @param mapping The {@link Mapping} for which to generate select column list SQL.
   * @param tableAlias The table alias.
   * @param database The {@link BbDatabase}
   * @param sql The {@link StringBuilder} to add the SQL.
   * @param aliased Apply a column alias to each column. If <code>true</code> will place an alias after each column name separated by space.
   * @param distinctColumns The select columns already added.
   * @param allowDuplicate Allow duplicate columns.
   *
   * @return True if the {@link StringBuilder} sql was modified.
   */
  private static boolean generateSelectColumnListSql(Mapping mapping, String tableAlias, BbDatabase database, StringBuilder sql, boolean aliased, Set<String> distinctColumns, boolean allowDuplicate)
  {
    Preconditions.checkNotNull(mapping, "mapping may not be null");
    // tableAlias must not be null here even though empty is allowed, so the list overloads reject
    // a null alias.
    Preconditions.checkNotNull(tableAlias, "tableAlias may not be null");
    Preconditions.checkNotNull(database, "database may not be null");
    Preconditions.checkNotNull(sql, "sql may not be null");
    Preconditions.checkNotNull(distinctColumns, "distinctColumns may not be null");
    boolean sqlModified = false;
    String[] aColumns = mapping.getColumns();

    // this column isn't really needed, so don't put it in the SQL
    if (mapping.getDatabaseUse() == Mapping.Use.NONE)
    {
      return false;
    }

    // Handle AggregateMappings separately since we have column aliases and no alias specifiers
    if (mapping instanceof AggregateMapping)
    {
      // Aggregate mappings write only their first column and first alias; the other columns are
      // ignored.
      sql.append(aColumns[0])
         .append(' ')
         .append(((AggregateMapping)mapping).getAliases()[0]);
      return true;
    }

    for (int j = 0; j < aColumns.length; j++)
    {
      // Function mappings are aliased by the mapping name, not the column, and skip the duplicate
      // check.
      if (mapping.getPrefix() == Mapping.Prefix.FUNCTION)
      {
        if (j > 0)
        {
          sql.append(", ");
        }
        String funcSql = ((FunctionMapping)mapping).getSqlText(database.getType());
        sql.append(funcSql).append(" ").append(buildColumnAlias(tableAlias, mapping.getName()));

        sqlModified = true;
      }
      else
      {
        String selectColumn = getSelectColumnSql(tableAlias, aColumns[j], aliased);
        //Check to see if we should allow duplicates and if not, is the column distinct
        if ((distinctColumns.add(selectColumn) || allowDuplicate))
        {
          // Only prefix with ", " when this mapping has already written a column.
          if (sqlModified)
          {
            sql.append(", ");
          }
          sql.append(selectColumn);
          sqlModified = true;
        }
      }
    }
    return sqlModified;
  }

  /**
   * Generates the full select column SQL for {@code tableAlias} and {@code column}.
   *
   * @param tableAlias The alias utilized on the passed in column.
   * @param column The physical column (ie address1)
   * @param aliased Whether the column should be aliased
   * @return The SQL text for the full select column.
   */
  public static String getSelectColumnSql(String tableAlias, String column, boolean aliased)
  {
    // An alias is built only when asked for; with an empty table alias the bare column is returned
    // either way.
    return getSelectColumnSql(tableAlias, column, aliased ? buildColumnAlias(tableAlias, column) : null);
  }

  /**
   * Generates the full select column SQL for {@code tableAlias} and {@code column}.
   *
   * @param tableAlias The alias utilized on the passed in column.
   * @param column The physical column (ie address1)
   * @param columnAlias The alias to apply to the column.
   * @return The SQL text for the full select column.
   */
  private static String getSelectColumnSql(String tableAlias, String column, String columnAlias)
  {
    if (Strings.isNullOrEmpty(tableAlias))
    {
      return column;
    }
    // Example: alias "u", column "pk1", column alias "u__pk1" gives 5 + 7 = 12 characters of
    // capacity.
    int tableLength = tableAlias.length() + 1 + column.length();  // Add 1 for the dot
    int columnLength = Strings.isNullOrEmpty(columnAlias) ? 0 : columnAlias.length() + 1;
    int capacity = tableLength + columnLength;
    StringBuilder columnSql = new StringBuilder(capacity);
    columnSql.append(tableAlias);
    columnSql.append(".");
    columnSql.append(column);
    // An empty column alias gets no extra capacity but is still appended as a space; the assert
    // below catches that when enabled.
    if (columnAlias != null)
    {
      columnSql.append(" ");
      columnSql.append(columnAlias);
    }
    assert columnSql.length() <= capacity : "StringBuilder capacity exceeded, correctly size StringBuilder";
    return columnSql.toString();
  }

  /**
   *
   * Gets a list of column delimited by commas using the default database.
   *
   * @param mappingList A list of Mapping objects.
   * @param tableAlias The table alias.
   * @return A list of column delimited by commas.
   * @see #getSelectColumnListSql(List, String, BbDatabase)
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList, String tableAlias)
  {
    // Uses the process-wide default database for function SQL.
    return getSelectColumnListSql(mappingList, tableAlias, BbDatabase.getDefaultInstance());
  }

  /**
   * Instantiates a new {@link StringBuilder} that is appropriately sized for holding the list of columns requested.
   *
   * @param numColumns
   *          The number of columns to size for.
   * @return The new StringBuilder instance.
   */
  private static StringBuilder getColumnListStringBuilder(int numColumns)
  {
    // Allocate 32 characters per column
    int capacity = 8 * 4 * numColumns;

    // Always true, since 32 * n is a multiple of 4.
    assert capacity % 4 == 0 : "The capacity should be a multiple of 4";
    return new StringBuilder(capacity);
  }
}
