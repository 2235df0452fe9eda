/*
 * Pairs one CumulativeGrading with the float weight that WeightedGrading multiplies into that
 * element's normalized score and points.
 */
package blackboard.platform.gradebook2.cumulative;

public class WeightedCumulativeElement
{
  private final CumulativeGrading _element;
  private final float _weight;
  
  public WeightedCumulativeElement(CumulativeGrading element, float weight)
  {
    _weight = weight;
    _element = element;
  }
  
  public CumulativeGrading getCumulativeGrading()
  {
    return _element;
  }
  
  public float getWeight()
  {
    return _weight;
  }
}
