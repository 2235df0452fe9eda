/*
 * Declares loading one ButtonStyle from a DOM element or from an XML input stream; TYPE is the
 * name of this loader.
 */
package blackboard.persist.course;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

public interface ButtonStyleXmlLoader extends Loader
{
  public static final String TYPE = "ButtonStyleXmlLoader";

  public ButtonStyle load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public ButtonStyle load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
