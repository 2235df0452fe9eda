package blackboard.platform.blti;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Business layer for the persistence of content that point to Basic LTI 1.0
 * tools.
 * 
 * @see {@link BasicLTIContent}, {@link BasicLTILinkCredential}, and
 *      {@link GradableItem}
 * 
 */
public interface BasicLTIContentManager
{

  /**
   * Builds a BasicLTIContent from an XML string; the overload below takes an already parsed DOM
   * document.
   */
  public BasicLTIContent parseFromXML(String xml);

  /**
   * Same result as the string overload, for callers that already hold a parsed Document.
   */
  public BasicLTIContent parseFromXML(Document xml);

  /**
   * Load the requested BasicLTIContent
   * 
   * @param id
   * @return the {@link BasicLTIContent}
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BasicLTIContent loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Load the credentials for a Basic LTI Content. Assumes there is only one
   * credential per link
   * 
   * @param linkId
   *          the {@link Id} of the content object
   * @return the {@link BasicLTILinkCredential}
   * @throws KeyNotFoundException
   *           linkId does not exist
   * @throws PersistenceException
   */
  public BasicLTILinkCredential loadCredentialsForLink(Id linkId) throws KeyNotFoundException, PersistenceException;

  /**
   * Delete the credentials for a Basic LTI Content.
   * 
   * @param linkId
   *          the {@link Id} of the content object
   */
  public void deleteCredentialsForLink(Id linkId);

  /**
   * Delete a gradable item that might be associated with a Basic LTI link
   * through the LtiLinkId attribute
   * 
   * @param linkId
   */
  public void deleteGradableItem(Id linkId);

  /**
   * Return true if the content represents a Basic LTI content that also has an
   * associated {@link GradableItem}
   * 
   * @param content
   *          the {@link Content}
   * @return true if the content represents a Basic LTI content that also has an
   *         associated {@link GradableItem}
   */
  public boolean isGradableLink(Content content);

  /**
   * Load a list of {@link BasicLTIContent} by course id.
   * 
   * Will load nested
   * 
   * @param courseId
   * @return a list of {@link BasicLTIContent}
   */
  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId);

  /**
   * Load a list of {@link BasicLTIContent} by course id and domain.
   * 
   * @param courseId
   * @param domain
   * @return a list of {@link BasicLTIContent}
   */
  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain);

  /**
   * Count the {@link BasicLTIContent} by course id and domain.
   * 
   * @param courseId
   * @param domain
   * @return the count of {@link BasicLTIContent}
   */
  public int loadCountByCourseIdAndDomain(Id courseId, String domain);

  /**
   * Save a {@link BasicLTIContent} and its {@link BasicLTILinkCredential}.
   * 
   * @see {@link #saveCredentials(Id, String, BasicLTILinkCredential)}
   * 
   * @param basicLTIContent
   *          the {@link BasicLTIContent}
   * @param credential
   *          the {@link BasicLTILinkCredential}
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  public void save(BasicLTIContent basicLTIContent, BasicLTILinkCredential credential) throws PersistenceException,
      ValidationException;

  /**
   * save a {@link BasicLTIContent}, its {@link BasicLTILinkCredential} and the
   * related {@link GradableItem}
   * 
   * @param basicLTIContent
   *          the {@link BasicLTIContent}
   * @param credential
   *          the {@link BasicLTILinkCredential}
   * @param gradableItem
   *          the {@link GradableItem}
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  public void save(BasicLTIContent basicLTIContent, BasicLTILinkCredential credential, GradableItem gradableItem)
      throws PersistenceException, ValidationException;

  /**
   * Save the {@link BasicLTILinkCredential} separately from the
   * {@link BasicLTIContent} on which they reside.
   * 
   * @param linkId
   *          the {@link Id} of the LTI content
   * @param key
   *          the BltiLink key
   * @param credential
   *          the {@link BasicLTILinkCredential}
   */
  @Transaction
  public void saveCredentials(Id linkId, String key, BasicLTILinkCredential credential);
  
  /**
   * Save the {@link BasicLTILinkCredential}
   * 
   * @param credential
   */
  public void saveCredentials(BasicLTILinkCredential credential);

}
