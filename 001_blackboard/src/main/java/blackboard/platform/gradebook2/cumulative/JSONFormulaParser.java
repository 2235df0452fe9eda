package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Builds the cumulative grading of a calculated column from its stored JSON formula. A formula is a
 * JSON object whose "type" names the kind of calculation:
 * <ul>
 * <li>"item": the grade of the column named by "alias";</li>
 * <li>"category": the columns of the category named by "alias", optionally limited to the grading
 * period named by "gradingPeriod", averaged when "average" is true (proportionally when
 * "proportional" is), summed otherwise; "settings" (DEFAULT, LOWEST or HIGHEST), "dropLowest" and
 * "dropHighest" select the grades used;</li>
 * <li>"sum", "average", "max", "min": over the formulas in "elements";</li>
 * <li>"sumAll", "averageAll", "maxAll", "minAll": over all columns, optionally of "gradingPeriod";</li>
 * <li>"weighted": over "elements", each an object with a "weight" and a "formula".</li>
 * </ul>
 * Each may have "running" set to true to count only the grades given so far. Columns, categories and
 * grading periods are named by aliases, resolved to ids with the formula's alias map.
 */
public class JSONFormulaParser
{
  /**
   * Malformed JSON text makes JSONObject.fromObject throw before any formula is built.
   */
  public CumulativeGrading parse( String jsonFormula, Map<String, Id> aliases )
  {
    return parse( JSONObject.fromObject( jsonFormula ), aliases );
  }

  public CumulativeGrading parse( JSONObject formula, Map<String, Id> aliases )
  {
    // A missing "type" makes getString throw; an unknown one reaches the IllegalArgumentException
    // at the end.
    String type = formula.getString( "type" );
    boolean running = formula.optBoolean( "running", false );
    // Read for every type but used only by category, sumAll, averageAll, maxAll and minAll. An
    // unknown alias gives null.
    Id gradingPeriodId = resolve( formula.optString( "gradingPeriod", null ), aliases );

    if ( "item".equals( type ) )
    {
      // An alias missing from the map gives a null id without an error.
      return new ItemGrading( resolve( formula.getString( "alias" ), aliases ) );
    }
    if ( "category".equals( type ) )
    {
      Id categoryId = resolve( formula.getString( "alias" ), aliases );
      // The value must be an exact constant name of Settings, or valueOf throws
      // IllegalArgumentException.
      CategoryGrading.Settings settings = CategoryGrading.Settings.valueOf( formula.optString( "settings", "DEFAULT" ) );
      int low = formula.optInt( "dropLowest", 0 );
      int high = formula.optInt( "dropHighest", 0 );
      if ( formula.optBoolean( "average", false ) )
      {
        // "proportional" is read only when "average" is true; a summed category ignores it.
        return new CategoryGrading( categoryId, gradingPeriodId, running, formula.optBoolean( "proportional", false ),
                                    settings, low, high );
      }
      return new CategoryGrading( categoryId, gradingPeriodId, running, settings, low, high );
    }
    if ( "sum".equals( type ) || "average".equals( type ) )
    {
      // The two booleans are average then running; swapping them still compiles.
      return new SumAverageGrading( parseElements( formula, aliases ), "average".equals( type ), running );
    }
    if ( "max".equals( type ) || "min".equals( type ) )
    {
      return new MaxMinGrading( parseElements( formula, aliases ), "max".equals( type ), running );
    }
    if ( "sumAll".equals( type ) || "averageAll".equals( type ) )
    {
      // The argument order here is average, running, period, unlike MaxMinAllGrading's max,
      // period, running; the two booleans can be swapped without a compile error.
      return new SumAverageAllGrading( "averageAll".equals( type ), running, gradingPeriodId );
    }
    if ( "maxAll".equals( type ) || "minAll".equals( type ) )
    {
      return new MaxMinAllGrading( "maxAll".equals( type ), gradingPeriodId, running );
    }
    if ( "weighted".equals( type ) )
    {
      List<WeightedCumulativeElement> elements = new ArrayList<WeightedCumulativeElement>();
      JSONArray array = formula.getJSONArray( "elements" );
      for ( int i = 0; i < array.size(); i++ )
      {
        JSONObject element = array.getJSONObject( i );
        // Each nested formula is parsed recursively. The weight is narrowed to float, so 0.1 is
        // stored as the nearest float value.
        elements.add( new WeightedCumulativeElement( parse( element.getJSONObject( "formula" ), aliases ),
                                                     (float) element.getDouble( "weight" ) ) );
      }
      return new WeightedGrading( elements, running );
    }
    throw new IllegalArgumentException( "Unknown formula type: " + type );
  }

  private List<CumulativeGrading> parseElements( JSONObject formula, Map<String, Id> aliases )
  {
    List<CumulativeGrading> elements = new ArrayList<CumulativeGrading>();
    JSONArray array = formula.getJSONArray( "elements" );
    for ( int i = 0; i < array.size(); i++ )
    {
      // Parsed recursively, so elements may themselves be sums, weightings or any other type.
      elements.add( parse( array.getJSONObject( i ), aliases ) );
    }
    return elements;
  }

  private static Id resolve( String alias, Map<String, Id> aliases )
  {
    // A null alias or map gives a null id rather than an error.
    return ( alias == null || aliases == null ) ? null : aliases.get( alias );
  }
}
