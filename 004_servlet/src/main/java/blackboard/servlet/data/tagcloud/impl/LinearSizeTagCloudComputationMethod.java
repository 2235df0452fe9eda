package blackboard.servlet.data.tagcloud.impl;

/**
 * Calculates the weight in linear scale.
 */
public class LinearSizeTagCloudComputationMethod extends TagCloudComputationMethodImpl {

  /**
   * Creates a new {@link LinearSizeTagCloudComputationMethod}
   * @param numSizes CSS font sizes available. For example if only four fonts css class (h1, h2, h3, h4), then it should be 4.
   * @param prefix Parameter for the font prefix that can be added. If null is passed there is no prefix.
   */
  public LinearSizeTagCloudComputationMethod(int numSizes, String prefix) {
    // numSizes must be positive so that the step width in the base class is finite.
    super(numSizes, prefix);
  }

  @Override
  protected Double scaleWeight(Double count) {
    // Weights are used unchanged, so font groups are spaced evenly by raw weight.
    return count;
  }
}
