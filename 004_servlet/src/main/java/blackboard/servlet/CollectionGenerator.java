/*
 * Builds a collection of objects from an HTTP request; may throw any exception.
 */
package blackboard.servlet;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public interface CollectionGenerator {
    public Collection<? extends Object> generateCollection(HttpServletRequest request) 
    throws Exception;
}
