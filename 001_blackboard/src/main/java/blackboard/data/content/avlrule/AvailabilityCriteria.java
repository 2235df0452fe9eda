package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * One criterion of an availability rule: a date range, a membership (ACL), a grade condition
 * or a review status condition.
 */
public class AvailabilityCriteria extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( AvailabilityCriteria.class );

  /**
   * A new criterion is a DATE_RANGE criterion with no rule, no dates, and neither a grade column
   * nor reviewed content set.
   */
  public AvailabilityCriteria()
  {
    _bbAttributes.setId( "RuleId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "RuleType", RuleType.DEFAULT );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    _bbAttributes.setId( "GradebookColumnId", Id.UNSET_ID );
    _bbAttributes.setId( "ReviewedContentId", Id.UNSET_ID );
  }

  public Id getRuleId()
  {
    return _bbAttributes.getSafeId( "RuleId" );
  }

  public void setRuleId( Id value )
  {
    _bbAttributes.setId( "RuleId", value );
  }

  /**
   * The cast holds because only RuleType values reach this attribute, through the constructor and
   * setRuleType.
   */
  public RuleType getRuleType()
  {
    return (RuleType) _bbAttributes.getBbEnum( "RuleType" );
  }

  public void setRuleType( RuleType value )
  {
    _bbAttributes.setBbEnum( "RuleType", value );
  }

  /**
   * The dates are read with getCalendar rather than a getSafe accessor, and they start out null.
   */
  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar value )
  {
    _bbAttributes.setCalendar( "StartDate", value );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EndDate", value );
  }

  public Id getGradebookColumnId()
  {
    return _bbAttributes.getSafeId( "GradebookColumnId" );
  }

  public void setGradebookColumnId( Id value )
  {
    _bbAttributes.setId( "GradebookColumnId", value );
  }

  public Id getReviewedContentId()
  {
    return _bbAttributes.getSafeId( "ReviewedContentId" );
  }

  public void setReviewedContentId( Id value )
  {
    _bbAttributes.setId( "ReviewedContentId", value );
  }


  /**
   * Each constant's string matches its field name. DEFAULT is defined as DATE_RANGE.
   */
  public static final class RuleType extends BbEnum
  {
    private RuleType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final RuleType DATE_RANGE = new RuleType( "DATE_RANGE" );
    public static final RuleType ACL = new RuleType( "ACL" );
    public static final RuleType GRADE_RANGE = new RuleType( "GRADE_RANGE" );
    public static final RuleType GRADE_RANGE_PERCENT = new RuleType( "GRADE_RANGE_PERCENT" );
    public static final RuleType GRADE_COMPLETED = new RuleType( "GRADE_COMPLETED" );
    public static final RuleType CONTENT_REVIEWED = new RuleType( "CONTENT_REVIEWED" );
    public static final RuleType DEFAULT = (RuleType) defineDefault( DATE_RANGE );

    public static RuleType[] getValues()
    {
      return (RuleType[]) getValues( RuleType.class );
    }

    /**
     * Looks the constant up by its external string.
     */
    public static RuleType fromExternalString( String externalString )
    {
      return (RuleType) fromExternalString( externalString, RuleType.class );
    }
  }
}
