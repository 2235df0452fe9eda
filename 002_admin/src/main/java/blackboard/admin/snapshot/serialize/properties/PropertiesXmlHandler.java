package blackboard.admin.snapshot.serialize.properties;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.properties.PropertiesXmlDef;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.persist.datasource.DataSourceLoader;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.base.NestedRuntimeException;
import blackboard.persist.PersistenceException;
import blackboard.platform.StatusCode;
import blackboard.platform.datasource.DataSourceManagerFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;

import org.xml.sax.Attributes;

/**
 * PropertiesXmlHandler is responsible for loading properties related to
 * understanding the various data source contents being pulled in a snapshot.
 * At the moment, the only property involved is <i>integrationId</i>, which is
 * used to load the integration and its data source.
 *
 */
public class PropertiesXmlHandler extends XmlHandler implements PropertiesXmlDef
{
  /** integrationId property: the GLCID used to load the integration and its data source. */
  public static final String INTEGRATION_ID = "integrationId";
  public static final String XML_REGISTRY = "properties";

  /** Simple XmlHandler Overrides **/
  private String _activeElement;

  /** Retain current values of Attributes */
  private Attributes _activeAttributes;

  /*
  * (non-Javadoc)
  *
  * @see blackboard.admin.snapshot.serialize.XmlHandler#init
  *      (Authority)
  */
  @Override
  public void init(Authority authority)
  {
    super.init(authority);
  }

  /*
  * (non-Javadoc)
  *
  * @see blackboard.admin.snapshot.serialize.XmlHandler#startElement
  *      (String, String, String)
  */
  @Override
  public void startElement(String uri, String localName, String name, Attributes atts)
  {
    _activeElement = name.toLowerCase();
    _activeAttributes = atts;
  }

  /*
  * (non-Javadoc)
  *
  * @see blackboard.admin.snapshot.serialize.XmlHandler#endElement
  *      (String, String, String)
  */
  @Override
  public IAdminObject endElement(String uri, String local, String name)
  {
    super.endElement(uri, local, name);

    return null;
  }

  /**
  * Marshals every element to a string, and that will be unmarshalled based on
  * their content value.
  */
  @Override
  public void characters(char[] ch, int start, int length)
  {
    if (_activeElement == null)
      return;

    if (_activeElement.equalsIgnoreCase(INTEGRATION_ID))
    {
      /* Further Buffer the characters */
      String value = super.updateCharacterBuffer(ch, start, length).trim();

      /*
      * Load the integration for the given GLCID, then the datasource it refers to.
      */
      if (value != null && !value.equals("")) {
        LmsIntegration integration = null;
        try {
          // Looks the integration up by the GLCID text read from the integrationId element.
          integration = LmsIntegrationManagerFactory.getInstance().getIntegrationByGlcId(value);
          if (null == integration) { // don't attempt the following
            throw new IntegrationException("integration could not be found");
          }
          // The extension lookup runs before the integration is stored, so an unsupported
          // connector type aborts before the context is set.
          IntegrationUtils.getIntegrationExtensionForConnectorType(
                  integration.getConnectorType());
          IntegrationImportContext.getInstance().setIntegration(integration);
        }
        catch (IntegrationException ie) {
          // Marks the snapshot as aborting before rethrowing, so the failure stops the run rather
          // than only this element.
          _authority.setStatus(StatusCode.ABORTING);
          // A logger failure is swallowed so the original integration error is still the one
          // rethrown.
          try { /* logger */
            _authority.getLogger().logError("Problem encountered initializing integration. Provided glcid = " + value,
                    ie);
          }
          catch (SnapshotException se) {
          }
          throw new NestedRuntimeException(ie);
        }
        try {
          // The data source is resolved from the integration's id to its batch uid, then reloaded
          // as an admin DataSource.
          String dataSourceBatchUid = DataSourceManagerFactory.getInstance().getDataSourceData(integration.getDataSourceId()).get("batchUid");
          DataSourceLoader dLoader = DataSourceLoader.Default.getInstance();
          DataSource dataSrc = dLoader.loadByBatchUid(dataSourceBatchUid);

          _authority.setDataSource(dataSrc);
        }
        catch (PersistenceException e) { /* logger */
          // Same abort-then-rethrow handling as above, for a missing data source.
          _authority.setStatus(StatusCode.ABORTING);
          try {
            _authority.getLogger().logError("Datasource not found for integration glcid = " + value + "; ", e);
          }
          catch (SnapshotException se) {
          }

          throw new NestedRuntimeException(e);
        }
      }
    }
  }

  /**
   * Release functionality
   * 
   * @see blackboard.admin.snapshot.serialize.XmlHandler#release()
   */
  @Override
  public void release() {
    // nothing to do here
  }

}
