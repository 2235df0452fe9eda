package blackboard.cms.metadata;

import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Loads the metadata of content system resources from a LOM document: one metadata object per
 * relation resource.
 */
public interface MetadataXmlLoader
{
  /**
   * Takes an already parsed element; the stream form below takes the document as bytes.
   */
  public List<BridelinMetadata> load(Element xmlDoc) throws IllegalArgumentException, PersistenceException;

  public List<BridelinMetadata> load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
