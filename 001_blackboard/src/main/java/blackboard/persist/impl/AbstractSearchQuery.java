package blackboard.persist.impl;

/**
 * Base of the paged queries run by searches ({@link BaseSearch}).
 */
public abstract class AbstractSearchQuery extends PagedUnmarshallSelectQuery
{
}
