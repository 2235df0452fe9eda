package blackboard.util.resolver;

/**
 * 
 * A ResolverComponent supplies the replacement values for one or more token keywords.
 * 
 * @see Resolver
 *
 */
public interface ResolverComponent
{
  /**
   * Shared "" value that implementations may return.
   */
  public static final String EMPTY_STRING = "";
  
  /**
   * @return String array containing set of keywords supported by this resolver
   */
  public String[] getKeys();

  /**
   * Given the target "method" and optional "attributes", returns the new string value.
   * 
   * @param method the targeted component of the keyword
   * @param attributes arrays of any arguments supporting the "target" keyword
   * @return the value to replace for the keyword
   */
  public String resolve(String method, String[] attributes);

}
