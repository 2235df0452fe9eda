/*
 * Singleton-backed accessor for the parameter filters registered under an extension point. The
 * helper keeps no state of its own, so each getFilters call asks the extension registry again.
 */
package blackboard.platform.security;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

public class XssParameterFilterHelper
{
  public static final IFactory<XssParameterFilterHelper> Factory = SingletonFactory.getFactory(XssParameterFilterHelper.class);
  
  public Collection<XssParameterFilter> getFilters()
  {
	return ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.xssParameterFilter" );
  }
}
