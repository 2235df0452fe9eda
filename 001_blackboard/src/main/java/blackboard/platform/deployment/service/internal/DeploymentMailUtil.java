package blackboard.platform.deployment.service.internal;

import blackboard.data.ValidationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentUrlManager;
import blackboard.platform.deployment.service.DeploymentUrlManagerFactory;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.deployment.util.DeploymentResolver;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.platform.email.AddressUtil;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

/**
 * Utility class for deployment email management.
 */
public class DeploymentMailUtil 
{
  private static final String BB_ADMIN_EMAIL_KEY = "bbconfig.admin.email";
  
  /**
   * The from address must come from the deployment itself. Unlike sendEmail, there is no fallback
   * to the configured admin address, and a missing address throws.
   */
  public static DeploymentReport deployToEmail(Deployment deployment,
      Instrument instrument, List<Response> responses)
  {
    DeploymentReport errors = null;
    // For email the from is required
    if (StringUtil.isEmpty(deployment.getEmailFrom()))
    {
      throw new DeploymentException("From address not available. Cannot deploy to email.");
    }

    String subject = deployment.getEmailSubject();
    String fromEmailAddress = deployment.getEmailFrom();
    String message = deployment.getEmailMessage();
    
    errors = sendEmail(deployment, instrument, responses, fromEmailAddress,
                       subject, message, true, deployment.getEmailInstLinkMessage());                                      	
    
    return errors;

  }
  
  /**
   * Sends one email per response and returns the deployment's own report object, filled in as it
   * goes. A null or empty response list sends nothing and returns the report unchanged.
   */
  public static DeploymentReport sendEmail(Deployment deployment, Instrument instrument, List<Response> responses,
                                           String fromEmailAddress, String subject, String messageTemplate, 
                                           boolean notifyDeploymentContacts, String instrumentLinkText)
  {
    DeploymentReport errors = deployment.getErrors();
    if (null != responses && !responses.isEmpty())
    {
      // An empty from address falls back to the admin email in the Blackboard properties; an
      // invalid one aborts the whole batch before any send.
      if (StringUtil.isEmpty(fromEmailAddress))
        fromEmailAddress = getDefaultFromEmailAddress();
      
      // Validate email address
      if (!AddressUtil.isValidAddress(fromEmailAddress)) 
      {
        errors.setIsEmailNotificationAborted(true);
        return errors;
      }

      // Set up the resolvers once for the whole email batch.
      DeploymentResolver deploymentResolver = new DeploymentResolver(deployment);
      // The resolvers are attached to the context before the loop, so placeholder substitution in
      // each message can use deployment and instrument values.
      Resolver.attachResolverToContext(deploymentResolver);
      InstrumentResolver instrumentResolver = new InstrumentResolver(instrument, deployment.getContextId());
      Resolver.attachResolverToContext(instrumentResolver);

      for (Response response: responses)
      {
        sendResponseEmail(deployment, fromEmailAddress, subject, messageTemplate, errors, response, instrumentLinkText);
        // The abort flag is set when the mail provider is missing or authentication fails.
        // Stopping here skips the remaining recipients, who would fail the same way.
        if (errors.getIsEmailNotificationAborted()) 
        {
          break;
        }
      }
      
      // Deployment contacts are notified only when asked for and only when the batch was not
      // aborted.
      if (notifyDeploymentContacts && !errors.getIsEmailNotificationAborted()) 
      {
        DeploymentNotification notification = new DeploymentReminderNotification(deployment, subject, 
                                                                                 messageTemplate, instrumentLinkText);
        DeploymentMailUtil.sendNotification(notification);
      }
    }

    return errors;
  }

  
  /**
   * Returns the default from email address defined in the Blackboard configuration properties.
   * @return The default from email address.
   */
  protected static String getDefaultFromEmailAddress()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperties().getProperty(BB_ADMIN_EMAIL_KEY);
  }  

  /**
   * Sends an email for the deployment to the response.
   *
   * @param deployment The deployment.
   * @param fromEmailAddress The from email address.
   * @param subject The subject of the email.
   * @param messageTemplate The email message template.
   * @param errors The errors object.
   * @param response The response.
   * @param instrumentLinkText The text of the link embedded in the deployment message.
   */
  private static void sendResponseEmail(Deployment deployment, String fromEmailAddress, String subject,
                                        String messageTemplate, DeploymentReport errors, Response response,
                                        String instrumentLinkText) {
    
    // Skip responses that have already been received
    boolean skipEmail = response.getStatus().equals(Response.Status.Received);
    // Recipients whose response is already Received get no reminder and are not recorded in the
    // report.
    if (skipEmail) {
      return;
    }
    
    // Validate bbMail can access response e-mail
    String emailAddress = response.getEmailAddress();
    // A missing address is reported by person name, since there is no address to record.
    if (StringUtil.isEmpty(emailAddress)) {
      errors.addFailedRecipient(response.getPersonName());
      return; // no email address for recipient
      }
    if (!AddressUtil.isValidAddress(emailAddress)) {
      errors.addInvalidEmailAddress(emailAddress);
      return; // bad email address
    }
    
    DeploymentUrlManager depUrlMgr = DeploymentUrlManagerFactory.getInstance();
    String url = depUrlMgr.getEmailUrl(deployment, response);
    String resolvedSubject = MessageDisplayUtil.displayTitle(subject,  deployment, response);
    String message = MessageDisplayUtil.displayMessage(messageTemplate, instrumentLinkText, url, deployment, response);
    String emailPersonName = response.getPersonName() == null ? "" : 
                               " (" + response.getPersonName() + ")";
    String formattedEmailAddress = emailAddress + emailPersonName;
    
    try {
      // Send the email message using the BbMail email manager class
      sendRawEmail(fromEmailAddress, emailAddress, resolvedSubject, message);
      errors.addSuccessEmailAddress(formattedEmailAddress);
      
    } catch (Exception e) {
      // Every failed send is recorded; only provider and authentication failures abort the batch.
      // Validation failures are recorded but not logged.
      errors.addFailedEmailAddress(formattedEmailAddress);
      // If the server's not listening then stop all this.
      if (e instanceof NoSuchProviderException ||
          e instanceof AuthenticationFailedException)
      {
        errors.setIsEmailNotificationAborted(true);
      }
      else if (!(e instanceof ValidationException)) {
        LogServiceFactory.getInstance().logError("Could not send an email for deployment " + deployment.getId(), e);
      }
    }
  }
  
  /**
   * Sets up & sends the email message using the BbMail email manager class
   * @param fromEmailAddress String
   * @param toEmailAddress String
   * @param subject String
   * @param message String
   * @throws javax.mail.MessagingException
   * @throws ValidationException
   */
  protected static void sendRawEmail(String fromEmailAddress, String toEmailAddress,
                                  String subject, String message)
      throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    // Without this call a copy would also go to the from address.
    mail.doNotBccSender();  // Otherwise a copy gets sent to the from address!
    mail.setTo(toEmailAddress);
    mail.setFrom(fromEmailAddress);
    mail.setSubject(subject);
    mail.setBody(message);
    mail.send();
  }

  /**
   * Sends a notification for the deployment.
   * Any failure is logged and not rethrown.
   *
   * @param notification The deployment notification
   */
  public static void sendNotification(DeploymentNotification notification)
  {
    // Notification failures are logged and swallowed so they do not affect the emails already
    // sent.
    try {
      notification.send();
    } catch (Exception e) {
      //Should not throw an exception but log for notifications
      //make sure that none of these steps affect the email sending
      LogServiceFactory.getInstance().logError("Unexpected exception while sending notifications", e);
    }
  }
}
