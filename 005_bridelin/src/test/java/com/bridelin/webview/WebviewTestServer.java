package com.bridelin.webview;

import com.bridelin.common.ServerBehindLicence;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;

import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper, run in its own JVM: starts the server behind its licence check
 * (ServerBehindLicence), adds the user args[1] with password args[2] and the home folder
 * "/args[1]" (as the remote admin's "add user" does), then serves the web application
 * (src/main/webapp, its web.xml and the Struts filter) on localhost:args[0]. Prints STARTED when
 * it takes requests.
 */
public class WebviewTestServer
{
    public static void main(String[] p_args) throws Exception
    {
        ServerBehindLicence.start();

        String l_userName = p_args[1];
        Context l_context = AdminUtil.getContextForAdmin("WebviewTestServer");
        VirtualServer l_vServer = VirtualServerImpl.find(Parameters.getDefaultVirtualServerID());
        UserBase l_user = PrincipalManager.createUnregisteredUser(l_userName, l_vServer.getName(),
            InternalUser.encryptPassword(p_args[2]), l_userName, "/" + l_userName, l_vServer, 1, "GMT", "en",
            l_userName + "@localhost", l_context.getContextUser().getPrincipalID());
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(l_vServer, "/" + l_userName,
            Parameters.getNewUserDocumentStore(), l_user.getPrincipalID()), FileSystem.UnicodeNorm.FAIL, l_context);
        l_context.commitContext();

        Server l_server = new Server(Integer.parseInt(p_args[0]));
        WebAppContext l_webapp = new WebAppContext("src/main/webapp", "/");
        l_webapp.setParentLoaderPriority(true);
        l_webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts2-core-[^/]*\\.jar$");
        l_webapp.setAttribute("org.eclipse.jetty.containerInitializers",
            Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        l_webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        l_webapp.addBean(new ServletContainerInitializersStarter(l_webapp), true);
        l_server.setHandler(l_webapp);
        l_server.start();
        System.out.println("STARTED");
        l_server.join();
    }
}
