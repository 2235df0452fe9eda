package blackboard.platform.email;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Loads the addresses email is sent to or from.
 */
public class EmailUserLoaderUtil
{
  private EmailUserLoaderUtil()
  {
  }

  /**
   * @return the name and email address of each enrolled, available member of the course
   */
  public static List<UserEmailView> loadByCourseId( Id courseId ) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "core/user/load.email.views.by.course" );
    // The columns are mapped through UserEmailView's annotations, so its fields must match what
    // the named query selects.
    query.addMap( AnnotationMappingFactory.getMap( UserEmailView.class ) );
    query.setValue( "courseId", courseId );
    query.run();
    return new QueryLoader<UserEmailView>().getResults( query );
  }

  /**
   * @return the configured system administrator (bbconfig.admin.email, named bbconfig.admin.name)
   */
  public static InternetAddress loadSystemAdminDesignateInternetAddress() throws AddressException,
    UnsupportedEncodingException
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    // Parsed leniently; a malformed configured admin address throws AddressException.
    InternetAddress address = new InternetAddress( config.getBbProperty( BbConfig.ADMIN_EMAIL ) );
    String name = config.getBbProperty( BbConfig.ADMIN_NAME );
    // A blank name leaves the bare address. The name is encoded as UTF-8, so non-ASCII names
    // survive in the header.
    if ( null != name && name.trim().length() > 0 )
    {
      address.setPersonal( name.trim(), "UTF-8" );
    }
    return address;
  }
}
