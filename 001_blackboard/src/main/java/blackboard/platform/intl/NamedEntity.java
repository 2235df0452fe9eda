package blackboard.platform.intl;

/**
 * Interface for objects which have a person's name, e.g. a user's name or a contact.
 * 
 *
 */
public interface NamedEntity 
{
  /**
   * Returns the title
   * @return String
   */
  public String getTitle();
  
  /**
   * Returns the given name or first name
   * @return String
   */
  public String getGivenName();
  
  /**
   * Returns the family name or last name
   * @return String
   */
  public String getFamilyName();
  
  /**
   * Returns the middle name
   * @return String
   */
  public String getMiddleName();
  
  /**
   * Returns the other name
   * @return String
   */
  public String getOtherName();
  
  /**
   * Returns the suffix
   * @return String
   */
  public String getSuffix();

}
