package blackboard.servlet.data.tagcloud;

import blackboard.servlet.data.ngui.TagData;

import java.util.List;

/**
 * The {@link TagCloud} is a wrapper object for the {@link VisualTagCloudComputationMethod} and
 * a list of {@link TagData} objects. This object is needed within the
 * {@link TagCloudManager} to compute the visual weight of the
 * {@link TagData} objects.
 */
public class TagCloud {

  /**
   * List of {@link TagData} objects of the tag cloud. This is the list of tags to which the compuation method is applied.
   */
  private List<TagData> tagCloudElements;

  /**
   * {@link VisualTagCloudComputationMethod} to compute the visual weight of each {@link TagData} object within the tag cloud.
   */
  private VisualTagCloudComputationMethod method;

  /**
   * Creates a a new {@link TagCloud} object
   * @param method {@link VisualTagCloudComputationMethod} to compute the visual weight of each {@link TagData} object within the tag cloud.
   * @param tagCloudElements List of {@link TagData} objects of the tag cloud. This is the list of tags to which the compuation method is applied.
   */
  public TagCloud(VisualTagCloudComputationMethod method, List<TagData> tagCloudElements) {
    // Both arguments are stored as given without checks. The list is later reordered in place by
    // the manager.
    this.method = method;
    this.tagCloudElements = tagCloudElements;
  }

  /**
   * @return the tagCloudElements
   */
  public List<TagData> getTagCloudElements() {
    // This returns the stored list itself, so changes through it affect this cloud.
    return tagCloudElements;
  }

  /**
   * @return the method
   */
  public VisualTagCloudComputationMethod getMethod() {
    return method;
  }
}
