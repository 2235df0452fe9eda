package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Loads {@link AvailabilityRule} data from XML (content, rule, and criteria data) 
 * into new {@link AvailabilityRule} objects.
 *
 * @exclude
 */

public interface AvailabilityRuleXmlLoader extends Loader
{
  /**
   * Name for this loader type; no Default factory is declared here, unlike the database loaders.
   * Both load methods declare the unchecked IllegalArgumentException next to PersistenceException.
   */
  public static final String TYPE = "AvailabilityRuleXmlLoader";
  
  /**
   * Loads an {@link AvailabilityRule} from XML
   * 
   * @param xml the xml to load from
   * @return an {@link AvailabilityRule}
   */
  public AvailabilityRule load(Element xml) throws IllegalArgumentException, PersistenceException;
  
  /**
   * Loads an {@link AvailabilityRule} from XML
   * 
   * @param xmlStream the xml stream to load from
   * @return an {@link AvailabilityRule}
   */
  public AvailabilityRule load(InputStream xmlStream) throws IllegalArgumentException, PersistenceException;
}
