package blackboard.servlet.data.tagcloud.impl;

/**
 * Calculates the weight in a log10 scale.
 */
public class LogarithmicSizeTagCloudCompuationMethod extends TagCloudComputationMethodImpl {

  /**
   * Creates a new {@link LogarithmicSizeTagCloudCompuationMethod}
   * @param numSizes CSS font sizes available. For example if only four fonts css class (h1, h2, h3, h4), then it should be 4.
   * @param prefix Parameter for the font prefix that can be added. If null is passed there is no prefix.
   */
  public LogarithmicSizeTagCloudCompuationMethod(int numSizes, String prefix) {
    // Weights should be greater than 0, since log10 is undefined or infinite at or below zero.
    super(numSizes, prefix);
  }

  @Override
  protected Double scaleWeight(Double count) {
    // Weights of 0, the TagData default, give negative infinity here. Negative weights give NaN.
    return Math.log10(count);
  }
}
