/*
 * Loads, saves and deletes lesson plans through the shared content loader and persister, and keeps
 * their embedded resource links and notifications in step with each save. persistContent runs a
 * fixed sequence: it takes the notification decision, clears the stored links of an existing
 * lesson plan, persists it, registers links found in each component's HTML, and finally sends the
 * notification if the policy allows. Link registration failures are logged as warnings and never
 * fail the save. hasDateCriteria walks the availability rules and criteria stored for a content
 * id, looking for a date-range criterion.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.LessonPlanComponent;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.impl.ContentNotificationPolicy;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.LessonPlanManager;
import blackboard.platform.log.LogServiceFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class LessonPlanManagerImpl implements LessonPlanManager
{
  /**
   * See {@link LessonPlanManager#getContentById(Id)}
   */
  public LessonPlan getContentById(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
    // The loader returns generic content, so an id that names content of another type makes this
    // cast throw ClassCastException.
    LessonPlan content = (LessonPlan)loaderContent.loadById (contentId);
    return content;
  }

  /**
   * See {@link LessonPlanManager#persistContent(LessonPlan)}
   */
  public void persistContent(LessonPlan content)
    throws KeyNotFoundException, PersistenceException, ValidationException
  {
    // Determine whether or not a notification should be sent before persisting.
    ContentNotificationPolicy contentNotificationPolicy = new ContentNotificationPolicy(content);

    // Old links are cleared before the persist, and new ones are registered only after it returns.
    // An exception from persist therefore skips both the registration and the notification.
    unregisterResourceLinks(content);

    // Now persist the content
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    contentPersister.persist(content);

    registerResourceLinksForComponents(content);

    // Now check the policy to see if a notification should be sent. If so, send it.
    if(contentNotificationPolicy.shouldSendNotification()) {
      contentPersister.handleContentNotification(content);
    }
  }

  /**
   * Remove resource links associated with the lesson plan.
   *
   * @param content the persisted lesson plan
   */
  private void unregisterResourceLinks(LessonPlan content)
  {
    // Avoid unnecessary removeAll call on initial insert
    if (PersistUtil.willRequireInsert(content.getId())){
      // An item that still needs an insert has never been saved, so it has no stored links to
      // remove.
      return;
    }

    // Remove all previous- if any existed, before perhaps adding new ones
    DocumentManagerEx documentManagerEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    documentManagerEx.unregisterResourceLinks(content.getCourseId(), content.getId());
  }

  /**
   * Creates resource links for the embedded links in component(s) associated with the lesson plan
   */
  private void registerResourceLinksForComponents(LessonPlan lessonPlan)
  {
    try
    {
      List<LessonPlanComponent> lessonPlanComponents = lessonPlan.getComponents();

      // A null or empty component list leaves nothing to register.
      if(CollectionUtils.isEmpty(lessonPlanComponents))
      {
        return;
      }

      for(LessonPlanComponent lessonPlanComponent : lessonPlanComponents)
      {
        // Each component handles its own failure, so one bad component does not stop links from
        // being registered for the components after it.
        resourceLinkForLessonPlanComponent(lessonPlan, lessonPlanComponent);
      }
    }
    catch (Exception e)
    {
      // This outer catch covers failures outside the per-component handling, such as reading the
      // component list. It only logs, so persistContent still completes.
      LogServiceFactory.getInstance().logWarning("Failed to add resource links for lesson plan components", e);
    }
  }

  /**
   * Creates resource link for a specific lesson plan component
   */
  private void resourceLinkForLessonPlanComponent(LessonPlan lessonPlan, LessonPlanComponent lessonPlanComponent)
  {
    if(lessonPlanComponent.hasEmbeddedLinks())
    {
      try
      {
        // The component's value is wrapped as HTML so that its embedded links can be found. Every
        // component's links are registered under the lesson plan's course id and content id, not
        // under an id of the component.
        FormattedText vtbeText = new FormattedText(lessonPlanComponent.getValue(), FormattedText.Type.HTML);
        ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerEmbeddedResourceLinks(
          lessonPlan.getCourseId(), lessonPlan.getId(), vtbeText);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed to add resource links for lesson plan component", e);
      }
    }
  }

  /**
   * See {@link LessonPlanManager#deleteContentById(Id)}
   */
  public void deleteContentById(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    ContentDbPersister.Default.getInstance().deleteById(contentId);
  }

  /**
   * See {@link LessonPlanManager#hasDateCriteria(Id)}
   */
  public boolean hasDateCriteria(Id contentId)
  {
    boolean hasDateCriteria = false;
    try
    {
      // Any exception from the loaders, or from a null list, is wrapped in a RuntimeException at
      // the catch below.
      List<AvailabilityRule> llRules = AvailabilityRuleDbLoader.Default.getInstance().loadByContentId(contentId);
      if (!llRules.isEmpty())
      {
        AvailabilityRule rule;
        Iterator<AvailabilityRule> iterRules =  llRules.iterator();
        // The scan does not stop at the first match; it reads the criteria of every rule. For
        // example, with two rules where only the second has a DATE_RANGE criterion, the result is
        // true. With no rules at all, the result is false.
        while (iterRules.hasNext())
        {
          rule = iterRules.next();
          List<AvailabilityCriteria> llCriteria = AvailabilityCriteriaDbLoader.Default.getInstance().loadByRuleId(rule.getId());
          AvailabilityCriteria criteria;
          Iterator<AvailabilityCriteria> iterCriteria = llCriteria.iterator();
          while (iterCriteria.hasNext())
          {
            criteria = iterCriteria.next();
            if (criteria.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE)
            {
              hasDateCriteria = true;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return hasDateCriteria;
  }
}
