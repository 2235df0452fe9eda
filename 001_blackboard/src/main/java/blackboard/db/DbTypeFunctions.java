package blackboard.db;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Database type specific SQL functions and expressions.
 */
public interface DbTypeFunctions
{
  Map<String, SQLFunction> getFunctionMap();

  SQLFunction getFunction(String functionName);

  boolean hasFunction(String functionName);

  /** @return the SQL expression for the current timestamp. */
  String now();

  SQLFunction isNull();

  String random();

  boolean requiresSchemaNameForUserFunctions();

  String getSchemaNameForUserFunctions();

  String getClobDataLengthFunction();

  /**
   * tableAlias is a Guava Optional, so callers pass Optional.absent() rather than null when there
   * is no alias.
   */
  String functionAsTable(String functionName, Optional<String> tableAlias, Object... parameters);

  <E> String functionAsTable(String functionName, Optional<String> tableAlias, Collection<E> parameters);

  /**
   * Each function has a Collection overload so that a list is spread into separate parameters;
   * passed to the varargs form, a list would be a single parameter.
   */
  String functionAsColumn(String functionName, Optional<String> tableAlias, Object... parameters);

  <E> String functionAsColumn(String functionName, Optional<String> tableAlias, Collection<E> parameters);

  String timestampInPast(String timestampValue);

  String timestampInFuture(String timestampValue);

  String timestampToday(String timestampValue);

  String timestampInLastNDays(String timestampValue);

  String timestampOlderThanNMinutes(String timestampValue);

  String bitAnd(String arg1, String arg2);

  String timestampBetween(String startTimestampExpr, String endTimestampExpr);

  String timestampNotOlderThanNDays(String timestampExpr, String daysExpr, String baseTimestampExpr);

  /**
   * @return the SQL which calls the stored procedure with the given parameter names.
   */
  String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
                          boolean forceOutput);

  boolean requiresResultSetForProcedureOutput();

  boolean supportsCursorReturnType();

  int getCursorSqlType();
}
