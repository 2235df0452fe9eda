/*
 * Declares loading one Classification from a DOM element or from an XML input stream; TYPE is the
 * name of this loader.
 */
package blackboard.persist.course;

import blackboard.data.course.Classification;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

public interface ClassificationXmlLoader extends Loader
{
  public static final String TYPE = "ClassificationXmlLoader";

  public Classification load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public Classification load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
