package blackboard.xml;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JAXBUtil
{
  /**
   * Only static methods; it is not meant to be instantiated.
   */
  private JAXBUtil() { }
  
  /**
   * Deserializes XML to Java object via JAXB.
   * @param classesToBeBound Java classes to be recognized by JAXB context; must not be null or empty
   * @param xmlFile xml file to deserialize Java objects from
   * @return the object deserialized from the XML file
   * @throws JAXBException if problem occurs while unmarshalling
   */
  public static Object unmarshall(Class<?>[] classesToBeBound, File xmlFile) throws JAXBException
  {
    // An empty array is rejected as well as null.
    if (classesToBeBound == null || classesToBeBound.length == 0) {
      throw new IllegalArgumentException("Java classes to be recognized by JAXBContext cannot be NULL");
    }

    // Only null is checked here; whether the file exists is left to the unmarshaller.
    if (xmlFile == null) {
      throw new IllegalArgumentException("File that contains XML representation of Java object is NULL or does not exist");
    }

    // A new JAXBContext is built on every call; nothing is cached between calls.
    JAXBContext jaxBContext = getJaxBContext(classesToBeBound);
    Unmarshaller unmarshaller = jaxBContext.createUnmarshaller();

    return unmarshaller.unmarshal(xmlFile);
  }

  /**
   * Serializes Java object as XML via JAXB.
   * @param classesToBeBound Java classes to be recognized by JAXB context; must not be null or empty
   * @param xmlObject JAXB bound XML Object
   * @param xmlFile output file for serialized XML content
   * @throws JAXBException if problem occurs while marshalling
   */
  public static void marshall(Class<?>[] classesToBeBound, Object xmlObject, File xmlFile) throws JAXBException
  {
    if (classesToBeBound == null || classesToBeBound.length == 0) {
      throw new IllegalArgumentException("Java classes to be recognized by JAXBContext cannot be NULL");
    }

    if (xmlObject == null) {
      throw new IllegalArgumentException("JAXB bound XML Object to be deserialized cannot be NULL");
    }

    if (xmlFile == null) {
      throw new IllegalArgumentException("File that would contain XML representation of Java object is NULL or does not exist");
    }

    JAXBContext jaxBContext = getJaxBContext(classesToBeBound);
    Marshaller marshaller = jaxBContext.createMarshaller();
    // Output is indented with line breaks instead of being written on a single line.
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 
    marshaller.marshal(xmlObject, xmlFile);
  }

  private static JAXBContext getJaxBContext(Class<?>[] classesToBeBound) throws JAXBException
  {
    // The context knows only the classes passed in and whatever JAXB reaches from them.
    return JAXBContext.newInstance(classesToBeBound);
  }
}
