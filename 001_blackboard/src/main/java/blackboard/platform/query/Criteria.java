package blackboard.platform.query;

/**
 * The WHERE conditions of a query: criteria added here are joined by AND. The shortcut methods
 * build criteria on the query's default alias.
 */
public interface Criteria extends Junction
{
  CriterionBuilder createBuilder();

  CriterionBuilder createBuilder(String alias);

  /** A builder on the first of the given aliases; on the default alias when none is given. */
  CriterionBuilder createBuilder(String[] aliases);

  /**
   * The junction is only returned; it joins the query once passed to add.
   */
  Junction and(Criterion... criteria);

  Junction or(Criterion... criteria);

  /**
   * A null value gives IS NULL rather than "= ?".
   */
  Criterion equal(String property, Object value);

  Criterion notEqual(String property, Object value);

  Criterion in(String property, Object[] values);

  /** property IN (subquery) */
  Criterion in(String property, Criterion subquery);

  Criterion isNull(String property);

  Criterion isNotNull(String property);
}
