package blackboard.persist;

import java.io.Serializable;

/**
 * The version of a row, used to detect concurrent modification: a number that changes whenever
 * the row is written (SQL Server returns it as text).
 */
public class RowVersion implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Long _value;

  public RowVersion(Long value)
  {
    _value = value;
  }

  /** @param value the version as decimal text, or as hexadecimal text (optionally 0x-prefixed). */
  public RowVersion(String value)
  {
    _value = parse(value);
  }

  public Long getValue()
  {
    return _value;
  }

  private static Long parse(String value)
  {
    // Null or blank text gives a null value rather than an exception.
    if (value == null || value.trim().isEmpty())
    {
      return null;
    }
    String v = value.trim();
    try
    {
      // Decimal is tried first, so "10" reads as ten; only text that is not decimal, like "1A" or
      // "0x10", is read as hexadecimal.
      return Long.valueOf(v);
    }
    catch (NumberFormatException e)
    {
      if (v.startsWith("0x") || v.startsWith("0X"))
      {
        v = v.substring(2);
      }
      // Up to 16 hex digits fit; "FFFFFFFFFFFFFFFF" becomes -1. Text that is not hexadecimal
      // either throws NumberFormatException.
      return Long.parseUnsignedLong(v, 16);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof RowVersion && java.util.Objects.equals(_value, ((RowVersion) obj)._value);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hashCode(_value);
  }

  @Override
  public String toString()
  {
    return String.valueOf(_value);
  }
}
