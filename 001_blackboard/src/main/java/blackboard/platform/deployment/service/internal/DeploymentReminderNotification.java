package blackboard.platform.deployment.service.internal;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Tells the deployment's contacts that a reminder was sent: each contact with an e-mail address gets
 * the reminder's subject and message, resolved for the deployment only.
 */
public class DeploymentReminderNotification extends DeploymentNotification
{
  private final String _subject;
  private final String _messageTemplate;
  private final String _instrumentLinkText;

  public DeploymentReminderNotification( Deployment deployment, String subject, String messageTemplate,
                                         String instrumentLinkText )
  {
    super( deployment );
    _subject = subject;
    _messageTemplate = messageTemplate;
    _instrumentLinkText = instrumentLinkText;
  }

  @Override
  public void send() throws Exception
  {
    Deployment deployment = getDeployment();
    // Resolved once, without a response, so every contact gets the same text. With a null url, the
    // instrument link expression gives no link.
    String subject = MessageDisplayUtil.displayTitle( _subject, deployment, null );
    String message = MessageDisplayUtil.displayMessage( _messageTemplate, _instrumentLinkText, null, deployment, null );

    // Contacts are loaded at send time, not at construction.
    List<DeploymentContact> contacts = new SimpleDAO<DeploymentContact>( DeploymentContact.class )
    {
      List<DeploymentContact> loadByDeploymentId( Id deploymentId )
      {
        SimpleSelectQuery q = new SimpleSelectQuery( getDAOSupport().getMap() );
        q.addWhere( "deploymentId", deploymentId );
        return getDAOSupport().loadList( q );
      }
    }.loadByDeploymentId( deployment.getId() );
    for ( DeploymentContact contact : contacts )
    {
      User user = contact.getUser();
      // Contacts without a user, or with an empty address, are skipped and not reported.
      if ( user != null && StringUtil.notEmpty( user.getEmailAddress() ) )
      {
        // Each contact gets a separate mail from the default sender. An exception from one send
        // leaves the loop, so later contacts get none.
        DeploymentMailUtil.sendRawEmail( DeploymentMailUtil.getDefaultFromEmailAddress(), user.getEmailAddress(), subject,
                                         message );
      }
    }
  }
}
