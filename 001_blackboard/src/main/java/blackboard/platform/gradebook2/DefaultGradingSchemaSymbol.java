package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One symbol of the system default grading schema, copied into the schemas of new courses.
 */
@Table("gradebook_default_symbol")
public class DefaultGradingSchemaSymbol extends AbstractIdentifiable
{
  /**
   * Data type carried by ids of the default symbol rows.
   */
  public static final DataType DATA_TYPE = new DataType( DefaultGradingSchemaSymbol.class );

  /**
   * The symbol text the schema gives for a score.
   */
  @Column(value = "symbol", multiByte = true)
  private String _symbol;
  /**
   * Bounds and translation are primitive doubles, so any that are unset read as 0.0.
   */
  @Column(value = "lower_bound")
  private double _lowerBound;
  @Column(value = "upper_bound")
  private double _upperBound;
  @Column(value = "absolute_translation")
  private double _absoluteTranslation;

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
