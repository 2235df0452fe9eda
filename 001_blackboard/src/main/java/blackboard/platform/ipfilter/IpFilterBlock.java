package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.user.UserDbLoader;
import java.util.Calendar;

/**
 * A record that a user was turned away by an IP filter from an address.
 */
@Table( "ip_filter_block" )
public class IpFilterBlock extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( IpFilterBlock.class );

  @Column( "users_pk1" )
  @RefersTo( User.class )
  private Id _userId;

  @Column( "ip_address" )
  private String _ipAddress;

  @Column( "dtcreated" )
  private Calendar _dateCreated = Calendar.getInstance();

  /**
   * Not a mapped column; 1 for a single block, replaced by the count when blocks are grouped per
   * user and address.
   */
  private int _numBlocksForUser = 1;

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress( String ipAddress )
  {
    _ipAddress = ipAddress;
  }

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated( Calendar dateCreated )
  {
    _dateCreated = dateCreated;
  }

  public int getNumBlocksForUser()
  {
    return _numBlocksForUser;
  }

  public void setNumBlocksForUser( int numBlocksForUser )
  {
    _numBlocksForUser = numBlocksForUser;
  }

  /**
   * @return the user's name and user name, e.g. "Jane Doe (jdoe)"; empty when the user is gone
   */
  public String getFormattedUserName()
  {
    try
    {
      // Reads the database on every call; a user that cannot be loaded gives "" rather than an
      // exception.
      User user = UserDbLoader.Default.getInstance().loadById( _userId );
      // trim() drops the stray space when a name part is empty, e.g. given "" and family "Doe"
      // gives "Doe (jdoe)".
      return ( user.getGivenName() + " " + user.getFamilyName() ).trim() + " (" + user.getUserName() + ")";
    }
    catch ( PersistenceException e )
    {
      return "";
    }
  }
}
