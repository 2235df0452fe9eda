package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.tagging.Tag;

/**
 * Performs token replacement on Tag items. Right now, the only field which can
 * be resolved is 'value', i.e. the text of the tag.
 *
 */
public class TagResolver implements ResolverComponent {
  private Tag _tag = null;

  public TagResolver(Tag tag){
    _tag = tag;
  }

  public String[] getKeys() {
    return new String[]{"tag"};
  }

  public String resolve(String method, String[] attributes) {
    try {
      if(method.equalsIgnoreCase("value")) {
        // A null tag gives null, so the token is kept. Exceptions from getValue are wrapped as
        // runtime exceptions.
        return (_tag != null) ? _tag.getValue() : null;
      }
      else
	return null;
    }
    catch(Exception e) {
      throw new NestedRuntimeException(e);
    }
  }
}
