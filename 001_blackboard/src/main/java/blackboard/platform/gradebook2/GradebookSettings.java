package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Grade center settings of a course: frozen columns, default view and the item shown to students
 * as their total.
 */
@Table("gradebook_settings")
public class GradebookSettings extends AbstractIdentifiable
{
  /**
   * Persistence type of the class; the columns mapped are those annotated below on
   * gradebook_settings.
   */
  public static final DataType DATA_TYPE = new DataType( GradebookSettings.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * Primitive, so a new object holds 0 until set or loaded.
   */
  @Column(value = "num_frozen_columns")
  private int _numFrozenColumns;
  /**
   * Id fields, unlike the int fields, stay null on a new object until set or loaded.
   */
  @Column(value = "default_grading_period_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _defaultGradingPeriodId;
  @Column(value = "default_custom_view_pk1")
  private Id _defaultCustomViewId;
  /**
   * Refers to a GradableItem row, the item the class comment describes as shown to students as
   * their total.
   */
  @Column(value = "public_item_pk1")
  @RefersTo(GradableItem.class)
  private Id _publicItemId;
  /**
   * Also a primitive starting at 0 on a new object.
   */
  @Column(value = "upgrade_version")
  private int _upgradeVersion;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public int getNumFrozenColumns()
  {
    return _numFrozenColumns;
  }

  public void setNumFrozenColumns( int numFrozenColumns )
  {
    _numFrozenColumns = numFrozenColumns;
  }

  public Id getDefaultGradingPeriodId()
  {
    return _defaultGradingPeriodId;
  }

  public void setDefaultGradingPeriodId( Id defaultGradingPeriodId )
  {
    _defaultGradingPeriodId = defaultGradingPeriodId;
  }

  public Id getDefaultCustomViewId()
  {
    return _defaultCustomViewId;
  }

  public void setDefaultCustomViewId( Id defaultCustomViewId )
  {
    _defaultCustomViewId = defaultCustomViewId;
  }

  public Id getPublicItemId()
  {
    return _publicItemId;
  }

  public void setPublicItemId( Id publicItemId )
  {
    _publicItemId = publicItemId;
  }

  public int getUpgradeVersion()
  {
    return _upgradeVersion;
  }

  public void setUpgradeVersion( int upgradeVersion )
  {
    _upgradeVersion = upgradeVersion;
  }
}
