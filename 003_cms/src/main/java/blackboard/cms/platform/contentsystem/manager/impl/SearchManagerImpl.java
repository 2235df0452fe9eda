package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.SearchManager;

/**
 * The content system's search manager; the platform's interface declares no operation (searches
 * run through blackboard.cms.platform.contentsystem.search).
 */
public class SearchManagerImpl implements SearchManager
{
}
