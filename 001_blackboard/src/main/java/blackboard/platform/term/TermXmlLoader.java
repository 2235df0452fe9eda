package blackboard.platform.term;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Loads terms from XML.
 */
public interface TermXmlLoader
  extends Loader
{
  /** type name used for Persisters and Loaders. */
  public final static String TYPE = "TermXmlLoader";

  /**
   * Loads a term from an Element.
   * @param termEntry
   * @return A Built Term
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public Term load(Element termEntry)
    throws IllegalArgumentException, PersistenceException;

  /**
   * Loads a term from an InputStream.
   * @param is
   * @return A Built Term
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public Term load(InputStream is)
    throws IllegalArgumentException, PersistenceException;

  /**
   * Loads a list of Terms from an Element.
   * @param termRoot
   * @return List of Built Terms
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public List<Term> loadList(Element termRoot)
    throws IllegalArgumentException, PersistenceException;

  /**
   * Loads a list of Terms from an InputStream.
   * @param is
   * @return List of Built Terms
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public List<Term> loadList(InputStream is)
    throws IllegalArgumentException, PersistenceException;
}
