package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One symbol (e.g. a letter) of a tabular grading schema: the percentage range it covers and the
 * percentage it translates back to.
 */
@Table("gradebook_symbol")
public class GradingSchemaSymbol extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradingSchemaSymbol.class );

  /**
   * Foreign key to the owning grading schema, although the column name says translator.
   */
  @Column(value = "gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;
  @Column(value = "symbol", multiByte = true)
  private String _symbol;
  /**
   * Lower end of the percentage range this symbol covers.
   */
  @Column(value = "lower_bound")
  private double _lowerBound;
  @Column(value = "upper_bound")
  private double _upperBound;
  /**
   * The percentage a grade entered as this symbol converts back to, independent of where it falls
   * in the range.
   */
  @Column(value = "absolute_translation")
  private double _absoluteTranslation;

  public Id getGradingSchemaId()
  {
    return _gradingSchemaId;
  }

  public void setGradingSchemaId( Id gradingSchemaId )
  {
    _gradingSchemaId = gradingSchemaId;
  }

  public String getSymbol()
  {
    return _symbol;
  }

  public void setSymbol( String symbol )
  {
    _symbol = symbol;
  }

  public double getLowerBound()
  {
    return _lowerBound;
  }

  public void setLowerBound( double lowerBound )
  {
    _lowerBound = lowerBound;
  }

  public double getUpperBound()
  {
    return _upperBound;
  }

  public void setUpperBound( double upperBound )
  {
    _upperBound = upperBound;
  }

  public double getAbsoluteTranslation()
  {
    return _absoluteTranslation;
  }

  public void setAbsoluteTranslation( double absoluteTranslation )
  {
    _absoluteTranslation = absoluteTranslation;
  }
}
