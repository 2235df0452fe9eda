package blackboard.util;

import blackboard.platform.intl.LocalizationUtil;

import java.text.NumberFormat;

/**
 * Formats grades (points and percentages) in the current locale. An instance holds its formats,
 * so get a new one per request (NumberFormat is not thread safe).
 */
public class GradeFormat
{
  /** Points are shown with at most this many decimals. */
  private static final int MAX_POINTS_DECIMALS = 2;

  private final NumberFormat _pointsFormat;
  private final NumberFormat _percentFormat;

  private GradeFormat()
  {
    // The shared formats are cloned so changing their digits affects only this instance.
    _pointsFormat = (NumberFormat) LocalizationUtil.getNumberFormat().clone();
    _pointsFormat.setMinimumFractionDigits( 0 );
    // 12 gives "12", 12.5 gives "12.5", and more decimals are rounded to two.
    _pointsFormat.setMaximumFractionDigits( MAX_POINTS_DECIMALS );
    _percentFormat = (NumberFormat) LocalizationUtil.getPercentFormat().clone();
    // The minimum fraction digits keep the locale percent format's setting.
    _percentFormat.setMaximumFractionDigits( MAX_POINTS_DECIMALS );
  }

  /**
   * @return a grade format for the current locale.
   */
  public static GradeFormat getInstance()
  {
    return new GradeFormat();
  }

  /**
   * @return the points with at most two decimals, e.g. "12.5".
   */
  public String formatPoints( float points )
  {
    return _pointsFormat.format( points );
  }

  /**
   * @return the format for fractions as percentages (0.5 gives "50%").
   */
  public NumberFormat getPercentFormat()
  {
    return _percentFormat;
  }
}
