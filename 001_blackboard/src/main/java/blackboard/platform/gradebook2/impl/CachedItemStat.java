/*
 * Maps a row of gradebook_sstu_stat_cache through column annotations. Each row holds the mean and
 * median cached for one gradable item in a course, together with its creation time. The course and
 * item ids are declared as references to Course and GradableItem. The static helper indexes a
 * collection of these rows by gradable item id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.GradableItem;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Table("gradebook_sstu_stat_cache")
public class CachedItemStat extends AbstractIdentifiable
{
  /**
   * Declares its own DATA_TYPE for this class, hiding the field of the same name inherited from
   * the superclass; the annotation silences the warning about that.
   */
  @SuppressWarnings("hiding")
  public static final DataType DATA_TYPE = new DataType(CachedItemStat.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column("created")
  private Calendar _dateCreated;
  @Column("median")
  private double _median;
  @Column("mean")
  private double _mean;

  public CachedItemStat()
  {
    super();
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public double getMean()
  {
    return _mean;
  }

  /**
   * Takes a boxed Double and unboxes it into the primitive field, so a null argument throws
   * NullPointerException. The same holds for setMedian.
   */
  public void setMean(Double mean)
  {
    _mean = mean;
  }

  public double getMedian()
  {
    return _median;
  }

  public void setMedian(Double median)
  {
    _median = median;
  }

  /**
   * Returns an immutable empty map for empty input. Otherwise it fills a new HashMap keyed by
   * gradable item id. When two stats share an item id, the later one in iteration order replaces
   * the earlier, so for stats A1 then A2 of item A only A2 is kept.
   */
  public static Map<Id, CachedItemStat> toItemStatsByItemId(Collection<CachedItemStat> itemStats)
  {
    if(itemStats.isEmpty())
    {
      return Collections.emptyMap();
    }

    Map<Id, CachedItemStat> statsByItemId = new HashMap<Id, CachedItemStat>();
    for(CachedItemStat stat : itemStats)
    {
      statsByItemId.put(stat.getGradableItemId(), stat);
    }

    return statsByItemId;
  }
}
