package blackboard.base;

import java.io.Serializable;
import java.util.Currency;

/**
 * An amount of money, held as a whole number of sub-units (e.g. cents) of its currency.
 */
public class Money implements Serializable
{
  private static final long serialVersionUID = 7412604452930717431L;

  /**
   * A whole number avoids floating-point rounding. Example: 12.34 in a currency with two decimals
   * is stored as 1234.
   */
  private final long _subUnits;
  private final Currency _currency;

  /**
   * @param subUnits the amount in sub-units of the currency (e.g. cents)
   * @param currency the currency; may be null when unknown
   */
  public Money( long subUnits, Currency currency )
  {
    _subUnits = subUnits;
    _currency = currency;
  }

  public long getSubUnits()
  {
    return _subUnits;
  }

  public Currency getCurrency()
  {
    return _currency;
  }
}
