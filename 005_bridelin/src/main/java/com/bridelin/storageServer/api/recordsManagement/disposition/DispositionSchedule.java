package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * <p>Defines an object which allows the control of a particular instance of
 * a disposition rule.
 *
 */
public interface DispositionSchedule {

//------------------------real methods------------------------

    /**
     * <p>Marks the specified task of this <code>DispositionSchedule</code>
     * as complete.
     *
     * @param p_taskID the ID of the task to mark as complete.
     * @param p_completionDate the date the task is completed
     * @param p_context the transactional context
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     */
    public void markTaskComplete(String p_taskID, java.sql.Timestamp p_completionDate, Context p_context)
            throws BridelinException;

    /**
     * <p>Marks the specified task as <strong>not</strong> complete.
     *
     * @see #markTaskComplete
     *
     * @param p_taskID the ID of the task to mark as incomplete.
     * @param p_context the transactional context
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     */
    public void markTaskIncomplete(String p_taskID, Context p_context)
            throws BridelinException;

    /**
     * <p>Marks this disposition schedule as superseded.
     *
     * @param p_supersededDate the date that this disposition schedule was superseded.
     * @param p_context the transactional context
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     */
    public void markSuperseded(java.sql.Timestamp p_supersededDate, Context p_context)
            throws BridelinException;

    /**
     * @param p_context the transactional context
     * @exception BridelinException if there is an error in either the implementation,
     *             the communication to the server, or an internal error.
     *
     * @return the disposition rule of this disposition schedule.
     */
    public DispositionRule getDispositionRule(Context p_context)
            throws BridelinException;

}
