package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;

/**
* Extends <code>FileSystemEntryEventImpl</code> and is fired
* in the event of comment creation or deletion.
*/

public class CommentEvent extends FileSystemEntryEventImpl {

    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/CommentEvent.java#1 $");
    }

    private Comment m_comment;
    private String m_actorID;
    private int m_action;

    /**
     * Values for the action argument; the constructor does not check it, so any other int is
     * stored unchanged.
     */
    public static final int DELETED    = 0;
    public static final int CREATED    = 1;

    /**
    * Public constructor.
    * 
    * @param p_comment Comment in question.
    * @param p_source <code>FileSystemEntry</code> the comment belongs to.
    * @param p_actorID Identifies who performed the action.
    * @param p_action Identifies the action taken.
    */
    public CommentEvent( Comment p_comment, FileSystemEntry p_source,
                         String p_actorID, int p_action ) {
        // The entry is passed up as the event source; the comment, actor and action are kept only
        // here.
        super( p_source );
        m_comment = p_comment;
        m_actorID = p_actorID;
        m_action  = p_action;
    }

    /** Getter methods. */
    public Comment getComment() { return m_comment; }
    public String getActor() { return m_actorID; }
    public int getAction() { return m_action; }
}
