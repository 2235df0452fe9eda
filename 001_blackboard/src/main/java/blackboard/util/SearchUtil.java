package blackboard.util;

import blackboard.persist.SearchOperator;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

/**
 * Turns a search (field, operator, value) into a query criterion.
 */
public class SearchUtil
{
  /**
   * A searchable field: the mapped property it reads and the kind of value it holds.
   */
  public static class SearchFieldDefinition
  {
    /**
     * The kinds of searchable values.
     */
    public enum DataType
    {
      STRING, DATE
    }

    private final String _propertyName;
    private final DataType _dataType;

    public SearchFieldDefinition( String propertyName, DataType dataType )
    {
      _propertyName = propertyName;
      _dataType = dataType;
    }

    public String getPropertyName()
    {
      return _propertyName;
    }

    public DataType getDataType()
    {
      return _dataType;
    }
  }

  private SearchUtil()
  {
  }

  /**
   * Adds to the criteria the criterion comparing the field, with the operator, to the value.
   *
   * @param builder the builder for the table alias the field belongs to
   * @throws IllegalArgumentException for an operator that takes no single value to compare with
   */
  public static void addCriteria( Criteria criteria, CriterionBuilder builder, SearchFieldDefinition field,
                                  SearchOperator operator, Object value )
  {
    // Only the property name is used. The field's DataType does not change the criterion.
    String property = field.getPropertyName();
    Criterion criterion;
    // Operators are compared with ==, so only these exact constants match.
    if ( operator == SearchOperator.Equals )
    {
      criterion = builder.equal( property, value );
    }
    else if ( operator == SearchOperator.NotEquals )
    {
      criterion = builder.notEqual( property, value );
    }
    else if ( operator == SearchOperator.GreaterThan )
    {
      criterion = builder.greaterThan( property, value );
    }
    else if ( operator == SearchOperator.LessThan )
    {
      criterion = builder.lessThan( property, value );
    }
    else if ( operator == SearchOperator.NotBlank )
    {
      // NotBlank ignores the value and builds only a not-null test on the property.
      criterion = builder.isNotNull( property );
    }
    else
    {
      // Any other operator, and a null one, throws before criteria is changed.
      throw new IllegalArgumentException( "Unsupported search operator for " + property + ": " + operator );
    }
    criteria.add( criterion );
  }
}
