package blackboard.admin.persist.course.impl.clone.operator.helper;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.data.content.Content;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.LessonPlanComponent;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.coursecontent.LessonPlanManager;
import blackboard.platform.coursecontent.impl.LessonPlanManagerImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.Map;

/**
 * After a clone, rewrites the links embedded in the text components of the cloned lesson plans so
 * they point at the copies made for the target course.
 */
public class LessonPlanVtbeComponentDeepCopier
{
  private final CloneOperator _operator;
  private final Course _tgtSite;

  public LessonPlanVtbeComponentDeepCopier(CloneOperator operator, Course tgtSite)
  {
    _operator = operator;
    _tgtSite = tgtSite;
  }

  public void updateEmbeddedDatabaseIdForExtendedData() throws Exception
  {
    // Only the map values are walked; they are the ids of the copies in the target course.
    Map<String, String> contentsMap = _operator.getDbBasedIdMap("COURSE_CONTENTS");
    LessonPlanManager manager = new LessonPlanManagerImpl();
    for (String newId : contentsMap.values())
    {
      Id contentId = Id.generateId(Content.DATA_TYPE, newId);
      Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
      // Only lesson plan content is rewritten; content with any other handler is skipped.
      if (!ContentHandlerInfo.LessonPlan.getHandle().equals(content.getContentHandler()))
      {
        continue;
      }
      LessonPlan lessonPlan = manager.getContentById(contentId);
      boolean changed = false;
      for (LessonPlanComponent component : lessonPlan.getComponents())
      {
        // Components without embedded links, or with a null value, are left as they are.
        if (!component.hasEmbeddedLinks() || component.getValue() == null)
        {
          continue;
        }
        // Each component gets its own result set, which is recorded through addCsLinkStatus
        // whether parsing worked or failed.
        CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), contentId, lessonPlan.getTitle(),
                                                "cx.import.copy.link.component.name.content.item");
        try
        {
          String text = _operator.parseVTBEText(component.getValue(), resultSet);
          if (!text.equals(component.getValue()))
          {
            component.setValue(text);
            changed = true;
          }
        }
        catch (Exception e)
        {
          // A failure in one component is logged and the loop goes on, so one bad component does
          // not stop the others.
          LogServiceFactory.getInstance().logError("Failed to update the links of lesson plan " + newId, e);
        }
        _operator.addCsLinkStatus(resultSet);
      }
      // The plan is saved only when some component text changed, and then once for all its
      // components.
      if (changed)
      {
        manager.persistContent(lessonPlan);
      }
    }
  }
}
