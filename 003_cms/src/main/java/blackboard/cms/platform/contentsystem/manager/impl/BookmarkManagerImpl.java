package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.BookmarkManager;

/**
 * The content system's bookmark manager; the platform's interface declares no operation.
 */
public class BookmarkManagerImpl implements BookmarkManager
{
}
