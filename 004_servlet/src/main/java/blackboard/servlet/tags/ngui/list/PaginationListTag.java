/*
 * Inventory list tag whose two setters only pass their values to the inherited setters.
 */
package blackboard.servlet.tags.ngui.list;

public class PaginationListTag extends InventoryListTag
{
    @Override
    public void setRecordCount(final int val)
    {
        super.setRecordCount(val);
    }

    @Override
    public void setDisplayPagingControls(final boolean b)
    {
        super.setDisplayPagingControls(b);
    }
}
