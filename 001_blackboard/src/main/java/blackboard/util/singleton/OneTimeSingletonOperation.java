package blackboard.util.singleton;

/**
 * These operations are executed at most once.  After the operation executes, the lock file
 * keeps its execution time so that subsequent servers will have nothing to do.
 */
public interface OneTimeSingletonOperation extends SingletonOperation
{

}
