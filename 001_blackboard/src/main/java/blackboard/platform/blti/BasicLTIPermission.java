/*
 * Models a Basic LTI permission as a host name plus a set of data-sharing actions, and decides
 * whether one such permission covers another. The constructor passes name and actions to
 * BasicPermission, then processActions turns the action string into a bit mask and a normalized
 * action list. implies compares those masks and host names, and getActions reports the normalized
 * list.
 */
package blackboard.platform.blti;

import blackboard.util.StringUtil;

import java.security.BasicPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Permission for Basic LTI.
 */

public class BasicLTIPermission extends BasicPermission {
  private static final long serialVersionUID = -410923244287236145L;

  public static final String ACTION_SEND_ROLES = "sendroles";
  public static final String ACTION_SEND_NAME = "sendname";
  public static final String ACTION_SEND_EMAIL = "sendemail";
  public static final String ACTION_SEND_BATCH_UID = "sendbatchuid";

  private static final int LAUNCH = 0;
  private static final int SEND_ROLES = 1;
  private static final int SEND_NAME = 2;
  private static final int SEND_EMAIL = 4;
  private static final int SEND_BATCH_UID = 8;

  private String _actions;
  private int _mask;

  public BasicLTIPermission(String name, String actions) {
    super(name, actions);
    processActions(actions);
  }


  @Override
  public boolean implies(Permission p) {

    if (!(p instanceof BasicLTIPermission)) {
      return false;
    }

    BasicLTIPermission bltiPerm = (BasicLTIPermission) p;

    String thisName = this.getName();
    String otherName = bltiPerm.getName();

    // Passes only when every action bit of the other permission is also set here, and this name is
    // "*" or the other host equals or sits under this one; e.g. this "example.com" with mask 3
    // implies "a.example.com" with mask 2, since 3 & 2 == 2.
    return ((_mask & bltiPerm._mask) == bltiPerm._mask) &&
           (getName().equals("*") || isSameOrSubdomain(otherName, thisName));
  }

  private static boolean isSameOrSubdomain(String otherName, String thisName) {
    if (otherName.equals(thisName)) {
      return true;
    }
    // A leading dot is added when absent, so "example.com" matches "x.example.com" but not
    // "myexample.com".
    String suffix = thisName.startsWith(".") ? thisName : "." + thisName;
    return otherName.endsWith(suffix);
  }


  private void processActions(String actions) {
    // The mask is rebuilt from zero, and a null or empty action string leaves it at 0, which any
    // permission's mask contains.
    _mask = 0;
    if (StringUtil.isEmpty(actions)) {
      _actions = "";
      return;
    }
    List<String> actionList = new ArrayList<String>();
    // Matching is case-insensitive and by substring, so "SendName, SENDROLES" sets SEND_ROLES |
    // SEND_NAME = 3 and yields _actions "sendroles,sendname", always in this fixed order.
    actions = actions.toLowerCase();
    if (actions.indexOf(ACTION_SEND_ROLES) != -1) {
      actionList.add(ACTION_SEND_ROLES);
      _mask |= SEND_ROLES;
    }
    if (actions.indexOf(ACTION_SEND_NAME) != -1) {
      actionList.add(ACTION_SEND_NAME);
      _mask |= SEND_NAME;
    }
    if (actions.indexOf(ACTION_SEND_EMAIL) != -1) {
      actionList.add(ACTION_SEND_EMAIL);
      _mask |= SEND_EMAIL;
    }
    if (actions.indexOf(ACTION_SEND_BATCH_UID) != -1) {
      actionList.add(ACTION_SEND_BATCH_UID);
      _mask |= SEND_BATCH_UID;
    }
    _actions = StringUtil.join(actionList, ",");
  }


  @Override
  public String getActions() {
    return _actions;
  }

}
