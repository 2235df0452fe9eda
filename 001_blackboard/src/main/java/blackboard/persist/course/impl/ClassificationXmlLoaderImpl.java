package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ClassificationXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the CLASSIFICATION element of course XML (as ClassificationXmlPersisterImpl writes it).
 */
public class ClassificationXmlLoaderImpl extends BaseXmlLoader implements ClassificationXmlLoader,
    ClassificationXmlDef
{
  @Override
  public Classification load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Any element other than CLASSIFICATION is rejected.
    if (!rootElement.getNodeName().equals("CLASSIFICATION"))
    {
      throw new IllegalArgumentException("Not a CLASSIFICATION element: " + rootElement.getNodeName());
    }
    // Only the id, batch uid and title come from XML; the parent and data source stay unset.
    Classification obj = new Classification();
    obj.setId(loadId(Classification.DATA_TYPE, rootElement));
    obj.setBatchUid(XmlUtil.getValueElementValue(rootElement, "BATCHUID"));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
    return obj;
  }

  @Override
  public Classification load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // Every failure is rethrown as a PersistenceException with the common parse message. This
      // includes the IllegalArgumentException for a wrong root element.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
