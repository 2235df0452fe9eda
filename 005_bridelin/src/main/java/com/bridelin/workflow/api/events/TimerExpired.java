package com.bridelin.workflow.api.events;

import com.bridelin.workflow.api.engine.Activity;

/**
 * Sent when a timer of an activity has expired.
 */
public interface TimerExpired extends PolicyEvent
{
    /** Returns the activity whose timer expired */
    public Activity getActivity();
}
