package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This is a helper class that calculates statistics about a given outcome definition.
 */
public class OutcomeDefinitionWrapper
{
  
  /**
   * The OutcomeDefinition for which to calculate the statistics.
   */
  private OutcomeDefinition _outcomeDefinition = null;
  
  /**
   * A GradeFormat instance for formatting the statistics.
   */
  private final GradeFormat _gf = GradeFormat.getInstance();
  
  /**
   * Empty constructor.
   */
  public OutcomeDefinitionWrapper()
  {
  }

  /**
   * Constructor which takes the <code>OutcomeDefinition</code> instance for
   * which to calculate the statistics.
   * 
   * @param outcomeDefinition
   *          - the <code>OutcomeDefinition</code> instance for which to
   *          calculate the statistics
   */
  public OutcomeDefinitionWrapper(OutcomeDefinition outcomeDefinition)
  {
    this();
    
    _outcomeDefinition = outcomeDefinition;
  }

  /**
   * Returns a float representing the points possible for this outcome
   * definition.
   * 
   * @return a float representing the points possible for this outcome
   *         definition
   */
  public float getPossible()
  {
    // Every method here needs a non-null outcome definition; the empty constructor leaves it null.
    return _outcomeDefinition.getPossible();
  }

  /**
   * Returns the points possible for this outcome definition, formatted
   * according to the system settings.
   * 
   * @return The points possible for this outcome definition, formatted
   *         according to the system settings.
   */
  public String getPossibleAsString()
  {
    return _gf.formatPoints(getPossible());
  }

  /**
   * Returns a float representing the sum of all scores.
   * 
   * @return a float representing the sum of all scores
   */
  public float getTotalPoints()
  {
    float totalPoints = 0.0f;
    
    Outcome[] outcomes = _outcomeDefinition.getOutcomes(true);
    List<Outcome> outcomesList = Arrays.asList(outcomes);
    
    Iterator<Outcome> i = outcomesList.iterator();
    // For items that are not calculated, only outcomes whose last attempt is complete are counted;
    // calculated items use every outcome.
    if (!_outcomeDefinition.isCalculated())
    {
      i = new FilterIterator<Outcome>(outcomesList.iterator(),
          new IsOutcomeLastAttemptStatusCompleteFilter(true));
    }
    
    while (i.hasNext())
    {
      Outcome outcome = i.next();
      
      totalPoints += outcome.getScore();
    }
    
    return totalPoints;
  }

  /**
   * Returns the sum of all scores, formatted according to the system settings.
   * 
   * @return the sum of all scores, formatted according to the system settings
   */
  public String getTotalPointsAsString()
  {
    return _gf.formatPoints(getTotalPoints());
  }

  /**
   * Returns a float representing the weight value of this gradable item.
   * 
   * @return a float representing the weight value of this gradable item
   */
  public float getWeight()
  {
    return _outcomeDefinition.getWeight();
  }

  /**
   * Returns the weight value of this gradable item, formatted as a percentage.
   * 
   * @return the weight value of this gradable item, formatted as a percentage
   */
  public String getWeightAsString()
  {
    // The weight is held on a 0 to 100 scale; for example, 25 becomes 0.25 before percent
    // formatting.
    return _gf.getPercentFormat().format(getWeight() / 100);
  }

  /**
   * Returns a float representing the weight value of this gradable item's category
   * 
   * @return a float representing the weight value of this gradable item's category
   */
  public float getCategoryWeight()
  {
    if( null == _outcomeDefinition.getCategory() )
    {
      return 0.0f;
    }
    return _outcomeDefinition.getCategory().getWeight();
  }

  /**
   * Returns a String representing the weight value of this gradable item's category
   * 
   * @return a String representing the weight value of this gradable item's category
   */
  public String getCategoryWeightAsString()
  {
    if( null == _outcomeDefinition.getCategory() )
    {
      // With no category this returns a plain "0" rather than a percent-formatted string.
      return "0";
    }
    return _gf.getPercentFormat().format(_outcomeDefinition.getCategory().getWeight() / 100);
  }

  
  /**
   * Returns the lowest score.
   * 
   * @return the lowest score
   */
  public float getLow()
  {
    // This sorts in ascending order and ties compare equal, so the first element holds the lowest
    // score.
    Comparator<Outcome> c = new Comparator<Outcome>()
    {
      public int compare(Outcome ou1, Outcome ou2)
      {
        int i = 0;
        if(ou1.getScore() < ou2.getScore())
        {
          i = -1;
        }else if(ou1.getScore() > ou2.getScore())
        {
          i = 1;
        }
        
        return i;
      }
    };
    
    List<Outcome> outcomes = Arrays.asList(_outcomeDefinition.getOutcomes(true));
    List<Outcome> filteredOutcomes = new ArrayList<Outcome>();
    
    Iterator<Outcome> i = outcomes.iterator();
    if (!_outcomeDefinition.isCalculated())
    {
      i = new FilterIterator<Outcome>(outcomes.iterator(),
          new IsOutcomeLastAttemptStatusCompleteFilter(true));
    }
    
    while (i.hasNext())
    {
      Outcome outcome = i.next();

      filteredOutcomes.add(outcome);
    }
    
    // With no outcomes left after filtering, this returns 0 rather than failing on an empty list.
    if (filteredOutcomes.isEmpty())
    {
      return 0.0f;
    }
    
    Collections.sort(filteredOutcomes, c);
    
    return filteredOutcomes.get(0).getScore();
  }

  /**
   * Returns the lowest score formatted according to the system settings.
   * 
   * @return The lowest score formatted according to the system settings.
   */
  public String getLowAsString()
  {
    return _gf.formatPoints(getLow());
  }

  /**
   * Returns the highest score.
   * 
   * @return the highest score
   */
  public float getHigh()
  {
    Comparator<Outcome> c = new Comparator<Outcome>()
    {
      public int compare(Outcome ou1, Outcome ou2)
      {
        int i = 0;
        // The order is reversed from getLow, so after sorting the first element is the highest
        // score.
        if(ou1.getScore() > ou2.getScore())
        {
          i = -1;
        }else if(ou1.getScore() < ou2.getScore())
        {
          i = 1;
        }
        
        return i;
      }
    };
    List<Outcome> outcomes = Arrays.asList(_outcomeDefinition.getOutcomes(true));
    List<Outcome> filteredOutcomes = new ArrayList<Outcome>();
    
    Iterator<Outcome> i = outcomes.iterator();
    if (!_outcomeDefinition.isCalculated())
    {
      i = new FilterIterator<Outcome>(outcomes.iterator(),
          new IsOutcomeLastAttemptStatusCompleteFilter(true));
    }
    
    while (i.hasNext())
    {
      Outcome outcome = i.next();
      
      filteredOutcomes.add(outcome);
    }
    
    if (filteredOutcomes.isEmpty())
    {
      return 0.0f;
    }
    
    Collections.sort(filteredOutcomes, c);
    
    return filteredOutcomes.get(0).getScore();
  }

  /**
   * Returns the highest score formatted according to the system settings.
   * 
   * @return The highest score formatted according to the system settings.
   */
  public String getHighAsString()
  {
    return _gf.formatPoints(getHigh());
  }

  /**
   * Returns a float representing the average grade of all users (averaged over
   * all scores).
   * 
   * @return a float representing the average grade of all users (averaged over
   *         all scores)
   */
  public float getAverage()
  {
    return getAverage(true);
  }

  /**
   * Returns a float representing the average grade of all users (averaged over
   * all scores).
   * 
   * @param onlyStudents
   *          If this is set to true, ignore outcomes for non-student grade
   *          center users.
   * @return a float representing the average grade of all users
   */
  public float getAverage(boolean onlyStudents)
  {
    float outcomeCount = 0.0f;

    // The count uses getOutcomes(onlyStudents), but getTotalPoints always uses getOutcomes(true).
    Outcome[] outcomes = _outcomeDefinition.getOutcomes(onlyStudents);
    List<Outcome> outcomesList = Arrays.asList(outcomes);

    Iterator<Outcome> i = null;
    
    if (_outcomeDefinition.isCalculated())
    {
      i = outcomesList.iterator();
    }
    else
    {
      i = new FilterIterator<Outcome>(outcomesList.iterator(),
          new IsOutcomeLastAttemptStatusCompleteFilter(true));
    }
    
    while (i.hasNext())
    {
      Outcome outcome = i.next();

      // When unscored attempts are ignored, outcomes with an empty grade are left out of the
      // count, while getTotalPoints still adds their scores.
      if (!_outcomeDefinition.isIgnoreUnscoredAttempts() ||
          StringUtil.notEmpty(outcome.getGrade()))
      {
        outcomeCount++;
      }
    }

    if (0.0f < outcomeCount)
    {
      float average = getTotalPoints() / outcomeCount;
      // This guards against a NaN total; the count is already known to be positive here.
      if (!Float.isNaN(average))
      {
        return average;
      }
    }
    return 0;
  }

  /**
   * Returns the average grade of all users (averaged over all scores),
   * formatted according to the system settings.
   * 
   * @param onlyStudents
   *          If this is set to true, ignore outcomes for non-student grade
   *          center users.
   * @return the average grade of all users (averaged over all scores),
   *         formatted according to the system settings.
   */
  public String getAverageAsString(boolean onlyStudents)
  {
    return _gf.formatPoints(getAverage(onlyStudents));
  }

  /**
   * Returns the average grade of all users (averaged over all scores),
   * formatted according to the system settings.
   * 
   * @return the average grade of all users (averaged over all scores),
   *         formatted according to the system settings.
   */
  public String getAverageAsString()
  {
    return _gf.formatPoints(getAverage());
  }

  /**
   * Returns a float representing the variance of the scores (for this gradable
   * item).
   * 
   * @return a float representing the variance of the scores (for this gradable
   *         item).
   */
  public float getVariance()
  {
    // This uses the student-only average, matching the loop below, which walks
    // getOutcomes(true).
    float average = getAverage(true);

    float sumXMeanSquare = 0.0f;
    float outcomeCount = 0.0f;

    Outcome[] outcomes = _outcomeDefinition.getOutcomes(true);
    List<Outcome> outcomesList = Arrays.asList(outcomes);

    Iterator<Outcome> i = outcomesList.iterator();
    if (!_outcomeDefinition.isCalculated())
    {
      i = new FilterIterator<Outcome>(outcomesList.iterator(),
          new IsOutcomeLastAttemptStatusCompleteFilter(true));
    }
    
    while (i.hasNext())
    {
      Outcome outcome = i.next();

      // Do not include outcomes with no score in the variance.
      if (_outcomeDefinition.isIgnoreUnscoredAttempts() &&
          outcome.getScore(false) == null)
      {
        continue;
      }
      float xMean = (outcome.getScore() - average);
      sumXMeanSquare += xMean * xMean;

      outcomeCount++;
    }

    float variance = 0;

    if (0.0f < outcomeCount)
    {
      // This is the population variance, dividing by n. For example, scores 2 and 4 have average
      // 3, so the variance is (1 + 1) / 2 = 1.
      variance = sumXMeanSquare / outcomeCount;
    }

    // A NaN score or average would make the sum NaN; 0 is returned instead.
    if (!Float.isNaN(variance))
    {
      return variance;
    }

    return 0;
  }

  /**
   * Returns a string representing the variance of the values (for this
   * gradable item), formatted according to the system settings.
   * 
   * @return a string representing the variance of the values (for this
   *         gradable item), formatted according to the system settings
   */
  public String getVarianceAsString()
  {
    return _gf.formatPoints(getVariance());
  }

  /**
   * Returns a float representing the standard deviation of the scores (for this
   * gradable item)
   * 
   * @return A float representing the standard deviation of the scores (for this
   *         gradable item)
   */
  public float getStandardDeviation()
  {
    // The square root is taken in double and narrowed back to float; for example, a variance of 1
    // gives 1.
    Float f = new Float(Math.sqrt(getVariance()));
    float stdDev = f.floatValue();

    if (!Float.isNaN(stdDev))
    {
      return stdDev;
    }

    return 0;
  }

  /**
   * Returns the standard deviation of the scores (for this gradable item),
   * formatted according to the system settings.
   * 
   * @return A string representing the standard deviation of the scores (for
   *         this gradable item), formatted according to the system settings.
   */
  public String getStandardDeviationAsString()
  {
    return _gf.formatPoints(getStandardDeviation());
  }

  /**
   * Method getWeightedPoints.
   * 
   * @return 0.0f
   */
  public float getWeightedPoints()
  {
    // This always returns 0, whatever the outcomes.
    return 0.0f;
  }

}
