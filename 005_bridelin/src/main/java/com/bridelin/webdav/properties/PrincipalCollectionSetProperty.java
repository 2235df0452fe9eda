/*
 * Builds the principal-collection-set value as one href element pointing at the principal servlet
 * of the web application that serves the resource's context. getValue goes from the resource's
 * context to its configuration, and from there to the web application module. It then joins the
 * servlet context with that module's principal prefix plus a trailing slash to form a URL. A
 * context that is not a servlet context, or a failure at any step, yields an empty value rather
 * than an error.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

import java.net.MalformedURLException;

/**
 * Returns the principal collection URL of the web application serving the resource's context.
 */
public class PrincipalCollectionSetProperty extends com.bridelin.webdav.properties.WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/PrincipalCollectionSetProperty.java#20 $"); }

	// property definition
    public static final PropertyDefinitionImpl PRINCIPAL_COLLECTION_SET = new PrincipalCollectionSetDefinition();

    /** Constructor */
    public PrincipalCollectionSetProperty(WebdavResource p_resource)
	    { super(PRINCIPAL_COLLECTION_SET, p_resource); }

    @Override
    public String getValue()
    {
        // Only a servlet context carries the web application configuration.
        if (!(m_resource.getContext() instanceof BridelinServletContext))
            return "";

        try
        {
            ContextConfigData l_config = m_resource.getContext().getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
            // This cast holds because the instanceof check above already returned for every other
            // context type. The appended '/' ends the path after the prefix, so a prefix of
            // /principals gives a URL path ending in /principals/.
            URL l_url = new URL((BridelinServletContext)m_resource.getContext(), l_app.getPrincipalServletInPrefix() + "/");

            return WebdavUtil.getHrefElementForUrl(l_url.toString());
        }
			   catch(MalformedURLException l_mue)
		{
			// shouldn't see this, means something malformed
            return "";
		}
		catch(BridelinException l_xe)
		{
            // The exception is dropped without a log entry, so a failed lookup shows up only as an
            // empty property.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
            return "";
        }
	}

	// Property definition object
    private static class PrincipalCollectionSetDefinition extends PropertyDefinitionImpl
    {
		/** Constructor */
        public PrincipalCollectionSetDefinition()
			{ super(new PropertyID(Namespace.findDavNamespace(), "principal-collection-set"), 0, true, false, false);	}
	}
}
