package blackboard.platform.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter values of the reports of a report bundle. Besides a concrete value, a bundled report's
 * parameter can hold one of the bundle options of {@link Type}.
 */
public class BundleParameters
{
  /**
   * Holds only static helpers and the enum; never instantiated.
   */
  private BundleParameters()
  {
  }

  /**
   * The bundle options a parameter value can stand for.
   */
  public enum Type
  {
    /** The value is chosen when the bundle is run. */
    DeferChoice( "bb_defer_choice" ),
    /** The report is run for all values of the parameter. */
    AllValues( "bb_all_values" );

    private final String _value;

    private Type( String value )
    {
      _value = value;
    }

    /**
     * @return the parameter value that stands for the option
     */
    public String getValue()
    {
      return _value;
    }

    /**
     * @return the option the parameter value stands for, null when it is a concrete value
     */
    public static Type fromValue( String value )
    {
      for ( Type type : values() )
      {
        // The comparison starts from the constant, so a null value yields null instead of
        // throwing.
        if ( type._value.equals( value ) )
        {
          return type;
        }
      }
      // Any string that matches no option counts as a concrete value.
      return null;
    }
  }

  /**
   * @return the parameter values whose choice is not deferred to run time
   */
  public static List<ParameterValue> filterDefer( List<ParameterValue> parameters )
  {
    // A new list on each call; the input list is left unchanged.
    List<ParameterValue> result = new ArrayList<ParameterValue>();
    for ( ParameterValue parameter : parameters )
    {
      // Only DeferChoice values are dropped; null and AllValues are kept. Example: [a=x,
      // b=bb_defer_choice, c=bb_all_values] gives [a, c].
      if ( Type.fromValue( parameter.getValueAsString() ) != Type.DeferChoice )
      {
        result.add( parameter );
      }
    }
    return result;
  }
}
