/*
 * Declares how a single CourseToc is read from XML, from either a DOM Element or an InputStream.
 * There is no list form.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseToc;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The persistence service loader interface for CourseToc.
 * 
 */
public interface CourseTocXmlLoader extends Loader
{
  public static final String TYPE = "CourseTocXmlLoader";

  CourseToc load(Element node) throws IllegalArgumentException, PersistenceException;
  CourseToc load(InputStream istream) throws IllegalArgumentException, PersistenceException;
}
