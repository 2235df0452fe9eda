package blackboard.persist.impl.mapping;

/**
 * Marks a mapping of a large object (CLOB/BLOB) column, which needs special binding and cannot be
 * compared or sorted in SQL like an ordinary column.
 */
public interface IDbLobMapping extends Mapping
{
}
