/*
 * String constants naming the fields of a grade scale symbol (its bounds, absolute translation,
 * symbol, title, and owning scale and course); it adds no methods to what it extends.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

public interface OutcomeDefinitionScaleSymbolDef extends BbObjectDef
{

  public final static String ABSOLUTE_TRANSLATION = "AbsoluteTranslation";

  public final static String COURSE_ID = "CourseId";

  /**
   * CTIME and MTIME are lower-case keys, unlike their neighbours, so lookups must use this exact
   * spelling.
   */
  public final static String CTIME = "ctime";

  public final static String LOWER_BOUND = "LowerBound";

  public final static String MTIME = "mtime";

  public final static String SCALE_ID = "ScaleId";

  public final static String SYMBOL = "Symbol";

  public final static String SYMBOLS = "Symbols";
  
  public final static String TABLE_IND = "TableInd";

  public final static String TITLE = "Title";

  public final static String UPPER_BOUND = "UpperBound";

  public final static String USER_DEFINED = "UserDefined";
}
