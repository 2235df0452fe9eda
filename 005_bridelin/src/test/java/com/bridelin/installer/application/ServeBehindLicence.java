package com.bridelin.installer.application;

import com.bridelin.common.ServerBehindLicence;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;

import java.io.File;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper, run in its own JVM on an installed global schema: the server started behind its
 * licence check (ServerBehindLicence), then the web application
 * (src/main/webapp: its web.xml, the Struts filter and the JSP views) in an embedded Jetty on a free port,
 * printed as "PORT=n". Ends when its standard input closes.
 */
public class ServeBehindLicence
{
    /**
     * What an administrator sets up through the administration's handlers, done with the same
     * calls: a user "tester" (password "secret12"), the top-level directory "/docs" owned by the
     * user, the search's temporary parsing location, event based indexing and a new global index
     * (which turns indexing on), all under the given work folder.
     */
    private static void administer(String p_work) throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("ServeBehindLicence");
        UserBase l_user = PrincipalManager.createUnregisteredUser("tester", "vm", InternalUser.encryptPassword("secret12"),
            "Tester", null, null, null, null, null, null, l_admin.getContextUser().getPrincipalID());
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        FileSystem.createTopLevelDirectoryWithNorm(
            new CreateTopLevelDirectoryData(VirtualServer.find("vm"), "/docs", "1", l_user.getPrincipalID()),
            FileSystem.UnicodeNorm.FAIL, l_admin).getFileSystemDirectory(true, l_admin);
        new File(p_work, "parse").mkdirs();
        Parameters.getGlobalParameter(Parameters.PARSE_TEMPORARY_LOCATION).setParameterValue(new File(p_work, "parse").getAbsolutePath(), l_admin);
        Parameters.getGlobalParameter(Parameters.EVENT_BASED_INDEXING_ENABLED).setParameterValue("TRUE", l_admin);
        String l_index = new File(p_work, "index").getAbsolutePath();
        new File(l_index).mkdirs();
        ContentSearchFactory.getIndexAdminManager().createIndex(l_index, Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER).getValue());
        ContentSearchFactory.getIndexAdminManager().addGlobalIndex(l_index, l_admin);
        l_admin.commitContext();
    }

    public static void main(String[] p_args) throws Exception
    {
        ServerBehindLicence.load();
        administer(p_args[0]);
        ServerBehindLicence.boot();

        Server l_server = new Server(0);
        WebAppContext l_webapp = new WebAppContext("src/main/webapp", "/");
        l_webapp.setParentLoaderPriority(true);
        l_webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts2-core-[^/]*\\.jar$");
        l_webapp.setAttribute("org.eclipse.jetty.containerInitializers",
            Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        l_webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        l_webapp.addBean(new ServletContainerInitializersStarter(l_webapp), true);
        l_server.setHandler(l_webapp);
        l_server.start();
        System.out.println("PORT=" + ((ServerConnector) l_server.getConnectors()[0]).getLocalPort());
        System.out.flush();
        while (System.in.read() != -1)
            ;
        System.exit(0);
    }
}
