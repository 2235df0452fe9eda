package blackboard.platform.navigation;

import java.util.Comparator;

/**
 * Orders welcome overlay providers by their unique key, so the overlay shows them in a stable
 * order.
 */
public class WelcomeOverlayContentProviderComparator implements Comparator<WelcomeOverlayContentProvider>
{
  public int compare(WelcomeOverlayContentProvider p1, WelcomeOverlayContentProvider p2)
  {
    // String.valueOf turns a null key into the text "null", so null keys sort as that word instead
    // of throwing.
    return String.valueOf(p1.getUniqueKey()).compareTo(String.valueOf(p2.getUniqueKey()));
  }
}
