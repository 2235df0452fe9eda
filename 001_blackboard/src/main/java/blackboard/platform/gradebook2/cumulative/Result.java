package blackboard.platform.gradebook2.cumulative;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * <p>A cumulative grading result. Used to describe one cell in the calculation grid cube.</p>
 * 
 */
public class Result implements Comparable<Result>
{

  /**
   * Optional comparator based on actual numbers
   */
  static class ScoreComparator implements Comparator<Result>, Serializable
  {

    /**
     * Serializable so the comparator can be stored with serializable collections.
     */
    private static final long serialVersionUID = 2613963367527870974L;

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Result r1, Result r2)
    {
      if (r1._nullScore && r2._nullScore)
        return 0;
      // Null scores order before any real score.
      if (r1._nullScore)
        return -1;
      if (r2._nullScore)
        return 1;
      return Double.compare(r1._score, r2._score);
    }

  }

  private double _score = 0.0;
  private double _pointsPossible;
  private boolean _nullScore = true;
  private boolean _exempt = false;

  /** predefined result for exempted results */
  public final static Result EXEMPTED = new Result()
  {
    @Override
    public void setExempt(boolean exempted)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setPointsPossible(double points)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setScore(double score)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setNullScore(boolean nullScore)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }
  };

  /**
   * Creates an exempted result
   */
  public Result()
  {
    // The no-argument constructor always creates an exempt result with a null score.
    _exempt = true;
  }

  /**
   * Creates a result. If the given score is null, the result is evaluated to be "no score". The credit is calculated as score/pointsPossible.
   * 
   * @param scoreValue
   *          Double object. Can be null
   * @param points
   */
  public Result(Double scoreValue, double points)
  {
    if (scoreValue != null)
      _score = scoreValue;
    _pointsPossible = points;
    // A null score leaves _score at 0.0 but marks the result as having no score.
    _nullScore = scoreValue == null ? true : false;
  }

  /**
   * @return _pointsPossible the _pointsPossible to return
   */
  public double getPointsPossible()
  {
    return _pointsPossible;
  }

  /**
   * @param pointsPossible
   *          the _pointsPossible to set
   */
  public void setPointsPossible(double pointsPossible)
  {
    _pointsPossible = pointsPossible;
  }

  /**
   * @return _score the _score to return
   */
  public double getScore()
  {
    return _score;
  }

  /**
   * Sets the _score and removes the "nullGrade" setting if it was there
   * 
   * @param score
   *          the _score to set
   */
  public void setScore(double score)
  {
    _nullScore = false;
    _score = score;
  }

  /**
   * Return the credit... score/pointsPossible
   * 
   * @return credit
   */
  public double getNormalizedScore()
  {
    // Zero points possible yields a ratio of 0 rather than infinity or NaN.
    if (_pointsPossible == 0)
      return 0;
    return _score / _pointsPossible;
  }

  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(Result o)
  {
    Result result = o;
    double thisNormalized = this.getNormalizedScore();
    double otherNormalized = result.getNormalizedScore();
    // Ordering and equality use score/points ratio only, so 5/10 equals 50/100; hashCode is
    // identity-based and does not follow this equality.
    if (NumberUtils.compare(thisNormalized, otherNormalized) == 0)
      return 0;
    if (NumberUtils.compare(thisNormalized, otherNormalized) == 1)
      return 1;
    return -1;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Result))
      return false;
    Result result = (Result) o;
    double thisNormalized = this.getNormalizedScore();
    double otherNormalized = result.getNormalizedScore();
    if (NumberUtils.compare(thisNormalized, otherNormalized) == 0)
      return true;
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  /**
   * @return true if no score available
   */
  public boolean isNullScore()
  {
    return _nullScore;
  }

  /**
   * @param nullScore
   *          true if no score available
   */
  public void setNullScore(boolean nullScore)
  {
    _nullScore = nullScore;
  }

  public static Result min(List<Result> results)
  {
    // Requires a non-empty list; ties keep the earliest result.
    Result min = results.get(0);
    for (Result result : results)
    {
      if (min.getNormalizedScore() > result.getNormalizedScore())
        min = result;
    }
    return min;
  }

  public static Result max(List<Result> results)
  {
    Result max = results.get(0);
    for (Result result : results)
    {
      if (max.getNormalizedScore() < result.getNormalizedScore())
        max = result;
    }
    return max;
  }

  /**
   * If true, this object must be considered as an exempted item. It has a different contract regarding its members.
   * 
   * @return the exempted
   */
  public boolean isExempt()
  {
    return _exempt;
  }

  /**
   * @param exempt
   *          the exempted to set
   */
  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

}
