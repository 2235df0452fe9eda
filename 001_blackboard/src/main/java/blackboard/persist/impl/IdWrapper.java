package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PkId;

/**
 * Renders the primary key (pk1) of database ids as text.
 */
public final class IdWrapper
{
  private IdWrapper()
  {
  }

  /** @return the pk1 of the id as a decimal string, or null for an unset or non-database id. */
  public static String getPk1AsString(Id id)
  {
    // Only a set PkId has a numeric key; any other Id, unset or not, and null itself give null.
    return (id instanceof PkId && id.isSet()) ? String.valueOf(((PkId) id).getKey()) : null;
  }

  /** @return the pk1 for use in a request parameter or path; empty for an unset id. */
  public static String getPk1AsRequestString(Id id)
  {
    String pk1 = getPk1AsString(id);
    return pk1 == null ? "" : pk1;
  }

  /** @return the pk1 for use as an SQL numeric literal; "null" for an unset id. */
  public static String getPk1AsSqlString(Id id)
  {
    String pk1 = getPk1AsString(id);
    // Unquoted, so it reads as the SQL NULL keyword when spliced into a statement.
    return pk1 == null ? "null" : pk1;
  }
}
