package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.platform.common.instrument.AbstractInstrumentContextHandler;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentUrlManager;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.platform.deployment.service.InstrumentManagerFactory;
import blackboard.util.UrlUtil;

/**
 * The platform's urls of deployments: the submission path of the deployed instrument, with the
 * deployment (and response, course) the instrument context handler reads from the request. Without
 * a deployed instrument there is no url (null), and messages show no link.
 */
public class DeploymentUrlManagerImpl implements DeploymentUrlManager
{
  private static final String COURSE_PARAM_NAME = "course_id";

  @Override
  public String getEmailUrl( Deployment deployment, Response response )
  {
    // E-mail urls are always absolute. The response id is added only when there is a submission
    // url; otherwise null is returned.
    String url = getSubmissionUrl( deployment, true );
    if ( url != null && response != null )
    {
      url = UrlUtil.addParameterToUrl( url, AbstractInstrumentContextHandler.RESPONSE_PARAM_NAME,
                                       response.getId().toExternalString(), true );
    }
    return url;
  }

  @Override
  public String getSystemAnnouncementUrl( Deployment deployment )
  {
    return getSubmissionUrl( deployment, true );
  }

  @Override
  public String getCourseAnnouncementUrl( Deployment deployment, Id courseId, boolean absolute )
  {
    // Only course announcement urls let the caller choose between a relative and an absolute url.
    String url = getSubmissionUrl( deployment, absolute );
    if ( url != null && courseId != null )
    {
      url = UrlUtil.addParameterToUrl( url, COURSE_PARAM_NAME, courseId.toExternalString(), true );
    }
    return url;
  }

  private String getSubmissionUrl( Deployment deployment, boolean absolute )
  {
    // The deployment must not be null. A type without a manager, an unknown instrument key or a
    // null submission path each give null.
    InstrumentManager mgr = InstrumentManagerFactory.getInstance( deployment.getInstrumentType() );
    DeployableInstrument instrument = ( mgr == null ) ? null
        : (DeployableInstrument) mgr.loadByInstrumentKey( deployment.getDeploymentCollectionKey(), null );
    String path = ( instrument == null ) ? null : instrument.getSubmissionPath( deployment );
    if ( path == null )
    {
      return null;
    }
    // The deployment id is added before the url is made absolute, so both forms carry it.
    String url = UrlUtil.addParameterToUrl( path, AbstractInstrumentContextHandler.DEPLOYMENT_PARAM_NAME,
                                            deployment.getId().toExternalString(), true );
    return absolute ? UrlUtil.calculateFullUrl( url ) : url;
  }
}
