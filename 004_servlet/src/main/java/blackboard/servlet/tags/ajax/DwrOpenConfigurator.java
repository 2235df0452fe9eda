package blackboard.servlet.tags.ajax;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.directwebremoting.Container;
import org.directwebremoting.extend.Configurator;
import org.directwebremoting.impl.DwrXmlConfigurator;

/**
 * Configures the remoting servlet of the platform's web application (/dwr_open/*) from the platform directory's
 * config/internal/dwr-open.xml, the file Deployer copies into each plug-in's web application as WEB-INF/dwr.xml.
 */
public class DwrOpenConfigurator implements Configurator
{
  public static final String DWR_OPEN_XML = "config/internal/dwr-open.xml";

  @Override
  public void configure( Container container )
  {
    // The file name is resolved against the platform directory returned by the configuration
    // service.
    File file = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), DWR_OPEN_XML );
    try ( InputStream in = new FileInputStream( file ) )
    {
      DwrXmlConfigurator configurator = new DwrXmlConfigurator();
      configurator.setInputStream( in );
      configurator.configure( container );
    }
    catch ( Exception e )
    {
      // A missing, unreadable or invalid file fails the configuration instead of leaving the
      // servlet without facades. The stream is closed in every case.
      throw new IllegalStateException( "Cannot configure the facades from " + file, e );
    }
  }
}
