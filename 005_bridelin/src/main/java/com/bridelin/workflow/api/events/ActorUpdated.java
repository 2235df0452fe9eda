package com.bridelin.workflow.api.events;

/**
 * Sent when the actors of an activity were updated.
 */
public interface ActorUpdated extends PolicyEvent
{
}
