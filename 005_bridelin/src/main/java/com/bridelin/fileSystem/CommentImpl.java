package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.CommentImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the <code>Comment</code> interface using database persistence, and
 * stores <code>Comment</code> objects by calling the <code>CommentImplSql</code>
 * class to perform the actual I/O.
 */
//
//   Design Notes:
//
// Comments about an entry are kept in a database table which stores:
//     * The entry to which the comment applies.
//     * The comment's ID.
//     * The author.
//     * The date of creation.
//     * The comment text.
//
public class CommentImpl implements com.bridelin.storageServer.api.Comment {
    /**
     * Name of the storage server property that, when true, denies anonymous
     * comments on an entry.
     */
    public static final String NAME_DENY_ANONYMOUS_COMMENT_FLAG = "anonymous-comment-flag";

    public static final String COMMENT_SHARING_PROP_NAME = "comments_sharedorprivate";

    public static final String COMMENT_SHARING_SHARED = "s"; // shared

    public static final String COMMENT_SHARING_PRIVATE = "p"; // private

    public static final String COMMENT_SHARING_SHARED_ALL = "sa"; // shared, inherited by new children

    public static final String COMMENT_SHARING_PRIVATE_ALL = "pa"; // private, inherited by new children

    /**
     * The default value for comment sharing
     */
    public static final String COMMENT_SHARING_DEFAULT_PRIVATE = "p";

    /**
     * The default value for comment sharing
     */
    public static final String COMMENT_SHARING_DEFAULT_SHARED = "s";

    public static void applyCommentSharingFromParent(DirectoryEntry p_dir, DirectoryEntry p_parent, ContextImpl p_context,
            DirectoryEntry.TRASH_OP p_trashOp) throws BridelinException {
        // return immediately if trashed
        if (p_trashOp == DirectoryEntry.TRASH_OP.TRASH) {
            // A trash operation leaves the entry's sharing property untouched.
            return;
        }

        // else detemine target sharing setting based on parent
        String l_targetSharing;
        String l_parentSharing = getCommentSharing(p_parent, p_context);
        // Only the "sa" and "pa" values propagate to the new child. Plain "s" or "p" on the parent
        // is not inherited, so the child gets the config default instead.
        if (l_parentSharing.equals(COMMENT_SHARING_SHARED_ALL)) {
            l_targetSharing = COMMENT_SHARING_SHARED_ALL;
        } else if (l_parentSharing.equals(COMMENT_SHARING_PRIVATE_ALL)) {
            l_targetSharing = COMMENT_SHARING_PRIVATE_ALL;
        } else { // base on config param
            String l_param = Parameters.getDefaultForComments();
            // The config default is compared against "p"; anything else yields shared, matching
            // getCommentSharing.
            if (l_param.equals(COMMENT_SHARING_DEFAULT_PRIVATE)) {
                l_targetSharing = COMMENT_SHARING_PRIVATE;
            } else {
                l_targetSharing = COMMENT_SHARING_SHARED;
            }
        }
        setCommentSharing(p_dir, l_targetSharing, p_context);
    }

    public static boolean isSharing(FileSystemEntry p_entry, Context p_context) throws BridelinException {
        boolean l_retVal;
        // Read, write and delete rights together override a private sharing setting.
        if (hasContributer(p_entry, p_context)) { // Comment Contributors can always share
            l_retVal = true;
        } else {
            String l_sharing = getCommentSharing(p_entry, p_context);
            if ((l_sharing.equals(CommentImpl.COMMENT_SHARING_PRIVATE)) || (l_sharing.equals(CommentImpl.COMMENT_SHARING_PRIVATE_ALL))) {
                l_retVal = false;
            } else {
                l_retVal = true;
            }
        }
        return l_retVal;
    }

    /**
     * Never returns null: an absent property definition or an unset property resolves to "p" or
     * "s" from the config default.
     */
    public static String getCommentSharing(PropertyOwner p_entry, Context p_context) throws BridelinException {
        String l_retVal = null;
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                "http://www.bridelin.com/namespaces/StorageServer", COMMENT_SHARING_PROP_NAME, p_context);
        if (l_propDef != null) {
            Property l_prop = p_entry.getProperty(l_propDef, false, p_context);
            if (l_prop != null) {
                l_retVal = l_prop.getValue();
            }
        }

        // if property is not set, base it on config param
        if (l_retVal == null) {
            String l_param = Parameters.getDefaultForComments();
            // Only the exact private default value maps to private; any other config value,
            // including an unrecognized one, falls back to shared.
            if (l_param.equals(COMMENT_SHARING_DEFAULT_PRIVATE)) {
                l_retVal = COMMENT_SHARING_PRIVATE;
            } else {
                l_retVal = COMMENT_SHARING_SHARED;
            }
        }

        return l_retVal;
    }

    public static void setCommentSharing(FileSystemEntry p_entry, String p_sharing, Context p_context) throws BridelinException {
        // we don't want to set property to default value if NOT already set
        if (!p_sharing.equals(getCommentSharing(p_entry, p_context)) || !p_sharing.equals(Parameters.getDefaultForComments())) {
            PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                    "http://www.bridelin.com/namespaces/StorageServer", COMMENT_SHARING_PROP_NAME, p_context);
            Property l_prop = p_entry.getProperty(l_propDef, false, p_context);
            if (l_prop == null) {
                p_entry.addProperty(l_propDef, p_sharing, false, p_context);
            } else {
                l_prop.setPropertyValue(p_sharing, false, p_context);
            }
        }
    }

    /**
     * Static method to append a new <code>Comment</code> to a
     * <code>DirectoryEntry</code>.  If no creation date is given, it is set to
     * the current time/date.  An add event is posted.
     *
     * @param p_entry Entry which we are adding the comment to.
     * @param p_authorPrincipalID Principal ID of the comment's author, or whom to
     *			 	set the principal as.
     * @param p_commentText Text of the comment.
     * @param p_creationDate the comments creation date, or null to set to current date.
     * @param p_context Context for the request.
     *
     * @return The new comment object.
     * @throws StorageServerException
     * @throws EntryReadException
     * @throws EntryWriteException
     */
    public static CommentImpl create(DirectoryEntry p_entry, String p_authorPrincipalID, String p_commentText,
            java.sql.Timestamp p_creationDate, Context p_context) throws StorageServerException, EntryReadException, EntryWriteException {
        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "CommentImpl:68", "Creating a  comment: " + p_commentText);
        }

        if (p_entry == null) {
            throw new StorageServerException("CommentImpl:68 - The DirectoryEntry passed in is null.", p_context);
        }

        // Reload the entry
        p_entry = DirectoryEntry.find(p_entry.getVirtualServer(), p_entry.getName(), true, (ContextImpl) p_context);

        String l_commentSharing;
        boolean l_hasContributer;
        try {
            // Sharing and contributor rights are evaluated with the entry's own context, while the
            // read check below uses the caller-supplied context.
            l_commentSharing = getCommentSharing(p_entry, p_entry.getContext());
            l_hasContributer = hasContributer(p_entry, p_entry.getContext());
        } catch (BridelinException l_xye) {
            throw new StorageServerException("CommentImpl:126 - Can't determine if user has rights to add comment.", l_xye, p_context);
        }

        // Can't allow comments if read permission is missing
        if (!((ContextImpl) p_context).isEntryReadable(p_entry)) {
            throw new EntryReadException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
        }

        // Check against privately shared comments
        if (l_commentSharing != null && (l_commentSharing.equals(CommentImpl.COMMENT_SHARING_PRIVATE) || l_commentSharing.equals(CommentImpl.COMMENT_SHARING_PRIVATE_ALL))) {
            if (!l_hasContributer) {
                throw new EntryWriteException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
            }
        }

        // See if the anonymous principal is able to post anonymous comments
        // on this entry
        if (PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(p_authorPrincipalID)) {
            try {
                PropertyDefinition l_defAnonComment = PropertyDefinitionManager.findPropertyDefinition(
                        "http://www.bridelin.com/namespaces/StorageServer", NAME_DENY_ANONYMOUS_COMMENT_FLAG, p_context);
                Property l_propAnonComment = p_entry.getProperty(l_defAnonComment, false, p_context);
                // A missing flag property counts as not denied; only an explicit true blocks
                // anonymous comments.
                Boolean l_bValue = l_propAnonComment != null ? ((BooleanProperty) l_propAnonComment).getBooleanValue() : null;
                if (Boolean.TRUE.equals(l_bValue)) {
                    throw new EntryWriteException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
                }
            } catch (BridelinException l_exBridelin) {
                // StorageServerException and EntryReadException are rethrown unchanged because
                // this method declares them. Any other BridelinException, including the
                // EntryWriteException thrown just above, is wrapped as a StorageServerException.
                if (l_exBridelin instanceof StorageServerException) {
                    throw ((StorageServerException) l_exBridelin);
                } else if (l_exBridelin instanceof EntryReadException) {
                    throw ((EntryReadException) l_exBridelin);
                }
                throw new StorageServerException("CommentImpl:104", l_exBridelin, p_context);
            }
        }

        // Obtain the ID of this entry, and a new comment id
        int l_entryID = p_entry.getID();
        JDBCConnection l_dbcon = p_entry.getConnection();

        try {
            // The comment ID comes from the "xyf_comments" sequence, not from the database insert,
            // so it is known before the row is written and can be used in the returned object and
            // the event.
            int l_commentID = generateCommentID();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            int l_authorInternalID;
            try {
                l_authorInternalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_entry.getDocstoreName(), p_authorPrincipalID, p_context);
            } catch (InternalException l_xe) {
                throw new StorageServerException("CommentImpl:104", l_xe, p_context);
            }
            java.sql.Timestamp l_creationDate;
            if (p_creationDate != null) {
                l_creationDate = p_creationDate;
            } else {
                // With no date supplied, the current time is used; a supplied date such as one
                // from a copy is kept as given.
                l_creationDate = new java.sql.Timestamp(System.currentTimeMillis());
            }

            l_commentImplSql.addComment(l_dbcon, l_commentID, l_entryID, l_authorInternalID, l_creationDate, p_commentText);

            CommentImpl l_comment = new CommentImpl(p_entry, l_commentID, p_authorPrincipalID, l_creationDate, p_commentText, (ContextImpl) p_context);
            ((ContextImpl) p_context).addEvent(new com.bridelin.storageServer.api.CommentEvent(l_comment, p_entry, p_authorPrincipalID, 1), true);

            return l_comment;
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl:117", l_ie, p_context);
        }
    }

    /**
     * Static method to find a <code>Comment</code> attached to a
     * <code>DirectoryEntry</code>.
     *
     * @param p_entry Entry which the comment is attached to.
     * @param p_commentID Unique comment ID.
     * @return The comment object (a <code>CommentImpl</code>, or <code>null</code>
     *         if the specified comment couldn't be found).
     * @throws StorageServerException
     * @throws InternalException
     * @throws EntryReadException
     */
    public static Comment find(DirectoryEntry p_entry, int p_commentID) throws StorageServerException, InternalException, EntryReadException {
        CommentPerms perms = buildCommentPerms(p_entry);
        if (perms == null) {
            return null;
        }

        boolean l_filterResults = perms.m_filterResults;
        int l_callerInternalID = perms.m_callerInternalID;

        int l_entryID = p_entry.getID();

        try {
            JDBCConnection l_dbcon = p_entry.getConnection();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_commentImplSql.getSingleCommentOnEntry(l_dbcon, l_entryID, p_commentID);
                // No matching row for this entry and ID returns null rather than throwing.
                if (!l_rset.next()) {
                    return null;
                }

                // filter out by author if needed
                int l_authorInternalID = l_rset.getInt(1);
                // A comment by another author is reported as not found, so a filtered caller
                // cannot tell it exists.
                if (l_filterResults && l_authorInternalID != l_callerInternalID) {
                    // skip this one
                    return null;
                }
                // Column positions differ from the list query: here 1 is the author, 2 the date
                // and 3 the text, because the comment ID is already known.
                String l_authorPrincipalID = PrincipalIDCache.getPrincipalID(p_entry.getDocstoreName(), l_authorInternalID, p_entry.getContext()).getPrincipalID();

                return new CommentImpl(p_entry, p_commentID, l_authorPrincipalID, l_rset.getTimestamp(2), l_rset.getString(3), p_entry.getContextImpl());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl:172", l_ie, p_entry.getContext());
        }
    }

    /**
     * Static method to find all <code>Comment</code> attached to a
     * <code>DirectoryEntry</code>.
     *
     * @param p_entry Entry which the comment is attached to.
     *
     * @return An array of Comments, empty if none found.
     * @throws StorageServerException
     * @throws InternalException
     * @throws EntryReadException
     */
    public static Comment[] find(DirectoryEntry p_entry) throws StorageServerException, InternalException, EntryReadException {
        CommentPerms perms = buildCommentPerms(p_entry);
        if (perms == null) {
            return (new Comment[0]);
        }

        boolean l_filterResults = perms.m_filterResults;
        int l_callerInternalID = perms.m_callerInternalID;

        int l_entryID = p_entry.getID();

        List<Comment> l_commentVector = new ArrayList<>();
        try {
            JDBCConnection l_dbcon = p_entry.getConnection();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_commentImplSql.getCommentsOnEntry(l_dbcon, l_entryID);
                while (l_rset.next()) {
                    // filter out by author if needed
                    int l_authorInternalID = l_rset.getInt(2);
                    if (l_filterResults && l_authorInternalID != l_callerInternalID) {
                        // skip this one
                        continue;
                    }
                    String l_authorPrincipalID = PrincipalIDCache.getPrincipalID(p_entry.getDocstoreName(), l_authorInternalID, p_entry.getContext()).getPrincipalID();

                    CommentImpl l_comment = new CommentImpl(p_entry, l_rset.getInt(1), l_authorPrincipalID, l_rset.getTimestamp(3), l_rset.getString(4), p_entry.getContextImpl());
                    l_commentVector.add(l_comment);
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl:172", l_ie, p_entry.getContext());
        }
        Comment[] l_comments = new Comment[l_commentVector.size()];
        l_commentVector.toArray(l_comments);
        return l_comments;
    }

    private static class CommentPerms {
        boolean m_filterResults;
        int m_callerInternalID;

        public CommentPerms(boolean p_filterResults, int p_callerInternalId) {
            this.m_filterResults = p_filterResults;
            this.m_callerInternalID = p_callerInternalId;
        }
    }

    private static CommentPerms buildCommentPerms(DirectoryEntry p_entry) throws StorageServerException, InternalException, EntryReadException {
        // A missing entry or missing context is reported as an InternalException here, whereas
        // create() raises StorageServerException for a null entry.
        if ((p_entry == null) || (p_entry.getContextImpl() == null)) {
            throw new InternalException("CommentImpl:125 - The DirectoryEntry passed in is null.");
        }

        if (!p_entry.getContextImpl().isEntryReadable(p_entry)) {
            throw new EntryReadException(p_entry.getVirtualServer(), p_entry.getName(), p_entry.getContext());
        }

        // Determine what rights the caller has
        String l_commentSharing;
        boolean l_hasAdminister;
        boolean l_hasContributer;
        try {
            l_commentSharing = getCommentSharing(p_entry, p_entry.getContext());

            l_hasAdminister = hasAdminister(p_entry, p_entry.getContext());
            l_hasContributer = hasContributer(p_entry, p_entry.getContext());
        } catch (BridelinException l_xe) {
            throw new InternalException("CommentImpl:221 - Can't determine sharing or if using admin context.", l_xe);
        }

        boolean l_privateSharing = false;
        if (CommentImpl.COMMENT_SHARING_PRIVATE.equals(l_commentSharing) || CommentImpl.COMMENT_SHARING_PRIVATE_ALL.equals(l_commentSharing)) {
            l_privateSharing = true;
        }

        // If sharing turned off, then require privileges
        if (l_privateSharing) {
            // Under private sharing, a caller with neither Administer nor Contributor rights gets
            // null here. Both find() methods then treat the entry as having no visible comments
            // rather than raising an error.
            if (!(l_hasAdminister || l_hasContributer)) {
                return null;
            }
        }

        // If user can't edit others comments, then filter by author
        boolean l_filterResults = (!l_hasAdminister && l_privateSharing) ? true : false;
        int l_callerInternalId = -1;
        if (l_filterResults) {
            // Only computed when results are filtered; otherwise stays -1 and is never compared,
            // since find() only checks author IDs when m_filterResults is true.
            l_callerInternalId = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_entry.getDocstoreName(), p_entry.getAccessingUser().getPrincipalID(), p_entry.getContext());
        }

        return new CommentPerms(l_filterResults, l_callerInternalId);
    }

    /**
     * Deletes the <code>Comment</code>, and posts a delete event.
     *
     * @throws StorageServerException
     * @throws EntryDeleteException
     * @see com.bridelin.storageServer.api.CommentEvent
     */
    @Override
    public void delete() throws StorageServerException, EntryDeleteException {
        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "CommentImpl:184", "Deleting comment #" + m_commentID);
        }

        // The entry is reloaded so the permission check sees current rights; the result also
        // replaces the stored entry for the event below.
        m_entry = DirectoryEntry.find(m_entry.getVirtualServer(), m_entry.getName(), true, m_entry.getContextImpl());

        // Can only be deleted by the author or someone with permission rights
        // on the entry
        if (!m_context.isEntryPermissionable(m_entry) && !m_authorPrincipalID.equals(m_context.getContextUser().getPrincipalID())) {
            throw new EntryDeleteException(m_entry.getVirtualServer(), m_entry.getName(), m_context);
        }

        // Delete by comment ID
        try {
            JDBCConnection l_dbcon = m_entry.getConnection();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            l_commentImplSql.deleteComment(l_dbcon, m_commentID);
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl:201", l_ie, m_context);
        }

        // The event names the deleting user, who may differ from the author, and uses 0 for
        // delete.
        m_context.addEvent(new com.bridelin.storageServer.api.CommentEvent(this, m_entry, m_context.getContextUser().getPrincipalID(), 0), true);
    }

    /**
     * Deletes all <code>Comment</code> from a <code>DirectoryEntry</code>, posting
     * a delete event for each deleted comment.
     *
     * @param p_entry Entry to delete all the comments from.
     * @throws EntryPermissionDeniedException
     * @throws InternalException
     * @throws StorageServerException
     */
    public static void deleteAllComments(DirectoryEntry p_entry) throws StorageServerException, InternalException, EntryPermissionDeniedException {
        if (p_entry == null) {
            throw new InternalException("CommentImpl:213 - The DirectoryEntry passed in is null.");
        }

        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "CommentImpl:213", "Deleting all the comments from " + p_entry.getName());
        }

        // Reload the entry
        p_entry = DirectoryEntry.find(p_entry.getVirtualServer(), p_entry.getName(), true, p_entry.getContextImpl());

        // Requires permission rights on the entry
        if (!((ContextImpl) p_entry.getContext()).isEntryPermissionable(p_entry)) {
            // The thrown EntryDeleteException matches the declared EntryPermissionDeniedException.
            throw new EntryDeleteException(p_entry.getVirtualServer(), p_entry.getName(), p_entry.getContext());
        }

        // The comments are read before the bulk delete so that one event per removed comment can
        // still be posted afterwards. getComments applies the caller's visibility filtering, so
        // filtered-out comments are deleted without an event.
        Comment[] l_comments = p_entry.getComments();

        // Mark them all as deleted
        try {
            JDBCConnection l_dbcon = p_entry.getConnection();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            l_commentImplSql.deleteAllComments(l_dbcon, p_entry.getID());
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl: 233", l_ie, p_entry.getContext());
        }

        // NOTE: Issuing deletes of all comments, instead of one deleteallcomments
        //       event, so that listeners can respond to the delete of each comment.
        for (int i = 0; i < l_comments.length; i++) {
            ((ContextImpl) p_entry.getContext()).addEvent(new com.bridelin.storageServer.api.CommentEvent(l_comments[i], p_entry, p_entry.getAccessingUser().getPrincipalID(), 0), true);
        }
    }

    /**
     * Returns the identifier of the <code>Comment</code>.
     *
     * @return The comment ID.
     */
    @Override
    public String getID() {
        return String.valueOf(m_commentID);
    }

    /**
     * Returns the principal ID of the comment author.
     *
     * @return The comment author.
     */
    @Override
    public String getAuthorPrincipalID() {
        return (m_authorPrincipalID);
    }

    /**
     * Returns the text of the comment.
     *
     * @return The comment text.
     */
    @Override
    public String getCommentText() {
        return (m_commentText);
    }

    /**
     * Returns the creation date/time of the <code>Comment</code>.
     *
     * @return The creation date/time.
     */
    @Override
    public java.sql.Timestamp getCreationDate() {
        return m_creationDate;
    }

    /**
     * Copies all of the comments from the source entry to the target entry,
     * within the same docstore.
     *
     * @param p_from Source entry to copy all the comments from.
     * @param p_to Destination entry to copy all the comments to.
     * @throws StorageServerException
     */
    protected static void localDocstoreCopyComments(DirectoryEntry p_from, DirectoryEntry p_to) throws StorageServerException {
        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "CommentImpl:262", "Copying all the comments from " + p_from.getName() + " to " + p_to.getName());
        }

        try {
            JDBCConnection l_dbcon = p_to.getConnection();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            // Copying runs within the target's connection as a single bulk statement, so author
            // internal IDs are reused as they stand; this assumes both entries share one docstore.
            l_commentImplSql.copyAllComments(l_dbcon, p_from.getID(), p_to.getID());
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl: 267", l_ie, p_from.getContext());
        }
    }

    protected static void crossDocstoreCopyComments(DirectoryEntry p_from, DirectoryEntry p_to) throws StorageServerException {
        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "CommentImpl:275", "Copying all the comments cross-docstore from " + p_from.getName() + " to " + p_to.getName());
        }

        try {
            {
                // Delete all of the comment already there
                JDBCConnection l_dbcon = p_to.getConnection();
                CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
                // Existing comments on the target are cleared first, so repeating the copy does
                // not duplicate comments.
                l_commentImplSql.deleteAllComments(l_dbcon, p_to.getID());
            }

            // And now actually copy
            Comment[] l_comments = p_from.getComments();
            for (int i = 0; i < l_comments.length; i++) {
                CommentImpl l_comment = (CommentImpl) l_comments[i];
                // Each copy gets a new ID and the author's internal ID is looked up again in the
                // target docstore, since internal IDs are docstore-specific. No add events are
                // posted for copies.
                l_comment.copyTo(p_to);
            }
            return;
        } catch (EntryPermissionDeniedException p_epde) {
            throw new StorageServerException("CommentImpl:279", p_epde, p_to.getContext());
        } catch (InternalException l_ex) {
            throw new StorageServerException("CommentImpl:485", l_ex, p_to.getContext());
        }
    }

    public Comment copyTo(DirectoryEntry p_target) throws StorageServerException {
        Context l_context = p_target.getContext();

        int l_entryID = p_target.getID();
        String l_authorPrincipalID = this.getAuthorPrincipalID();

        JDBCConnection l_dbcon = p_target.getConnection();

        try {
            int l_commentID = generateCommentID();
            CommentImplSql l_commentImplSql = (CommentImplSql) l_dbcon.sqlClassLookup("com.bridelin.fileSystem.CommentImpl");
            int l_authorInternalID;
            try {
                l_authorInternalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_target.getDocstoreName(), l_authorPrincipalID, l_context);
            } catch (InternalException l_xe) {
                throw new StorageServerException("CommentImpl:297", l_xe, l_context);
            }

            // The original creation date and text are kept; only the ID and entry change.
            java.sql.Timestamp l_creationDate = this.getCreationDate();
            String l_commentText = this.getCommentText();

            l_commentImplSql.addComment(l_dbcon, l_commentID, l_entryID, l_authorInternalID, l_creationDate, l_commentText);

            return new CommentImpl(p_target, l_commentID, l_authorPrincipalID, l_creationDate, l_commentText, (ContextImpl) l_context);
        } catch (InternalException l_ie) {
            throw new StorageServerException("CommentImpl:117", l_ie, l_context);
        }
    }

    protected static boolean hasContributer(FileSystemEntry p_entry, Context p_context) throws BridelinException {
        // Contributor means read, write and delete rights on the entry all together.
        if (p_context.isEntryReadable(p_entry) && p_context.isEntryWriteable(p_entry) && p_context.isEntryDeleteable(p_entry)) {
            return true;
        }
        return false;
    }

    protected static boolean hasAdminister(FileSystemEntry p_entry, Context p_context) throws BridelinException {
        // Administer means the right to change permissions on the entry.
        if (p_context.isEntryPermissionable(p_entry)) {
            return true;
        }
        return false;
    }

// ******************************************************
// PRIVATE
// ******************************************************
    /**
     * Private constructor.
     */
    private CommentImpl(DirectoryEntry p_entry, int p_commentID, String p_authorPrincipalID, java.sql.Timestamp p_creationDate, String p_commentText, ContextImpl p_context) {
        m_entry = p_entry;
        m_commentID = p_commentID;
        m_authorPrincipalID = p_authorPrincipalID;
        m_creationDate = p_creationDate;
        m_commentText = p_commentText;
        m_context = p_context;
    }

    private static int generateCommentID() throws InternalException {
        // IDs come from a shared sequence, so they are unique across entries and not only within
        // one entry.
        return SequenceGenerator.getNextval("xyf_comments");
    }

    private static final String m_className = "com.bridelin.fileSystem.CommentImpl";
    private int m_commentID;
    private String m_authorPrincipalID;
    private java.sql.Timestamp m_creationDate;
    private String m_commentText;

    private ContextImpl m_context;
    private DirectoryEntry m_entry;

// ******************************************************
// Version stuff
// ******************************************************
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/CommentImpl.java#44 $");
    }
}
