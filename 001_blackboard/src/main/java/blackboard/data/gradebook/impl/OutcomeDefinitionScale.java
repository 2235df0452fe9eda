package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A grading scale of an outcome definition, such as score, percentage, letter or complete.
 */
public class OutcomeDefinitionScale extends OutcomeDefinitionGenericScale
{
  private static final long serialVersionUID = 1L;

  public OutcomeDefinitionScale()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "Type", null );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public String getType()
  {
    return _bbAttributes.getSafeString( "Type" );
  }

  public void setType( String value )
  {
    _bbAttributes.setString( "Type", value );
  }

  public static final DataType DATA_TYPE = new DataType( OutcomeDefinitionScale.class );

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The raw score as a percentage of the upper bound.
   */
  @Override
  public float getScaledScore( float score )
  {
    float upper = getRawScoreUpperBound();
    // A zero upper bound yields 0 instead of an infinite or NaN float; e.g. upper 40 and score 30
    // give 75.
    return ( upper == 0 ) ? 0f : score / upper * 100f;
  }

  /**
   * The grade as shown in HTML pages; the plain text grade unless a scale shows more.
   */
  public String getHTMLGrade( String grade, float score, float pointsPossible )
  {
    // Delegates, so overriding getTextGrade changes the HTML form too.
    return getTextGrade( grade, score, pointsPossible );
  }

  /**
   * The grade as text: the stored grade, or the score when there is no grade text.
   */
  public String getTextGrade( String grade, float score, float pointsPossible )
  {
    // An empty grade counts as missing; e.g. grade "" and score 7.5 give "7.5".
    return ( grade != null && grade.length() > 0 ) ? grade : String.valueOf( score );
  }
}
