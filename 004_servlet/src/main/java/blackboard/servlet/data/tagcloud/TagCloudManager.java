package blackboard.servlet.data.tagcloud;

import blackboard.servlet.data.ngui.TagData;

import java.util.List;

/**
 * This interface provides the method to get a set of {@link TagData} objects from a {@link TagCloud} object
 */
public interface TagCloudManager {

  /**
   * Calculates the visual weight of a set of {@link TagData} objects based on the method of passed {@link VisualTagCloudComputationMethod}. Then
   * it sorts the elements by alphabet.
   * @param tagCloud {@link TagCloud} object to calculate the visual weighting and to sort.
   * @return A sorted list of {@link TagData} objects.
   * @throws Exception The exception.
   */
  public List<TagData> getTagCloudElements(TagCloud tagCloud) throws Exception;
}
