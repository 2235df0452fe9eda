package blackboard.platform.deployment;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.security.AccessException;
import blackboard.util.resolver.Resolver;

import java.sql.Connection;
import java.util.List;

/**
 * All deployable instruments need to implement this interface.
 *
 */
public interface DeployableInstrument extends Instrument
{
  /**
   * Options an instrument may offer on a deployment; getDeploymentOptions lists the allowed ones,
   * not their defaults.
   */
  public enum DeploymentOptions
  {
    ForbidAnonymousResponses, ForbidEmailLists, RequireUserAccount, AllowMultipleSubmissions, InstantSubmissions
  }

  /**
   * How duplicate recipient designations are judged: Person for per-recipient responses, Entity
   * when duplicates are not allowed.
   */
  public enum DuplicationTolerance
  {
    Person,
    Entity
  }

  public String getInstrumentPreviewPath();

  /**
   * Overload tied to one deployment, so the preview path can depend on that deployment's settings.
   */
  public String getInstrumentPreviewPath(Deployment deployment);
  
  public String getSubmissionDetailsPath(Deployment deployment);

  public String getReportingUrl();

  public String getSubmissionPath(Deployment deployment);

  /**
   * Returns the deployment options this instrument allows. This only defines which options
   * are allowed, and not what their defaults are.
   */

  public DeploymentOptions[] getDeploymentOptions();
  
  
  /*
   * Event handler methods for the deployment lifecycle.
   */
  public void handleDeploymentCreate(Deployment deployment, Connection c);

  /**
   * Lifecycle handlers receive the caller's connection so their work can share the caller's
   * transaction.
   */
  public void handleDeploymentStart(Deployment deployment, Connection c);

  public void handleDeploymentEnd(Deployment deployment, Connection c);

  /**
   * Receives the source deployment being copied, not the new copy.
   */
  public void handleDeploymentCopy(Deployment sourceDeployment, Connection c);

  public void handleDeploymentRemove(Deployment deployment, Connection c);

  /**
   * This method will return an enum of type DuplicationTolerance. This tells the framework
   * about how the instrument handles duplicate recipient designations. For example, if the deployment
   * is anonymous, then it doesn't matter if the recipient is on two different context hierarchies,
   * as the responses do not have to do with the recipient, but rather the entity associated to it. If 
   * this value is null, then it will use Person. If duplicates are not allowed, then the value must be
   * set to DuplicationTolerance.Entity. To allow duplicates, and the instrument is not anonymous 
   * then DuplicationTolerance.Person must be returned.
   */

  public DuplicationTolerance getDuplicationTolerance(Deployment deployment);

  public Id getWorkContextId();

  public String getLinkLabel();

  public boolean isCopyAllowed();

  public boolean isProxyDeploymentAllowed();
  
  /**
   * Returns the announcement to display to the user when they start the deployment on the
   * Create/Edit Deployment Screen.
   */

  public String getAnnouncement();

  public String getEmailSubject();

  public String getEmailMessage(Deployment deployment);

  public String getCourseAnnouncementSubject();

  public String getSystemAnnouncementSubject();

  public String getCourseAlert(Deployment deployment);

  /**
   * Overload that also takes the user's response, so the alert can reflect whether that user has
   * submitted.
   */
  public String getCourseAlert(Deployment deployment, Response userResponse);

  public String getMyBlackboardAlert(Deployment deployment);

  public String getMyBlackboardAlert(Deployment deployment, Response userResponse);

  /**
   * Builds one alert covering every deployment in the list for the given context.
   */
  public String getReportDistributionAlert(Id contextId, List<Deployment> currentDeployments);

  /**
   * This method returns all deployable instruments that are directly related to this instrument,
   * and that should be deployed whenever the parent is deployed.  Keep in mind that child instruments
   * cannot be created or edited directly.  Instead, it is expected that the two stages of the deployment
   * be managed by the parent page as both parent and child instrument details are needed to be displayed at 
   * the same time.
   */
  
  public List<DeployableInstrument> getChildInstruments();

  public BbResourceBundle getResourceBundle();

  /*
   * Retrieves the entitlement uid for this instrument that allows users
   * to view the instrument ready reports.
   */
  public String get360ViewEntitlement();

  /**
   * Returns an entitlement for accessing the context deployment list for a particular instrument.
   * If null is returned, then no entitlements exist.
   */
  public String getEntitlementUidForContextDeployment(DeploymentEntitlementType type);

  /**
   * Returns an entitlement for being able to see the list of submissions for a given
   * deployment. By default this would mimic getEntitlementUidForContextDeployment, but 
   * this allows for users who cannot create/edit deployments to be able to view (for example)
   * a deployment list created by another person.
   */
  
  public String getEntitlementUidForContextDeploymentSubmissions(DeploymentEntitlementType type)
      throws AccessException;

  /**
   * Returns an object permission id for accessing the context deployment list when the user is in the
   * context defined by the id passed in. Any Id must be a valid deployment collection key.
   * 
   * @param collectionKey
   */
  public String getEntitlementUidForWorkContext(DeploymentEntitlementType type, Id collectionKey);

  /**
   * Returns an entitlement for accessing this deployment. If null, then no entitlements exist.
   * 
   * @param id
   */
  public String getEntitlementUidForDeployment(DeploymentEntitlementType type, Id id);

  /*
   * Calls the instrument object resolvers to attach resolvers to a given context.
   */
  
  public void attachResolvers(Resolver externalContext);

  /*
   * Attaches resolvers to the current instrument context.
   */
  
  public void attachResolversToContext();
  
  /**
   * Handle used to find this instrument's deployments navigation entry.
   */
  public String getDeploymentsNavigationHandle();
}
