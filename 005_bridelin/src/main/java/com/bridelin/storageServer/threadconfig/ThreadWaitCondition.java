package com.bridelin.storageServer.threadconfig;

/**
 * Called once before waiting starts and again during each wait, so it must return quickly.
 */
public interface ThreadWaitCondition {
	/**
	 * The ThreadResourceWaiter will generally wait longer that this method indicates.<br>
	 * Whenever this method returns false the wait will end, but it generally will not start
	 * if it is not called to, or it has already been called.
	 * @see ThreadResourceWaiter#waitToFinalizeObjects(long, long, ThreadWaitCondition)
	 */
	public boolean canContinueWaiting();
}
