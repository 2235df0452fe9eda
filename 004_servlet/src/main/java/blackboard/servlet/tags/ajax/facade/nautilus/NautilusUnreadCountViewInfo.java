/*
 * Bundles resource strings with unread-count holders for discussion boards, blogs and journals.
 * Each field starts as a new empty object and can be swapped out through its setter.
 */
package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.HashMap;
import java.util.Map;

public class NautilusUnreadCountViewInfo
{

    private Map<String, String> _resources = new HashMap<String, String>();

    private DiscussionBoardUnreadInfo _discussionBoardUnreadInfo = new DiscussionBoardUnreadInfo();

    private BlogUnreadInfo _blogUnreadInfo = new BlogUnreadInfo();

    /**
     * Journals reuse the BlogUnreadInfo type but keep their own field; setJournalUnreadInfo and
     * getJournalUnreadInfo touch only this one, never the blog field.
     */
    private BlogUnreadInfo _journalUnreadInfo = new BlogUnreadInfo();
    
    public NautilusUnreadCountViewInfo()
    {
        super();
    }

    public Map<String, String> getResources()
    {
        return _resources;
    }

    /**
     * Replaces the map instead of merging into it, so passing null makes getResources return null.
     */
    public void setResources(Map<String, String> resources)
    {
        _resources = resources;
    }

    public void setBlogUnreadInfo(BlogUnreadInfo blogUnreadInfo)
    {
        this._blogUnreadInfo = blogUnreadInfo;
    }

    public void setJournalUnreadInfo(BlogUnreadInfo blogUnreadInfo)
    {
        this._journalUnreadInfo = blogUnreadInfo;
    }
    
    
    public BlogUnreadInfo getBlogUnreadInfo()
    {
        return _blogUnreadInfo;
    }
    
    public BlogUnreadInfo getJournalUnreadInfo()
    {
        return _journalUnreadInfo;
    }

    public DiscussionBoardUnreadInfo getDiscussionBoardUnreadInfo()
    {
        return _discussionBoardUnreadInfo;
    }

    public void setDiscussionBoardUnreadInfo(DiscussionBoardUnreadInfo discussionBoardUnreadInfo)
    {
        this._discussionBoardUnreadInfo = discussionBoardUnreadInfo;
    }
  
}
