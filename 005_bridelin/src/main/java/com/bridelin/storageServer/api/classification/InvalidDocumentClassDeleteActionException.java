package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Exception thrown when a document class delete action on an entry is invalid.
 * 
 */
public class InvalidDocumentClassDeleteActionException extends InvalidClassificationActionException
{
    static {
        // Registers this class's version string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/classification/InvalidDocumentClassDeleteActionException.java#1 $");
    }
    /**
     * The entry and document class are stored as given, with no null check, so either getter may
     * return null.
     */
    private FileSystemEntry m_entry;
    private DocumentClass m_docClass;
    /**
     * Creates a InvalidDocumentClassDeleteActionException
     *
     * @param p_entry FileSystemEntry
     * @param p_docClass DocumentClass
     * @param p_context Context
     */
    public InvalidDocumentClassDeleteActionException(FileSystemEntry p_entry, DocumentClass p_docClass, Context p_context) {
        // The parent class holds only the context; the entry and class are kept in this exception.
        super(p_context);
        m_entry = p_entry;
        m_docClass = p_docClass;
    }
    /**
     * Creates a InvalidDocumentClassDeleteActionException
     *
     * @param p_entry FileSystemEntry
     * @param p_docClass DocumentClass
     * @param p_message String
     * @param p_context Context
     */
    public InvalidDocumentClassDeleteActionException(FileSystemEntry p_entry, DocumentClass p_docClass, String p_message, Context p_context) {
        // Same as the other constructor, but the parent class also receives the message.
        super(p_message, p_context);
        m_entry = p_entry;
        m_docClass = p_docClass;
    }
    /**
     * Returns the entry upon which the delete action is defined.
     * 
     * @return FileSystemEntry
     */
    public FileSystemEntry getEntry() {
        // Returns the entry passed to the constructor, which may be null.
        return m_entry;
    }
    /**
     * Returns the document class for the delete action.
     * 
     * @return DocumentClass
     */
    public DocumentClass getDocumentClass() {
        // Returns the document class passed to the constructor, which may be null.
        return m_docClass;
    }
}
