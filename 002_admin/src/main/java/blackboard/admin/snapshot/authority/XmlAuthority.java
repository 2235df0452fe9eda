package blackboard.admin.snapshot.authority;

import blackboard.admin.snapshot.serialize.IXmlHandler;

import java.util.Map;

/**
 * An authority whose XML feeds use element handlers of its own: the XmlParser lets it add to or
 * replace its default handlers, keyed by element name.
 */
public interface XmlAuthority
{
  public void setCustomHandlers(Map<String, IXmlHandler> handlers);
}
