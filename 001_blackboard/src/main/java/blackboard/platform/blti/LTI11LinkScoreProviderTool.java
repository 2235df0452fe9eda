/*
 * Registers Basic LTI links as a gradebook score provider type, giving the content-handler handle
 * and its localized display name from the content_handlers bundle.
 */
package blackboard.platform.blti;

import blackboard.platform.gradebook2.BaseScoreProviderTool;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * LTI11LinkScoreProviderTool provides the implementation of GradableItem ScoreProvider.
 *
 *
 */
public class LTI11LinkScoreProviderTool extends BaseScoreProviderTool
{

  @Override
  public String getLocalizedTypeName()
  {
    return BundleManagerFactory.getInstance().getBundle("content_handlers").getString("resource/x-bb-blti-link.name");
  }

  @Override
  public String getHandle()
  {
    return "resource/x-bb-blti-link";
  }

}
