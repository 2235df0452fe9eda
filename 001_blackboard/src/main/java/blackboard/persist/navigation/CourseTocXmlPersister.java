/*
 * Declares how a single CourseToc is written into a caller-supplied DOM Document, returning the
 * Element created for it.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for CourseToc.
 * 
 */
public interface CourseTocXmlPersister extends Persister
{
  public static final String TYPE = "CourseTocXmlPersister";

  Element persist(CourseToc item, Document document) throws ValidationException, PersistenceException;
}
