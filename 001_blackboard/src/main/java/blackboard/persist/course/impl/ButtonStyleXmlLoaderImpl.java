package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ButtonStyleXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the BUTTON element of course XML (as ButtonStyleXmlPersisterImpl writes it).
 */
public class ButtonStyleXmlLoaderImpl extends BaseXmlLoader implements ButtonStyleXmlLoader, ButtonStyleXmlDef
{
  @Override
  public ButtonStyle load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Any element other than BUTTON is rejected.
    if (!rootElement.getNodeName().equals("BUTTON"))
    {
      throw new IllegalArgumentException("Not a BUTTON element: " + rootElement.getNodeName());
    }
    ButtonStyle obj = new ButtonStyle();
    obj.setId(loadId(ButtonStyle.DATA_TYPE, rootElement));
    String type = XmlUtil.getValueElementValue(rootElement, "TYPE");
    // If TYPE or SHAPE is missing, the value set by new ButtonStyle() is kept.
    if (type != null)
    {
      obj.setType(ButtonStyle.Type.fromExternalString(type));
    }
    String shape = XmlUtil.getValueElementValue(rootElement, "SHAPE");
    if (shape != null)
    {
      obj.setShape(ButtonStyle.Shape.fromExternalString(shape));
    }
    obj.setTextColor(XmlUtil.getValueElementValue(rootElement, "TEXTCOLOR"));
    obj.setName(XmlUtil.getValueElementValue(rootElement, "NAME"));
    obj.setDescription(XmlUtil.getValueElementValue(rootElement, "DESCRIPTION"));
    return obj;
  }

  @Override
  public ButtonStyle load(InputStream is) throws IllegalArgumentException, PersistenceException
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
