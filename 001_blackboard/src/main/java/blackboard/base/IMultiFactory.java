/*
 * Extends the single-instance factory contract with getInstances, returning a collection of T.
 */
package blackboard.base;

import blackboard.platform.api.PublicAPI;

import java.util.Collection;

@PublicAPI
public interface IMultiFactory<T> extends IFactory<T>
{
  Collection<T> getInstances();
}
