package blackboard.platform.impl.services.task;

import java.util.concurrent.Callable;

/**
 * Work run in the background on the long-running task pool while the user sees a "please wait"
 * page; its result is what call() returns.
 */
public abstract class AsyncTask implements Callable<Object>
{
}
