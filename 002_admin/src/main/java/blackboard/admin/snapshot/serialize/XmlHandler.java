package blackboard.admin.snapshot.serialize;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.util.ConversionUtility;

/**
 * The XmlHandler prototype base. IXmlHandler could be implemented directly,
 * but one could also extend this abstract class.
 *
 */
public abstract class XmlHandler
  implements IXmlHandler
{
  /** The StringBuffer instance which will be appended to as portions of the buffer are acquired */
  protected StringBuffer _charBuffer = new StringBuffer();

  /** The ConversionUtility instance used when converting element texts. */
  protected ConversionUtility _cvUtility;

  /** The controller that maintains the operational limitations of the import */
  protected Authority _authority;

  /**
   * Initializes the base utilities for processing such requirements as data conversion
   * @param authority The controller that maintains the operational limitations of the import
   */
  public void init(Authority authority)
  {
    _cvUtility = new ConversionUtility(authority.getConfigurationManager());
    _authority = authority;
  }

  /**
   * Updates the character buffer according the character stream that was acquired
   * @param ch The array of characters that must be examined
   * @param start The position at which point we can acquire all data as a character array from
   * @param length The total number of array entries or characters within the loose char array
   * @return The character buffer that was concatenated to
   */
  protected String updateCharacterBuffer(char[] ch, int start, int length)
  {
    // Character data can arrive in several chunks, so each call appends and returns all text
    // collected for the element so far.
    String value = new String(ch, start, length);

    _charBuffer.append(value);

    return _charBuffer.toString();
  }

  /**
   * Handles the end element routine (</>). Re-initializes the buffer and returns the
   * constructed object, if any.
   * @param uri The NS of the element
   * @param localName The local name of the element of interest
   * @param qName The qualified name of the element
   * @return The constructed object from the xml at element depth; this base implementation returns NULL.
   */
  public IAdminObject endElement(String uri, String localName, String qName) {
    // The buffer is replaced at each element end so text does not leak into the next element;
    // subclasses that override this should do the same.
    _charBuffer = new StringBuffer();
    return null;
  }

}
