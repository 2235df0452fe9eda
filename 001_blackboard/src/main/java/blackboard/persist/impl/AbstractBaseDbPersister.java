package blackboard.persist.impl;

/**
 * Base of database persisters that do not map a single object type.
 */
public abstract class AbstractBaseDbPersister extends NewBaseDbPersister<Object>
{
}
