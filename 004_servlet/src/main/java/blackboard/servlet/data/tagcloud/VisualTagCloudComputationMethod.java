package blackboard.servlet.data.tagcloud;

import blackboard.servlet.data.ngui.TagData;

import java.util.List;

/**
 * Provides the method to compute the visual weight of {@link TagData} objects of a tag cloud.
 */
public interface VisualTagCloudComputationMethod {

  /**
   * Calculates the visual weight of {@link TagData} objects of a tag cloud.
   * @param elements List of {@link TagData} objects where the visual weight is calculated.
   * @throws Exception
   */
  void computeVisualWeigt(List<TagData> elements) throws Exception;
}
