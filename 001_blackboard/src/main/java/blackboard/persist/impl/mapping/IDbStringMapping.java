package blackboard.persist.impl.mapping;

/**
 * A mapping of a character column.
 */
public interface IDbStringMapping extends Mapping
{
  /** @return true if the value is bound as a national (unicode) string. */
  boolean isNString();
}
