package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Join row linking one layout to one module group, stored in the layout_module_group table.
 */
@Table(value={"layout_module_group"})
public class LayoutModuleGroup extends AbstractIdentifiable {

    public static final DataType DATA_TYPE = new DataType(LayoutModuleGroup.class);

    @Column(value={"layout_pk1"}, def=LayoutModuleGroupDef.LAYOUT_ID)
    @RefersTo(Layout.class)
    private Id _layoutId;

    @Column(value={"module_group_pk1"}, def=LayoutModuleGroupDef.MODULE_GROUP_ID)
    @RefersTo(ModuleGroup.class)
    private Id _moduleGroupId;

    // Both references start as UNSET_ID rather than null, so a new row holds no link until both
    // setters are called.
    public LayoutModuleGroup()
    {
        _layoutId = Id.UNSET_ID;
        _moduleGroupId = Id.UNSET_ID;
    }

    /**
     * @return the layout ID
     * @mapping LayoutId
     */

    public Id getLayoutId() {
        return _layoutId;
    }

    /**
     * Set the layout ID
     *
     * @param id a <code>Layout</code> reference
     * @mapping LayoutId
     */
    public void setLayoutId(Id id) {
        _layoutId = id;
    }

    /**
     * Get the module group ID
     *
     * @return the module group ID
     * @mapping ModuleGroupId
     */
    public Id getModuleGroupId() {
        return _moduleGroupId;
    }

    /**
     * Set the moduleGroup ID
     *
     * @param id a ModuleGroup reference
     */
    public void setModuleGroupId(Id id) {
        _moduleGroupId = id;
    }

    /**
     * Return the LayoutModuleGroup data type
     * 
     * @return the LayoutModuleGroup data type
     */
    public DataType getDataType() {
        return DATA_TYPE;
    }
}
