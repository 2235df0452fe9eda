package blackboard.util.resolver;

import blackboard.data.navigation.Tab;

/**
 * For use with tab objects.
 * <p>
 * Resolver: [_tab.key_]
 * <ul>
 * <li><b>pk_string</b> : The pk_string of the tab</li>
 * <li><b>label</b> : The tab's title</li>
 * <li><b>sponsors_label</b> : The tab's sponsors label</li>
 * <li><b>links_label</b> : The tab's links label</li>
 * </ul>
 */

public class TabResolver implements ResolverComponent {
  private Tab _tab = null;

  public TabResolver(Tab tab) {
    _tab = tab;
  }

  public String[] getKeys() {
    return new String[] { "tab" };
  }

  public String resolve(String method, String[] attributes) {
    // A null tab resolves nothing, so the token is kept.
    if(_tab != null) {
      if(method.equalsIgnoreCase("pk_string")) {
        return _tab.getId().toExternalString();
      }
      else if(method.equalsIgnoreCase("label")) {
        return _tab.getLabel();
      }
      else if(method.equalsIgnoreCase("links_label")) {
        return _tab.getLinksLabel();
      }
      else if(method.equalsIgnoreCase("sponsors_label")) {
        return _tab.getSponsorsLabel();
      }
      
      return null;
    }

    return null;
  }
}
