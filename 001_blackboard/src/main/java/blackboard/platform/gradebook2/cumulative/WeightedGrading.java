package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.Rounder;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Collection;
import java.util.Set;

/**
 * Handles evaluation of a weighted average of a collection of WeightedCumulativeElements
 */
public class WeightedGrading implements CumulativeGrading
{
  private final Collection<WeightedCumulativeElement> _elements;
  private final boolean _running;

  public WeightedGrading(Collection<WeightedCumulativeElement> elements, boolean running)
  {
    _running = running;
    _elements = elements;
  }

  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    // Get a weighted total of the normalized scores from the elements
    double normalizedScore = 0;
    // Stays true only while every counted element has a null score, and it is used only when
    // running.
    boolean isNullScore = true;
    float totalWeight = 0;
    double points = 0;

    for(WeightedCumulativeElement element : _elements)
    {
      Result result = element.getCumulativeGrading().evaluate(studentId, bookData, previousItemIds);

      /* If the element result is exempt, OR the element is null or its
       * result is NO_SCORE and we are running, then we ignore it
       */
      if((result != null && result.isExempt()) || (_running && (result == null || result.isNullScore())))
        continue;

      // When not running, a null or NO_SCORE result still adds its weight and points, but adds
      // nothing to the score, which pulls the weighted average down.
      if(result != null && !result.isNullScore())
      {
        normalizedScore += result.getNormalizedScore()  * element.getWeight();
        isNullScore = false;
      }


      // points should be included whether or not the element was the "NO SCORE" result
      totalWeight += element.getWeight();

      if (null != result)
      {
        points += result.getPointsPossible() * element.getWeight(); 
      }
    }

    // Both values become weighted means. For example, with weights 0.6 and 0.4, ratios 0.9 and
    // 0.5, and points 100 and 50, the ratio is 0.74 and the points are 80, so the score is 59.2
    // out of 80.
    normalizedScore = (totalWeight == 0) ? 0 : normalizedScore / totalWeight;
    points = (totalWeight == 0) ? 0 : points / totalWeight;

    // If every counted element has 0 points possible, the scale falls back to 100 times the total
    // weight, which is 100 when the weights sum to 1.
    if(points == 0 && totalWeight != 0)
    {
      points = 100 * totalWeight;
    }

    Result res = new Result(points * normalizedScore, points);
    // Having no counted weight always gives a null score. Having only null-score elements does so
    // only when running.
    res.setNullScore((isNullScore && _running) || totalWeight == 0);
    return res;
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    if(_elements.isEmpty())
      return bundle.getString("formula.empty");

    String header = "formula.0.weighted";
    if(_running)
      header = "formula.0.running_weighted";
    header = bundle.getString(header);

    StringBuilder sb = new StringBuilder();
    for(WeightedCumulativeElement element : _elements)
    {
      sb.append(element.getCumulativeGrading().toLocaleString(bookData));
      // The weight is multiplied by 100 and rounded so it shows as a percentage.
      sb.append("(").append(Rounder.round(element.getWeight() * 100)).append("%)");
      sb.append(", ");
    }

    String elementsStr = sb.toString();
    if(elementsStr.length() > 0)
    {
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    }

    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }
}
