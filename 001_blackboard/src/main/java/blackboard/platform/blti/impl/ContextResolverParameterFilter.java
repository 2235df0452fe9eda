/*
 * Filters LTI launch parameters by running each custom parameter value through the default
 * Resolver and writing the result back into the same map. The standard parameters and the URL are
 * left as they are.
 */
package blackboard.platform.blti.impl;

import blackboard.util.resolver.Resolver;

import java.util.Map;

public class ContextResolverParameterFilter extends AbstractLTIFilter
{
  @Override
  public void filterParameters(String url, Map<String, String> bltiParameters, Map<String, String> customParameters)
  {
    Resolver resolver = Resolver.getDefaultResolver();
    for (Map.Entry<String, String> param : customParameters.entrySet())
    {
      param.setValue(resolver.resolve(param.getValue()));
    }
  }
}
