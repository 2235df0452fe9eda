/*
 * Handles attribute lists only for list ids whose runtime class is exactly ListId; a subclass is
 * refused. canHandle makes that test, and the other two methods repeat it as a guard that throws
 * AttributeListException. createCustomizedList builds a new Customized list from a base list,
 * copying its columns, and persists it. getList loads a stored list through the default loader.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListException;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListDbLoader;
import blackboard.platform.attributelist.service.AttributeListDbPersister;
import blackboard.platform.attributelist.service.AttributeListManagerHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.SortedSet;

/**
 * Attribute list handler for list ids whose class is exactly {@link ListId}.
 */
public class PlatformAttributeListManagerHandler implements AttributeListManagerHandler{
    /**
     * {@inheritDoc}
     */
    public AttributeList createCustomizedList(ListId listId, AttributeList baseList)
    {
      // Class equality rather than instanceof, so an instance of any ListId subclass goes to the
      // else branch and throws.
      if (ListId.class.equals(listId.getClass())){
        AttributeList newList = new AttributeList();
        newList.setHandle(baseList.getHandle());
        newList.setEntityKey(baseList.getEntityKey());
        newList.setType(AttributeListTypes.ColumnType.Customized);
        
        // set the column definitions
        SortedSet<AttributeColumnDefinition> defaultColumns = baseList.getColumns();      
        ArrayList<AttributeColumnDefinition> newColumns = new ArrayList<AttributeColumnDefinition>();
        
        for (AttributeColumnDefinition col : defaultColumns)
        {
          // The cast assumes every column of the base list is an
          // AttributeListColumnDefinitionImpl; any other type throws ClassCastException. Copying
          // leaves the base list's own column objects unchanged.
          AttributeListColumnDefinitionImpl newCol = ((AttributeListColumnDefinitionImpl)col).copy();
          // Clears the copied id so the new column does not carry the identity of the base list's
          // column.
          newCol.setId(Id.UNSET_ID);               
          newColumns.add(newCol);
        }    
       
        newList.setListId(listId);
        newList.addAll(newColumns); 
        // Permanent columns are added as the base list returns them, without the copy and id reset
        // done for regular columns.
        newList.addAllPermanentColumns(baseList.getPermanentColumns());               
                
        try
        {
          AttributeListDbPersister.Default.getInstance().persistHeavy(newList);
        }
        catch (Exception e)
        {
          // Every failure while persisting, checked or unchecked, is rewrapped with its cause, and
          // nothing is returned.
          throw new AttributeListException("Could not persist list", e);
        }      
        
        return newList;              
      }else{
        throw new AttributeListException("Invalid call to platform attribute list handler for list id: " + listId);
      }
    }
    /**
     * {@inheritDoc}
     */
    public AttributeList getList(ListId listId, Connection con)
    throws PersistenceException
    {
      if (ListId.class.equals(listId.getClass())){
      // look up the list
        AttributeListDbLoader loader = AttributeListDbLoader.Default.getInstance();
        AttributeList list = loader.loadList(listId, con);
        
        // The loaded list is stamped with the exact id the caller passed before it is returned.
        list.setListId(listId);
        return list;
      }else{
        throw new AttributeListException("Invalid call to platform attribute list handler for list id: " + listId);
      }
    }
    public boolean canHandle(ListId id) {
        if (ListId.class.equals(id.getClass())){
            return true;
        }
        return false;
    }
}
