package blackboard.servlet.data.tagcloud.impl;

import blackboard.servlet.data.ngui.TagData;
import blackboard.servlet.data.tagcloud.VisualTagCloudComputationMethod;

import java.util.List;

/**
 * {@link TagCloudComputationMethodImpl} is the default implementation to calculate the weight of tags.
 *
 */
public abstract class TagCloudComputationMethodImpl implements VisualTagCloudComputationMethod {

  /**
   * Tolerance for deciding whether a tag's weight equals the maximum weight.
   */
  private static final double PRECISION = 0.00001;

  /**
   * Number of different font sizes (or CSS classes to identify the font sizes)
   */
  private Integer _numberOfTagCloudGroups = null;

  /**
   * Prefix for the CSS classes. If this is null then the classes are just the index counter from 0 to i
   */
  private String _prefix = null;

  /**
   * Constructor for calling the subclasses.
   * @param numSizes CSS font sizes available. For example if only four fonts css class (h1, h2, h3, h4), then it should be 4.
   * @param prefix Parameter for the font prefix that can be added. If null is passed there is no prefix.
   */
  public TagCloudComputationMethodImpl(int numSizes, String prefix) {
    _numberOfTagCloudGroups = numSizes;
    _prefix = prefix;
  }

  public int getNumSizes() {
    return _numberOfTagCloudGroups;
  }

  public String getPrefix() {
    return _prefix;
  }

  public void computeVisualWeigt(List<TagData> elements) throws Exception {

    // An empty list is left untouched. A null list throws.
    if (elements.size() > 0) {
      // Max and min number of tag weight:
      Double minWeight = null;
      Double maxWeight = null;

      // Iteration over all tag cloud elements for finding the minimum and maximum:
      for (TagData tce : elements) {
        // Unboxing throws NullPointerException if a weight was set to null.
        double n = tce.getWeight();

        // Setting the minimum and maximum accordingly:
        if ((null == minWeight || minWeight > n)) {
          minWeight = n;
        }
        if ((null == maxWeight || maxWeight < n)) {
          maxWeight = n;
        }
      }

      // Calculating the steps
      double maxScaled = scaleWeight(maxWeight);
      double minscaled = scaleWeight(minWeight);
      // With zero groups this divides by zero and yields Infinity or NaN. With a single distinct
      // weight diff is 0.
      double diff = (maxScaled - minscaled) / (double) _numberOfTagCloudGroups;

      // Iteration for setting the font sizes (and the array index for the CSS class):
      for (TagData tce : elements) {
        // With scaled weights 1, 5 and 9 and four groups, diff is 2, so the indexes come out 0, 2
        // and 4. When all weights are equal, diff is 0 and the division gives NaN, which casts to
        // 0. The top element's index is then overwritten to numSizes - 1.
        int index = (int) Math.floor((scaleWeight(tce.getWeight()) - minscaled) / diff);
        // set the maximum font size for the maximally weighted elements
        if (Math.abs(tce.getWeight() - maxWeight) < PRECISION) {
          index = _numberOfTagCloudGroups - 1;
        }
        // With prefix "size", index 2 yields "size2". A null prefix yields just "2".
        tce.setFontSize(_prefix != null ? _prefix + index : String.valueOf(index));
      }
    }
  }

  /**
   * Scalies a weight set; that means the weight is linear or logarithmic scaled.
   * @param count Weight to scale.
   * @return Scaled weight of parameter <b>count</b>
   */
  protected abstract Double scaleWeight(Double count);
}
