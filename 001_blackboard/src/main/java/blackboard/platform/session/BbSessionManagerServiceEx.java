package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.session.impl.BbSessionImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An extension of the session manager with create, load, store and remove operations on sessions
 * and their stored keys.
 */
public interface BbSessionManagerServiceEx extends BbSessionManagerService
{

  /**
   * Marks this session as being authenticated.
   * <p>
   * This method is called by a successful login process to associate a changed user dataobject with the session.
   */
  public void authenticateSession(User user, BbSession session);


  /**
   * Removes all session values.
   */
  public void logoutSession(BbSession session);

  /**
   * Creates a new session object.
   */
  public BbSession createSession();


  /**
   * Saves and session layer context in the session object within the Servlet array
   */
  public void setSession(HttpServletRequest request, BbSession bbSession);


  /**
   * Creates and populates a session object based on an existing BbSession ID
   */
  public BbSessionImpl loadSession(String essId, boolean loadKeyData, boolean loadConfig) throws PersistenceException;


  /**
   * Removes a session
   */
  public void removeSession(BbSession session);

  /**
   * removes the session files for the specified session
   */
  public void removeSessionFiles(BbSession session);

  /**
   * Remove any keys associated with this session.
   */
  public void removeAllKeys(BbSession session);


  /**
   * Load keys from database into a key buffer
   * 
   * @param bbSession
   *          The session for which to retrieve keys
   */
  public Map<String, String> loadKeys(BbSessionImpl bbSession);


  /**
   * Stores a key into the session database.
   * 
   * @param keyName
   *          The key to store
   * @param keyValue
   *          The value with which to store
   */
  public void storeKey(String keyName, String keyValue, BbSessionImpl bbSession);


  /**
   * Removes a key from the session database.
   * 
   * @param name
   *          The key to remove
   */
  public void removeKey(BbSession session, String name);
  
  /**
  * Create the hash of the session ID.
  * 
  * @param session
  *          The session whose ID is hashed
  * @return The String representation of the hash
  */
 String generateSessionHash(BbSession session);

}
