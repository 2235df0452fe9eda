package blackboard.servlet.data.tagcloud;

import blackboard.servlet.data.tagcloud.impl.TagCloudManagerImpl;

/**
 * Factory class for getting an instance of {@link TagCloudManager}
 */
public class TagCloudManagerFactory {

  /**
   * Creates a new {@link TagCloudManager}
   * @return The {@link TagCloudManager} instance.
   */
  public static final TagCloudManager getInstance() {
    // A new manager is built on every call. No instance is cached or shared.
    return new TagCloudManagerImpl();
  }
}
