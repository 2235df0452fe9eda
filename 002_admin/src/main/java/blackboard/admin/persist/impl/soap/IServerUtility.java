package blackboard.admin.persist.impl.soap;

/**
 * Marks the server side of a remote admin persister. Its public static methods take the String
 * arguments of an IClientUtility request and are looked up by the request's method name.
 */
public interface IServerUtility
{
}
