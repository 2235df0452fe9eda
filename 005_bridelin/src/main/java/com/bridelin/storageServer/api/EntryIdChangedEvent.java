package com.bridelin.storageServer.api;

/**
 * Raised when the entry ID a listener stored changed from an old value to a new one.
 */
public interface EntryIdChangedEvent extends FileSystemEvent
{
    String getNewEntryID();
    String getOldEntryID();
    /**
     * The listener ID tells which listener stored the changed entry ID.
     */
    String getListenerId();
    String getListerAdditionalParameters();
}
