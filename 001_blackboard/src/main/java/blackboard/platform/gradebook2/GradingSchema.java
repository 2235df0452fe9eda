package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;

import java.util.ArrayList;
import java.util.List;

/**
 * A grading schema of a course (gradebook_translator) with its symbols, used to turn scores into
 * displayed grades and back.
 */
@Table("gradebook_translator")
public class GradingSchema extends BaseGradingSchema
{
  public static final DataType DATA_TYPE = new DataType( GradingSchema.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value = "description", multiByte = true)
  private String _description;
  @Column(value = "user_defined")
  private boolean _userDefined;
  @Column(value = "batch_uid")
  private String _batchUid;
  @Column(value = "version")
  @UpdateUse(Use.None)
  private RowVersion _version;
  /** Whether grades use the schema; computed when loaded, not stored. */
  private boolean _inuse;

  public RowVersion getVersion()
  {
    return _version;
  }

  public void setVersion( RowVersion version )
  {
    _version = version;
  }

  public boolean isInuse()
  {
    return _inuse;
  }

  public void setInuse( boolean inuse )
  {
    _inuse = inuse;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public boolean isUserDefined()
  {
    return _userDefined;
  }

  public void setUserDefined( boolean userDefined )
  {
    _userDefined = userDefined;
  }

  private List<GradingSchemaSymbol> _symbols = new ArrayList<GradingSchemaSymbol>();

  public List<GradingSchemaSymbol> getSymbols()
  {
    return _symbols;
  }

  public void setSymbols( List<GradingSchemaSymbol> symbols )
  {
    _symbols = ( symbols == null ) ? new ArrayList<GradingSchemaSymbol>() : symbols;
  }

  /**
   * @return the score shown in this schema for <code>score</code> out of <code>pointsPossible</code>
   */
  public String getSchemaValue( Double score, double pointsPossible )
  {
    return getScaleType().getSchemaValue( score, pointsPossible, _symbols );
  }

  /**
   * @return the score shown in this schema, formatted for <code>locale</code>
   */
  public String getSchemaValue( Double score, double pointsPossible, BbLocale locale )
  {
    return getScaleType().getSchemaValue( score, pointsPossible, _symbols, locale );
  }

  /**
   * @return the score that the schema value <code>value</code> stands for, null if it stands for none
   */
  public Double getScore( String value, double pointsPossible )
  {
    return getScaleType().getScore( value, pointsPossible, _symbols );
  }
}
