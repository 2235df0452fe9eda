package blackboard.platform.modulepage.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.modulepage.CourseModulePage;
import blackboard.platform.modulepage.CourseModulePageManager;

/**
 * A module page is a course-scoped tab; a link from the toc (COURSE_TOC) to the tab (MODULE_PAGE)
 * ties them together.
 */
public class CourseModulePageManagerImpl implements CourseModulePageManager
{
  public CourseModulePage createPage(CourseToc toc, boolean tocSaved) throws ValidationException, PersistenceException
  {
    // A toc not yet saved is persisted first, because the link below needs its id.
    if (!tocSaved)
    {
      CourseTocDbPersister.Default_2.getInstance().persist(toc);
    }
    Tab tab = new Tab();
    // The tab takes the toc's label and course, and is scoped to that course.
    tab.setLabel(toc.getLabel());
    tab.setScope(Tab.Scope.COURSE);
    tab.setCourseId(toc.getCourseId());
    tab.setIsEnabled(true);
    // Saved before the link so that the link can refer to the tab's id.
    TabDAO.get().persist(tab);

    Link link = new Link();
    link.setCourseId(toc.getCourseId());
    link.setReferrerId(toc.getId());
    link.setReferrerType(Link.ReferrerType.COURSE_TOC);
    link.setReferredToId(tab.getId());
    link.setReferredToType(Link.ReferredToType.MODULE_PAGE);
    LinkDbPersister.Default.getInstance().persist(link);

    return new CourseModulePage(toc, tab);
  }

  public void deletePageByCourseTocId(Id tocId) throws PersistenceException
  {
    // The link is the only way from toc to tab, so it is loaded before anything is removed; then
    // the tab, the link and the toc go in that order.
    Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
    TabDAO.get().deleteById(link.getReferredToId());
    LinkDbPersister.Default.getInstance().deleteById(link.getId());
    CourseTocDbPersister.Default_2.getInstance().deleteById(tocId);
  }
}
