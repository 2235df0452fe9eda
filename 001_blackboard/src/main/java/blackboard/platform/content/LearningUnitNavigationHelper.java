/*
 * Flattens the course map tree under a lesson into an ordered page list and moves through it. The
 * constructor fetches the lesson's map items for a course, user and membership, then walks them
 * depth first so that each folder is followed by its children. The current page is a single index
 * into that list and stays -1 until setCurrentPage picks one. Navigation without an argument
 * throws when no page is current, while navigation by id falls back to the first page. Pages
 * compare by content id, and static helpers build the display URL.
 */
package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Lesson;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.ContainsContent;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * LearningUnitNavigationHelper
 * 1. Simple helper class to encapsulate navigation of a learning unit page list.
 * 2. To help build functionality to navigate forward and backward in student view 
 *    of a course lesson.
 * 
 * @blackboard.selling true
 */
public class LearningUnitNavigationHelper implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String NOLAUNCH_AFTER_REVIEW = "nolaunch_after_review";
	
	private Lesson _lesson = null;
	private boolean _ignoreAvailability = false;
	private final List<Page> _pageList = new ArrayList<Page>();
	/**
	 * Zero-based index into _pageList. The value -1 means no current page, which the no-argument
	 * navigation methods reject with IllegalStateException.
	 */
	private int _currentPageIndex = -1;
	
	public LearningUnitNavigationHelper(Lesson lesson) throws PersistenceException {
		this(lesson, false);
	}
	
	public LearningUnitNavigationHelper(Lesson lesson, boolean ignoreAvailability) throws PersistenceException
	{
		// Takes the course, user and membership from the current request context, so this form
		// needs a context in which those are set.
		this(
			lesson,
			ContextManagerFactory.getInstance().getContext().getCourse(),
			ContextManagerFactory.getInstance().getContext().getUser(),
			ContextManagerFactory.getInstance().getContext().getCourseMembership(),
			ignoreAvailability
			);
	}
	
	public LearningUnitNavigationHelper(Lesson lesson, Course course, User user, CourseMembership membership, boolean ignoreAvailability) throws PersistenceException
	{
		_lesson = lesson;
		_ignoreAvailability = ignoreAvailability;
		CourseMapManager cmm = CourseMapManagerFactory.getInstance();
		List<MapItem> tree = cmm.getItems(lesson.getId(), course, user, membership, true);
		// Depth starts at 0 for the lesson's direct children.
		buildPageList(tree, 0);
	}
	
	/**
	 * Tells the navigator what the current page is.
	 * 
	 * @param pageId
	 */
	public void setCurrentPage(Id pageId) {
		int pageIndex = findPage(pageId);
		// An unknown or null id silently selects the first page. With an empty list, no page
		// is selected.
		if (pageIndex == -1 && getPageCount() > 0) {
			// page not found or not set, default to 0
			pageIndex = 0;
		}
		_currentPageIndex = pageIndex;
	}
	
	public Lesson getLearningUnit() {
		return _lesson;
	}
	public boolean getIgnoreAvailability() {
		return _ignoreAvailability;
	}
	public int getPageCount() {
		return _pageList.size();
	}
	
	public Page getPage(Id pageId) {
		int PageIndex = findPage(pageId);
		if (PageIndex == -1) {
			// page not found or not set
			return null;
		}
		return getPageByIndex(PageIndex);
	}
	
	public Page getFirstPage() {
		if (getPageCount() > 0)
		{
			return getPageByIndex(0);
		}else{
			return null;
		}
	}
	
	public boolean hasCurrentPage(){
		return _currentPageIndex >= 0;
	}

	public Page getCurrentPage() throws IllegalStateException {
		if (_currentPageIndex < 0) {
			throw new IllegalStateException();
		}
		return getPageByIndex(_currentPageIndex);
	}

	public int getCurrentPageNumber() throws IllegalStateException {
		if (_currentPageIndex < 0) {
			throw new IllegalStateException();
		}
		// Page numbers are one-based, so index 0 reports as page 1.
		return _currentPageIndex + 1;
	}
	
	public int getPageNumber(Page page){
		int pageIndex = findPage(page.getId());
		if (pageIndex == -1){
			return -1;
		}else{
			return pageIndex+1;
		}
	}

	public Page getNextPage() throws IllegalStateException {
		if (_currentPageIndex < 0) {
			throw new IllegalStateException();
		}
		return getNextPage(_currentPageIndex);
	}

	public Page getNextPage(Id currentPage) {
		// An unknown id gives index -1, which returns the first page instead of null.
		return getNextPage(findPage(currentPage));
	}

	private Page getNextPage(int currentPageIndex) {
		if (currentPageIndex == -1) {
			return getFirstPage();
		}
		// With 3 pages, index 2 is the last, so 2 + 1 >= 3 and null comes back. Index 1 gives the
		// page at index 2.
		if (currentPageIndex + 1 >= getPageCount()) {
			// is last page
			return null;
		}
		return getPageByIndex(currentPageIndex + 1);
	}

	public Page getPrevPage() throws IllegalStateException {
		if (_currentPageIndex < 0) {
			throw new IllegalStateException();
		}
		return getPrevPage(_currentPageIndex);
	}
	
	public Page getPrevPage(Id currentPage) {
		return getPrevPage(findPage(currentPage));
	}

	private Page getPrevPage(int currentPageIndex) {
		if (currentPageIndex == -1) {
			return getFirstPage();
		}
		// Index 0 has no predecessor and gives null. Index 2 gives the page at index 1.
		if (currentPageIndex - 1 < 0) {
			// is first page
			return null;
		}
		return getPageByIndex(currentPageIndex - 1);
	}
	
	public List<Page> getPageList()
	{
		// Returns the internal list itself, so a caller that modifies it changes what navigation
		// sees.
		return _pageList;
	}
	
	private void buildPageList(List<MapItem> tree, int indentLevel)
	{
		for (MapItem item : tree)
		{
			// Skipping an item here also skips its whole subtree, because recursion happens only
			// for pages that were added.
			if (!_ignoreAvailability && !item.isAvailable()) {
				continue;
			}
			Page page = new Page(item, indentLevel);
			_pageList.add(page);
      // Order is pre-order. For example, items A (a folder holding B and C) then D become A at
      // level 0, B and C at level 1, and D at level 0.
      if (page.isFolder()) // if the mapitem is a folder, recurse
      {
        List<MapItem> children = item.getChildren();
        if (children != null && children.size() > 0)
        {
          buildPageList(children, indentLevel + 1);
        }
      }
		}
	}
	
	private int findPage(Id pageId)
	{
		for (int i = 0; i < _pageList.size(); i++) {
			Page page = _pageList.get(i);
			// Linear scan in which the first page whose content id equals the given id wins. A
			// result of -1 means no match.
			if (page.getId().equals(pageId))
			{
				return i;
			}
		}
    return -1;
	}
	
	private Page getPageByIndex(int pageIndex) {
		return _pageList.get(pageIndex);
	}

    /**
     * Abstraction of a single lesson page (or course content item).
     */
    public static class Page
    {
        private MapItem _item = null;
        
        private int _indentLevel = 0;

        protected Page(MapItem item, int indentLevel)
        {
          _item = item;
          _indentLevel = indentLevel;
        }
        
        public Id getId() { return getContent().getId(); }
        public Content getContent()
        {
          // Each map item must implement ContainsContent, or this cast throws ClassCastException.
          // Every content-based getter of Page goes through here.
          return ((ContainsContent)_item).getContent();
        }
        public String getTitle() { return _item.getTitle(); }
        public boolean isAvailable() { return _item.isAvailable(); }
        
        public Id getParentId() 
        { 
          return getContent().getParentId();
        }
        
        public boolean isFolder()
        {
          return getContent().getIsFolder();
        }
        public int getIndentLevel() { return _indentLevel; }
        
        public String buildUrl()
        {
          return LearningUnitNavigationHelper.buildViewUrl(getContent());
        }
        
        public String getIconUrl() { return _item.getIconUrl(); }
        
        @Override
        public boolean equals(Object obj)
        {
          if (this == obj) return true;
          if (obj instanceof Page)
          {
            // Equality and hash code depend only on the content id, so two pages built from the
            // same content at different indent levels are equal.
            return this.getId().equals(((Page)obj).getId());
          }
          return false;
        }
        
        @Override
        public int hashCode()
        {
          return this.getId().hashCode();
        }
    }
    
    public static final String buildViewUrl(Content content) {
      return buildViewUrl(content.getCourseId(), content.getId());
    }
    
    public static final String buildViewUrl(Id courseId, Id contentId) {
      String url = "/webapps/blackboard/execute/displayLearningUnit?course_id=%s&content_id=%s";
      // Both ids are placed into the query string in their external string form.
      return String.format(url, courseId.toExternalString(), contentId.toExternalString());
    }

}
