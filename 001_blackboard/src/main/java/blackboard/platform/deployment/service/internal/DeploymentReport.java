package blackboard.platform.deployment.service.internal;

import blackboard.platform.deployment.Deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of delivering a deployment: the e-mail addresses it was sent to, those that failed or
 * were invalid, and the courses and organizations it was announced in.
 */
public class DeploymentReport
{
  private final Deployment _deployment;
  /**
   * The lists are created once and never replaced. Getters return them directly, so callers see
   * and can change the live lists. Entries keep call order, and duplicates stay.
   */
  private final List<String> _successEmailAddresses = new ArrayList<String>();
  private final List<String> _failedEmailAddresses = new ArrayList<String>();
  private final List<String> _invalidEmailAddresses = new ArrayList<String>();
  private final List<String> _failedRecipients = new ArrayList<String>();
  private final List<String> _successfulCourseOrgNames = new ArrayList<String>();
  /**
   * False until a caller sets it.
   */
  private boolean _emailNotificationAborted;

  public DeploymentReport( Deployment deployment )
  {
    _deployment = deployment;
  }

  public Deployment getDeployment()
  {
    return _deployment;
  }

  public void addSuccessEmailAddress( String emailAddress )
  {
    _successEmailAddresses.add( emailAddress );
  }

  public void addFailedEmailAddress( String emailAddress )
  {
    _failedEmailAddresses.add( emailAddress );
  }

  /**
   * Records a recipient who could not be sent to at all (for instance one without an e-mail
   * address), by name.
   */
  public void addFailedRecipient( String recipientName )
  {
    _failedRecipients.add( recipientName );
  }

  public List<String> getFailedRecipients()
  {
    // Holds names, unlike the other lists, which hold addresses.
    return _failedRecipients;
  }

  public void addInvalidEmailAddress( String emailAddress )
  {
    _invalidEmailAddresses.add( emailAddress );
  }

  public List<String> getSuccessEmailAddresses()
  {
    return _successEmailAddresses;
  }

  public List<String> getFailedEmailAddresses()
  {
    return _failedEmailAddresses;
  }

  public List<String> getInvalidEmailAddresses()
  {
    return _invalidEmailAddresses;
  }

  /**
   * @return the titles of the courses and organizations the deployment was announced in; callers add
   *         to it
   */
  public List<String> getSuccessfulCourseOrgNames()
  {
    return _successfulCourseOrgNames;
  }

  public boolean getIsEmailNotificationAborted()
  {
    return _emailNotificationAborted;
  }

  public void setIsEmailNotificationAborted( boolean aborted )
  {
    _emailNotificationAborted = aborted;
  }
}
