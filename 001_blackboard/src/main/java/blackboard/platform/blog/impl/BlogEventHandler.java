package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Blog event handler interface.
 */
public interface BlogEventHandler extends InteractiveToolEventHandler {

    /** extension point */
    public static final String EXTENSION_POINT = "blackboard.platform.blogEventHandler";

    /**
     * Handle blog-specific behavior when a new blog has been created.
     *
     * @param blog Blog
     */
    public void handleBlogCreated(Blog blog);

    /**
     * Handle blog-specific behavior when an existing blog has been updated.
     *
     * @param blog Blog
     */
    public void handleBlogUpdated(Blog blog);

    /**
     * Handle blog-specific behavior when a blog entry has been created.
     *
     * @param blog Blog
     * @param blogEntry BlogEntry
     * @param creatorUserId Id
     */
    public void handleBlogEntryCreated(Blog blog, BlogEntry blogEntry, Id creatorUserId);

    /**
     * Handle blog-specific behavior when an existing blog entry has been updated.
     *
     * @param blog Blog
     * @param blogEntry BlogEntry
     * @param updaterUserId  Id
     */
    public void handleBlogEntryUpdated(Blog blog, BlogEntry blogEntry, Id updaterUserId);

    /**
     * Handle blog-specific behavior when a blog entry comment has been created.
     *
     * @param blog Blog
     * @param blogEntry BlogEntry
     * @param blogEntryComment BlogEntryComment
     * @param creatorUserId Id
     */
    public void handleBlogCommentCreated(Blog blog, BlogEntry blogEntry, BlogEntryComment blogEntryComment, Id creatorUserId);

}
