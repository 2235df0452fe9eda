package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Course TOC Ordering Operator set target course toc items in order of Source course toc items.
 * 
 */
public class CourseTocOrderingOperator extends CourseTocCloneOperator
{

  /**
   * Constructor to initialize the course toc ordering operator.
   * 
   * @param parentOperator : A CourseClone parent operator.
   */
  public CourseTocOrderingOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    long lStart = System.currentTimeMillis();

    processCourseToc();

    doCallbackSegment(CloneCallback.Stage.COURSE_TOC_REORDERING,
        ConfigurationManager.getGlobalLocaleExceptionMessage("clone.coursetoc.reordering"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Update and re-oder target course toc items.
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  private void processCourseToc() throws PersistenceException, ValidationException
  {
    // A reconcile run leaves the target order untouched; nothing is loaded, sorted or persisted.
    if (_cfg.getReconcileFlag())
      return;

    CourseTocDbPersister cPersister = CourseTocDbPersister.Default.getInstance();
    // Positions set here are only used as sort keys; they are replaced by dense numbers before
    // persisting.
    List<CourseToc> tocList = updatePositionNumberOfNewTocItems();
    // Sort target course Toc according to current position.
    CourseTocPositionComparator courseTocPositionComparator = new CourseTocPositionComparator();
    // Collections.sort is stable, so items with equal keys keep the loader's order.
    Collections.sort(tocList, courseTocPositionComparator);
    int tgtTocPos;
    boolean foundEntryPoint = false;

    // Check if EntryPoint flag present, if not set the flag of the first toc element to true.
    for (CourseToc tgtToc : tocList)
    {
      if (tgtToc.getIsEntryPoint())
        foundEntryPoint = true;
    }

    // An empty list has no item to mark; otherwise exactly the first item after sorting becomes
    // the entry point when none was flagged.
    if (!foundEntryPoint && !tocList.isEmpty())
    {
      CourseToc tgtToc = tocList.get(0);
      if (tgtToc != null)
        tgtToc.setIsEntryPoint(true);
    }

    // Now we are good to use the updated position numbers to persist target course toc.
    tgtTocPos = 0;
    for (CourseToc tgtToc : tocList)
    {
      // Renumbering from zero removes the gaps and large offsets used for sorting, e.g. keys 2,
      // 13, 23 are stored as 0, 1, 2.
      tgtToc.setPosition(tgtTocPos++);
      cPersister.persist(tgtToc);
    }
  }

  /**
   * Update the order of New Items by looking up position set by source course Toc items. New items
   * will be the position higher then the last persistent source course Toc items. Method returns a
   * list containing the target Course Toc items with revised positions.
   * 
   * @throws PersistenceException
   */
  private List<CourseToc> updatePositionNumberOfNewTocItems() throws PersistenceException
  {
    CourseToc srcToc = null;
    CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
    List<CourseToc> sourceTocList = cLoader.loadByCourseId(_srcSite.getId());
    List<CourseToc> targetTocListUpdated = cLoader.loadByCourseId(_tgtSite.getId());
    List<CourseToc> targetTocListOriginal = _cfg.getOriginalTargetCourseTocList();
    List<CourseToc> newTocItemsList = getNewCourseTocList(targetTocListOriginal,
        targetTocListUpdated);

    for (CourseToc newToc : newTocItemsList)
    {
      if (newToc.getTargetType() == CourseToc.Target.CONTENT_ITEM)
      {
        // Place the new toc items after last original source course tocs items
        // by adding position of last element.
        newToc.setPosition((targetTocListUpdated.size() * 2) + newToc.getPosition());
        continue;
      }
      // Match the new item to a course toc item from Source Toc with the same attributes.
      srcToc = matchTocByAttributes(newToc, sourceTocList);
      if (srcToc != null)
        newToc.setPosition(targetTocListUpdated.size() + srcToc.getPosition());
      else
      // All items not mapped will be pushed toward the end.
        newToc.setPosition((targetTocListUpdated.size() * 2) + newToc.getPosition());
    }
    // Relabelling runs on the same objects that are returned, so label changes made here stay on
    // the items persisted by the caller.
    reLabelCourseToc(targetTocListUpdated);
    return targetTocListUpdated;
  }

  /**
   * Compare original target course toc items to updated list and identify new toc items.
   * 
   * @param originalList : Unchanged original target course toc items. Must not modify this list.
   * @param updatedList : Updated target course toc items, including the newly added items.
   * @return : Returned List of identified new items.
   */
  private List<CourseToc> getNewCourseTocList(List<CourseToc> originalList,
      List<CourseToc> updatedList)
  {
    CourseToc updatedToc;
    List<CourseToc> newTocItemsList = new ArrayList<CourseToc>();

    // When the updated list is not longer than the original, no items are reported as new, even if
    // some were replaced.
    if (originalList.size() < updatedList.size())
    {
      Iterator<CourseToc> itr = updatedList.iterator();
      while (itr.hasNext())
      {
        updatedToc = itr.next();
        if (updatedToc.getTargetType() == CourseToc.Target.CONTENT_ITEM)
        {
          // Content items are matched by id; other targets are matched by attributes, since their
          // ids are not compared here.
          if (null == matchTocById(updatedToc.getId(), originalList))
            newTocItemsList.add(updatedToc);
        }
        else
          if (null == matchTocByAttributes(updatedToc, originalList))
            newTocItemsList.add(updatedToc);
      }
    }
    return newTocItemsList;
  }

  /**
   * Method looks for duplicate content toc labels, renames them and Persist them to course toc.
   * 
   * A content toc label of the form "Label:suffix" whose "Label" part equals the label of another
   * content toc is treated as a duplicate: its label is reduced to "Label" and it is then renamed
   * with a numeric suffix that is unique among the content toc labels.
   * 
   * @param list
   */
  private void reLabelCourseToc(List<CourseToc> list)
  {
    CourseToc cToc;
    CourseToc cToc2;
    Iterator tocIterator;
    String persistentLabel;

    Map<String, CourseToc> labelMap = new HashMap<String, CourseToc>();
    Map<String, CourseToc> collisions = new HashMap<String, CourseToc>();
    List<CourseToc> duplicatedTocLabels = new ArrayList<CourseToc>();
    boolean isDuplicated;
    int idx;
    String tmpLabel;

    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      cToc = (CourseToc) iter.next();
      isDuplicated = false;
      // Skip if no content is associated with the Toc or Toc have been already matched.
      if (cToc.getTargetType() != CourseToc.Target.CONTENT || duplicatedTocLabels.contains(cToc))
        continue;

      persistentLabel = cToc.getPersistentLabel();
      idx = persistentLabel.lastIndexOf(":");

      // Skip if the colon belongs to an http or https link
      if (idx > 0 &&
          (idx < 4 ||
           !(persistentLabel.substring(idx - 4, idx).equalsIgnoreCase("http"))) &&
          (idx < 5 ||
           !(persistentLabel.substring(idx - 5, idx).equalsIgnoreCase("https"))))
      {
        // Only when some text follows the colon
        if (idx < (persistentLabel.trim().length() - 1))
        {
          tmpLabel = persistentLabel.substring(0, idx).trim();
          tocIterator = list.iterator();
          do
          {
            if (!tocIterator.hasNext())
              break;
            cToc2 = (CourseToc) tocIterator.next();
            // An item already put into collisions is not used as the match, so two suffixed labels
            // do not pair with each other.
            if (cToc2 != cToc &&
                cToc2.getTargetType() == CourseToc.Target.CONTENT &&
                collisions.get(cToc2.getId().toExternalString()) == null &&
                (tmpLabel.equals(cToc2.getPersistentLabel().trim())))
            {
              persistentLabel = tmpLabel;
              // The label is cut to the part before the colon now; the numeric suffix is added
              // later by renameCourseToc.
              cToc.setLabel(persistentLabel);
              if (!duplicatedTocLabels.contains(cToc2))
                duplicatedTocLabels.add(cToc2);
              collisions.put(cToc.getId().toExternalString(), cToc);
              isDuplicated = true;
              break;
            }
          } while (true);
        }
      }
      // Only labels not being renamed enter labelMap, so renaming checks against the labels that
      // stay.
      if (!isDuplicated)
        labelMap.put(persistentLabel, cToc);
    }

    // Nothing to rename; no persisting happens in that case.
    if (collisions.isEmpty())
      return;

    for (CourseToc collision : collisions.values())
    {
      try
      {
        renameCourseToc(labelMap, collision, 1);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning(
            "Error occurred during renaming of Content TOC with title:" + collision.getLabel());
      }
    }
  }

  /**
   * Renames the course Toc by appending an integer to its label, increasing the integer until the
   * label is not yet in the label map, and persists it.
   * 
   * @param labelMap : Label Map to maintain list of unique course Toc item label.
   * @param cToc : Course Toc object to be renamed.
   * @param posLabel : Integer to append to the label.
   * @throws Exception
   */
  private void renameCourseToc(Map<String, CourseToc> labelMap, CourseToc cToc, int posLabel)
      throws Exception
  {
    // For "Label" with "Label1" taken, posLabel 1 fails and 2 gives "Label2"; the recursion ends
    // because labelMap is finite and every tried key is distinct.
    String tocLabel = cToc.getPersistentLabel() + posLabel;

    if (!labelMap.containsKey(tocLabel))
    {
      cToc.setLabel(tocLabel);
      // Adding the new label means a later collision with the same base label gets the next free
      // number.
      labelMap.put(tocLabel, cToc);
      CourseTocDbPersister persister = CourseTocDbPersister.Default.getInstance();
      persister.persist(cToc);
    }
    else
    {
      renameCourseToc(labelMap, cToc, posLabel + 1);
    }
  }

  /**
   * Comparator for sorting a collection of CourseToc objects in ascending order of their
   * positions.
   */
  private static class CourseTocPositionComparator implements Comparator<CourseToc>, Serializable
  {
    /**
     * Returns -1, 0 or 1 if the Content Item positon for o1 is less then, equal to or greater than
     * the Content Item position for o2.
     * 
     * @param o1
     * @param o2
     * @return int
     */
    @Override
    public int compare(CourseToc o1, CourseToc o2)
    {
      CourseToc ct1 = o1;
      int pos1 = ct1.getPosition();
      CourseToc ct2 = o2;
      int pos2 = ct2.getPosition();
      // Explicit comparisons instead of subtraction avoid int overflow on large position values.
      if (pos1 < pos2)
      {
        return -1;
      }
      else if (pos1 == pos2)
      {
        return 0;
      }
      else
      {
        return 1;
      }
    }
  }

  /**
   * Since this procedure directly operates on database there will be no directory level
   * translation.
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    /*
     * Since this procedure directly operates on database there will be no directory level
     * translation needed.
     */
    return dir;
  }

  /**
   * Since this procedure directly operates on database hence no additional directory translation
   * will be needed.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    /*
     * Since this procedure directly operates on database there will be no directory level
     * translation needed.
     */
  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    // No Translations required by this operator for this step.
  }

}
