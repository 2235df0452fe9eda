package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists {@link AvailabilityRule} data into XML (content, rule, and criteria data).
 *
 * @exclude
 */
public interface AvailabilityRuleXmlPersister extends Persister
{
  /**
   * Name for this persister type; no Default factory is declared here.
   */
  public static final String TYPE = "AvailabilityRuleXmlPersister";

  /**
   * Returns the rule's XML as an Element built for doc. A DOM element can be inserted only into
   * its own document unless it is imported or adopted.
   */
  public Element persist(AvailabilityRule rule, Document doc)  throws ValidationException, PersistenceException;
  
}
