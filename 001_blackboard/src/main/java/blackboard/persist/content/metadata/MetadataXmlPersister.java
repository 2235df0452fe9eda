package blackboard.persist.content.metadata;

import blackboard.data.ValidationException;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Metadata XML data store persister interface.
 */
public interface MetadataXmlPersister extends Persister
{
  /** The type of this persistence interface. */
  public final static String TYPE =
    "MetadataXmlPersister";

  /**
   * Store values from the given object in the XML document, creating it if new.
   *
   * @param target  The {@link Metadata} object to persist to the data store.
   * @param hDoc Owner document used to create elements.
   *
   * @throws ValidationException Problem validating object before persisting it.
   * @throws PersistenceException Problem persisting object.
   */
  public abstract Element persist( Metadata target, Document hDoc )
    throws ValidationException, PersistenceException;

}
