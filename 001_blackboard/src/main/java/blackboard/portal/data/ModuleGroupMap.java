/*
 * Indexes a list of module groups so that one can be found from a role reference. The constructor
 * loads the portal role of each institution-role group and files the group under the lowercased
 * role ID and role name. The everyone group is filed under "everyone". fromReference lowercases
 * its argument and tries the role-ID map before the label map.
 */
package blackboard.portal.data;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleGroupMap {
    
    private final Map<PortalRole, ModuleGroup> _hashMapByRole = new HashMap<PortalRole, ModuleGroup>();
    private final Map<String, ModuleGroup> _hashMapByLabel;
    private final Map<String, ModuleGroup> _hashMapByRoleId = new HashMap<String, ModuleGroup>();
    /**
     * Holds the last EVERYONE group in the list, or null if the list has none.
     */
    private ModuleGroup _everyoneMG;
   
    public ModuleGroupMap(List<ModuleGroup> bbLst) {
        ModuleGroup mg = null;
        _hashMapByLabel = new HashMap<String, ModuleGroup>();
        for( int i = 0; i < bbLst.size(); i++) {
             mg = bbLst.get(i);
             if (mg.getModuleGroupType() == ModuleGroup.Type.INST_ROLE) {
                 PortalRole pr;
                 try {
                    // If the role fails to load, the stack trace is printed and the group is left
                    // out of every map, but construction goes on.
                    pr = PortalRoleDbLoader.Default.getInstance().loadById(mg.getPortalRoleId());
                    _hashMapByRole.put(
                        pr,
                        mg
                    );
                    _hashMapByRoleId.put(pr.getRoleID().toLowerCase(), mg);
                    // A later group with the same lowercased key replaces an earlier one.
                    _hashMapByLabel.put(pr.getRoleName().toLowerCase(), mg);
                    // A role that cannot be removed can also be found by the default display name
                    // of its matching built-in role.
                    if (!pr.isRemovable()) {
                        User.InstRole instRole = (User.InstRole)User.InstRole.fromFieldName(pr.getRoleID(), User.InstRole.class);
                        _hashMapByLabel.put(instRole.getDefaultDisplayName().toLowerCase(), mg);
                    }
                } catch (KeyNotFoundException e) {
                    e.printStackTrace();

                } catch (PersistenceException e) {
                    e.printStackTrace();

                }                       
             } else if (mg.getModuleGroupType() == ModuleGroup.Type.EVERYONE) {
                 _everyoneMG = mg;
                 _hashMapByRoleId.put("everyone", mg);
                _hashMapByLabel.put("everyone", mg);
             }
        }
    }
    
    public ModuleGroup getModuleGroupEveryone() {
        return _everyoneMG;
    }
    
    public ModuleGroup fromReference(String reference) {
        // A null reference throws NullPointerException. "Everyone" lowercases to "everyone" and
        // finds the everyone group, if the list had one.
        ModuleGroup moduleGroup = _hashMapByRoleId.get(reference.toLowerCase());
        if (moduleGroup == null) {
            return _hashMapByLabel.get(reference.toLowerCase());
        }
        return moduleGroup;
    }

}
