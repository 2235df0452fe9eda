/*
 * Getters for a reminder's sender, subject, message texts and contact-notification flag.
 */
package blackboard.platform.deployment;

public interface DeployableReminder
{
  public String getFromAddress();

  public String getSubject();

  public String getFormattedMessage();

  public String getInstLinkMessage();

  public boolean isNotifyDeploymentContacts();
}
