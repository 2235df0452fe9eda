package blackboard.util.resolver;

import java.util.ArrayList;
import java.util.List;

/**
 * A class containing methods for string resolving (convenience methods for using the resolver methods).
 * 
 *
 */
public class StringResolverUtil
{
  /**
   * Resolves the unresolvedHref parameter with a base Resolver on which the
   * given resolver components are registered.
   * 
   * @param unresolvedHref the unresolved href.
   * 
   * @param resolverComponents the resolver components used to resolve the
   *        tokens in the unresolvedHref.
   *        
   * @return the resolved href.
   * 
   */
  public static String getResolvedHref(String unresolvedHref, List<ResolverComponent> resolverComponents)
  {
    // Only the supplied components are registered; nothing is taken from the context.
    Resolver resolver = Resolver.getBaseResolver();

    // When two components share a key, the later one in the list wins.
    for (ResolverComponent rc : resolverComponents)
    {
      resolver.registerResolverComponent(rc);
    }
    // Uses the single-delimiter form, so [__ ... __] tokens are not resolved.
    return resolver.resolve(unresolvedHref);
  }

  /**
   * Resolves the unresolvedHref parameter with a base Resolver on which the
   * given resolver component is registered.
   * 
   * @param unresolvedHref the unresolved href.
   * 
   * @param resolverComponent the resolver component used to resolve the
   *        tokens in the unresolvedHref.
   *        
   * @return the resolved href.
   * 
   */
  public static String getResolvedHref(String unresolvedHref, ResolverComponent resolverComponent)
  {
    // A single component is wrapped in a one-element list.
    List<ResolverComponent> resolverComponents = new ArrayList<ResolverComponent>();
    resolverComponents.add(resolverComponent);
    return getResolvedHref(unresolvedHref, resolverComponents);
  }
}
