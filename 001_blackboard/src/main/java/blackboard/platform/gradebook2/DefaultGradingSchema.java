package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The system default (letter) grading schema, copied into the schemas of new courses.
 */
@Table("gradebook_default_translator")
public class DefaultGradingSchema extends BaseGradingSchema
{
  /**
   * Data type carried by ids of the default schema rows.
   */
  public static final DataType DATA_TYPE = new DataType( DefaultGradingSchema.class );

  /**
   * null becomes an empty list, so getSymbols never returns null. A given list is kept, not
   * copied.
   */
  private List<DefaultGradingSchemaSymbol> _symbols = new ArrayList<DefaultGradingSchemaSymbol>();

  public List<DefaultGradingSchemaSymbol> getSymbols()
  {
    return _symbols;
  }

  public void setSymbols( List<DefaultGradingSchemaSymbol> symbols )
  {
    _symbols = ( symbols == null ) ? new ArrayList<DefaultGradingSchemaSymbol>() : symbols;
  }
}
