/*
 * Converts usernames between their external and internal forms using the first registered
 * extension of "blackboard.platform.multiTenancyUsernameConverter". Both directions return the
 * input unchanged when no converter is registered, or when the current context carries the skip
 * flag set by markSkipUsernameConversionOnContext. The flag is a context attribute, so it affects
 * every later conversion in that context until it is set again. A single shared helper is exposed
 * through the Factory field.
 */
package blackboard.platform.multitenancy;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * This is internal for multitenancy framework. Not to external consumption. This class could head out without any notice.
 *
 */
public class MultiTenancyUsernameHelper
{
  private final static String SKIP_USERNAME_CONVERSION = "blackboard.platform.multitenancy." + "MultiTenancyUsernameHelper.DONT_DO_CONVERSION";

  public String getInternalUsername(String externalUsername)
  {
    // The converter is looked up in the registry on every call rather than cached.
    MultiTenancyUsernameConverter converter = getConverter();
    if(shouldSkipUsernameConversionBasedOnContext() || converter == null)
    {
      return externalUsername;
    }
    else
    {
      return converter.getInternalRepresentation(externalUsername);
    }
  }

  public String getExternalUsername(String internalUsername)
  {
    MultiTenancyUsernameConverter converter = getConverter();
    if(shouldSkipUsernameConversionBasedOnContext() || converter == null)
    {
      return internalUsername;
    }
    else
    {
      return converter.getExternalRepresentation(internalUsername);
    }
  }

  public void markSkipUsernameConversionOnContext(boolean skip)
  {
    // Passing false stores Boolean.FALSE, which turns conversion back on for this context.
    ContextManagerFactory.getInstance().getContext().setAttribute(SKIP_USERNAME_CONVERSION, Boolean.valueOf(skip));
  }

  private boolean shouldSkipUsernameConversionBasedOnContext()
  {
    // Boolean.TRUE.equals treats a missing (null) attribute the same as false, so conversion is
    // the default.
    return Boolean.TRUE.equals(ContextManagerFactory.getInstance().getContext().getAttribute(SKIP_USERNAME_CONVERSION));
  }

  private MultiTenancyUsernameConverter getConverter()
  {
    Collection<MultiTenancyUsernameConverter> converters = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.multiTenancyUsernameConverter");

    // When several converters are registered, only the first one the collection's iterator returns
    // is used.
    if(converters.size() > 0)
    {
      return converters.iterator().next();
    }
    else
    {
      return null;
    }
  }

  public static final IFactory<MultiTenancyUsernameHelper> Factory = SingletonFactory.getFactory(MultiTenancyUsernameHelper.class);
}
