/*
 * Declares a factory contract: getInstance supplies an instance of T.
 */
package blackboard.base;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface IFactory<T>
{
  T getInstance();  
}
