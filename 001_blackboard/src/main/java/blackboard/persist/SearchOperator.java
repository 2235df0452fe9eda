package blackboard.persist;

/**
 * How a search field is compared with the search value.
 */
public enum SearchOperator
{
  Equals, NotEquals, Contains, StartsWith, GreaterThan, LessThan, In, NotIn, IsNull, NotBlank;

  /** @return true if the operator compares text. */
  public boolean textOperator()
  {
    // Equals appears in all three groups; NotEquals is text-only and IsNull is date-only.
    return this == Equals || this == NotEquals || this == Contains || this == StartsWith || this == NotBlank;
  }

  /** @return true if the operator compares numbers. */
  public boolean numericOperator()
  {
    return this == Equals || this == GreaterThan || this == LessThan;
  }

  /** @return true if the operator compares dates. */
  public boolean dateOperator()
  {
    // IsNull needs no value; it is a date operator but not a numeric one.
    return this == Equals || this == GreaterThan || this == LessThan || this == IsNull;
  }

  /**
   * @return the value as the pattern of a LIKE comparison: "%value%" for Contains, "value%" for
   *         StartsWith, the value itself otherwise.
   */
  public String formatValue(String value)
  {
    // Example: "math" gives "%math%" for Contains and "math%" for StartsWith.
    if (this == Contains)
    {
      return "%" + value + "%";
    }
    if (this == StartsWith)
    {
      return value + "%";
    }
    return value;
  }
}
