/*
 * Combines the Results of a list of child CumulativeGrading elements for one student into either a
 * plain sum or an average of normalized scores, and builds a localized text of that formula.
 * evaluate asks each child, in list order, for its Result, drops the ones that should not count,
 * and folds the rest into running totals before building one Result. toLocaleString likewise asks
 * each child for its own text and joins the pieces under a header chosen from the average and
 * running flags.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.List;
import java.util.Set;

/**
 * Represents an average (or total) within a group of CumulativeGrading elements
 */
public class SumAverageGrading implements CumulativeGrading
{
  private final List<CumulativeGrading> _elements;
  private boolean _average = false;
  /**
   * When true, children whose result has no score are left out instead of being counted.
   */
  private final boolean _running;
  
  public SumAverageGrading(List<CumulativeGrading> elements, boolean average, boolean running)
  {
    _elements = elements;
    _average = average;
    _running = running;
  }

  /**
   * When averaging, both the points possible and the normalized scores are averaged over the
   * counted children. For example, children worth 10 and 20 points with normalized scores 0.8 and
   * 0.5 give points 15 and sum 0.65, so the Result is 9.75 out of 15.
   */
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    double sum = 0;
    double points = 0;
    int numItems = 0;
    
    for(CumulativeGrading element : _elements)
    {
      Result result = element.evaluate(studentId, bookData, previousItemIds);
      
      /* If the element is null, or the element result is exempt, OR the element
       * result is NO_SCORE and we are running, then we ignore it.  If averaging (not summing)
       * we also skip anything with 0 points possible (since we aren't "counting it") 
       */
      if(result == null || result.isExempt() || (result.isNullScore() && _running) || (_average && result.getPointsPossible() == 0))
        continue;
      
      points += result.getPointsPossible();
      ++numItems;
      if(_average)
        sum += result.getNormalizedScore();
      else
        sum += result.getScore();
    }
    
    if(_average)
    {
      if(numItems > 0)
      {
        points /= numItems;
        sum /= numItems;
      }
      
      // Reached when every child was skipped, leaving points at 0; the Result then has a null
      // score out of 100.
      if(points == 0)
        return new Result(null, 100);
      
      return new Result(points * sum, points);
    }
    else
    {
      // With nothing counted when summing, the Result has a null score and 0 points possible.
      if(points == 0)
        return new Result(null, points);
      
      return new Result(sum, points);
    }
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    if(_elements.isEmpty())
      return bundle.getString("formula.empty");
    
    String header = "formula.0.total";    
    if(_average && _running)
      header = "formula.0.running_average";
    if(_average && !_running)
      header = "formula.0.average";
    if(!_average && _running)
      header = "formula.0.running_total";
    header = bundle.getString(header);
        
    StringBuilder sb = new StringBuilder();   
    for(CumulativeGrading element : _elements)
    {
      sb.append(element.toLocaleString(bookData)).append(", ");
    }
    
    String elementsStr = sb.toString();
    // The list is known to be non-empty here, so the text always ends with the ", " that the loop
    // adds after every child, and the last two characters are cut.
    if(elementsStr.length() > 0)
    {
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    }
    
    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }
}
