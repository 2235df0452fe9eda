/*
 * Collects the names of the child containers under the "localhost" host of the engine in Tomcat's
 * "Catalina" service, reaching the Server object through JMX. Any exception along the way is
 * swallowed, and the method returns whatever was gathered before it, usually an empty list.
 */
package blackboard.platform.servlet;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;

public class WebAppUtil {
    /**
     * Utility method to get a list of registered web apps
     *
     * @return List<String> of web apps
     */
    public static List<String> getRegisteredWebAppContextNames() {
        List<String> webappsToClear = new ArrayList<String>();

        try {
            // Uses the first MBean server found for any agent id; if none is registered, get(0)
            // throws and the empty list is returned.
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            ObjectName name = new ObjectName("Catalina", "type", "Server");
            // The Server comes from the managedResource attribute of the Catalina:type=Server
            // MBean.
            Server server = (Server) mBeanServer.getAttribute(name, "managedResource");

            Container container = server.findService("Catalina").getContainer();
            // A container that is not an Engine, or a missing host, throws here and ends the scan
            // through the catch below.
            Host host = (Host) ((Engine) container).findChild("localhost");

            for (Container context : host.findChildren()) {
                webappsToClear.add(context.getName());
            }
        }
        catch (Exception ignore)
        {
        }
        return webappsToClear;
    }
}
