package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Extension of FileSystemEntry comparison functionality. Used to compare FileSystemEntries (files and directories).
 */
public class FileSystemEntryComparator implements Comparator<FileSystemEntry>
{
    /**
     * Registers this class's revision string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/FileSystemEntryComparator.java#5 $" );
    }

    /**
     * Properties of an entry that can be sorted on
     */
    static public enum SORT_BY
    {
        NAME,
        LAST_MODIFIED,
        SIZE,
        BASE_NAME,
        CREATED,
        OWNER,
        OTHER_PROPERTY
    };
    
    /**
     * Direction the sort should occur
     */
    static public enum SORT_ORDER
    {
        /**
         * Start at the lowest value and work up 
         */
        ASCENDING,
        /**
         * Start at the highest value and walk down
         */
        DESCENDING
    };
    
    /**
     * Left null by the no-argument constructor, and compare() switches on this field, so that
     * instance must have it set before any comparison.
     */
    protected SORT_BY m_sortMethod;
    protected SORT_ORDER m_sortOrder;
    /**
     * Read only for OTHER_PROPERTY, where the pair selects a built-in comparison or the property
     * definition to look up.
     */
    protected String m_propertyName;
    protected String m_propertyNameSpace;
    /**
     * Passed to property definition and property lookups, so the caller's rights decide which
     * custom property values can be read.
     */
    protected Context m_context; 
    //Defines a file type as a folder
    private static final int FILE_TYPE_DIRECTORY = 1;
    //Defines a file type as an item (or anything that is not a folder)
    private static final int FILE_TYPE_OTHER = 2;
    
    /**
     * Default constructor
     */
    public FileSystemEntryComparator()
    {
    }
    
    /**
     * Constructor allow the user to set the sort method and order
     * 
     * @param p_sortMethod enumeration of the sort method (NAME, LAST_MODIFIED, etc)
     * @param p_sortOrder enumeration of the sort order (ASCENDING, DESCENDING)
     * @param p_context represents the logged in user and their rights, used to look up properties
     */
    public FileSystemEntryComparator(SORT_BY p_sortMethod, SORT_ORDER p_sortOrder, Context p_context)
    {
        m_sortOrder = p_sortOrder;
        m_sortMethod = p_sortMethod;
        m_context = p_context;
    }

    /**
     * Constructor allow the user to set the sort method and order
     * 
     * @param p_sortMethod enumeration of the sort method (NAME, LAST_MODIFIED, etc)
     * @param p_sortOrder enumeration of the sort order (ASCENDING, DESCENDING)
     * @param p_propertyName the name of the property to sort on
     * @param p_propertyNameSpace the name space of the property to sort on
     * @param p_context represents the logged in user and their rights, used to look up properties
     */
    public FileSystemEntryComparator(SORT_BY p_sortMethod, SORT_ORDER p_sortOrder, String p_propertyName, String p_propertyNameSpace, Context p_context)
    {
        m_sortOrder = p_sortOrder;
        m_sortMethod = p_sortMethod;
        m_propertyName = p_propertyName;
        m_propertyNameSpace = p_propertyNameSpace;
        m_context = p_context;
    }

    /**
     * Compares two entries based on the sort order and method
     * @param p_left the first entry
     * @param p_right the second entry
     * @return a negative number if p_left is less than p_right, a positive number if p_left is greater than p_right
     *         or 0 if they are the same
     */
    public int compare( FileSystemEntry p_left, FileSystemEntry p_right )
    {
        int l_return = 0;
        
        // The switch builds an ascending result, and the descending flip is applied once at the
        // end.
        switch( m_sortMethod )
        {
            case NAME:

                // Non-folders, including directories that getType reports as FILE_TYPE_OTHER, sort
                // after real folders in NAME order.
                int l_leftType = getType(p_left);
                int l_rightType = getType(p_right);

                if (l_leftType != l_rightType)
                {
                    // This returns directly and skips the flip at the end, so folders come first
                    // even when the order is DESCENDING.
                    return (l_leftType == FILE_TYPE_DIRECTORY) ? -1 : 1;
                }
                else
                {
                    // Names are compared without case first, and exact case only breaks ties. For
                    // example "apple" sorts before "Banana", and "ABC" sorts before "abc".
                    String l_left = p_left.getName().toLowerCase();
                    String l_right = p_right.getName().toLowerCase();

                    if( l_left.equals( l_right ) )
                    {
                        // This branch is reached only when the names differ in case alone, so the
                        // case-sensitive compareTo decides the order.
                        l_return = p_left.getName().compareTo( p_right.getName() );
                    } 
                    else 
                    {
                        l_return = l_left.compareTo( l_right );
                    }
                }

                break;

            case LAST_MODIFIED:
                
                l_return = compareLastModified( p_left, p_right );
                break;
                
            case CREATED:
            
                l_return = compareCreated( p_left, p_right );
                break;
                    
            case SIZE:
                
                l_return = compareSize( p_left, p_right );
                break;
                    
            case BASE_NAME:
                
                l_return = compareBaseName( p_left, p_right );
                break;
            
            case OWNER:
                
                l_return = compareOwner( p_left, p_right );
                break;
                        
            case OTHER_PROPERTY:
            	
            	// Namespace and name must both match a known WebDAV property before that
            	// property's built-in comparison is used. Anything else is looked up as a custom
            	// property definition.
            	if( DisplayNameProperty.DISPLAY_NAME.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			DisplayNameProperty.DISPLAY_NAME.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		// A display name sort uses the natural-order base name comparison, not the
            		// plain NAME comparison.
            		l_return = compareBaseName( p_left, p_right );
            		
            	}
            	else if( ContentLengthProperty.CONTENT_LENGTH.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			ContentLengthProperty.CONTENT_LENGTH.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		l_return = compareSize( p_left, p_right );
            		
            	}
            	else if( CreationDateProperty.CREATION_DATE.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			CreationDateProperty.CREATION_DATE.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		l_return = compareCreated( p_left, p_right );
            		
            	}
            	else if( LastModifiedProperty.LAST_MODIFIED.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			LastModifiedProperty.LAST_MODIFIED.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		l_return = compareLastModified( p_left, p_right );
            		
            	}
            	else if( CreatedByProperty.CREATED_BY.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			CreatedByProperty.CREATED_BY.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		l_return = compareCreatedBy( p_left, p_right );
            		
            	}
            	else if( LastModifiedByProperty.LAST_MODIFIED_BY.getPropertyNamespaceName().equals( m_propertyNameSpace ) &&
            			LastModifiedByProperty.LAST_MODIFIED_BY.getPropertyName().equals( m_propertyName ) )
            	{
            		
            		l_return = compareLastModifiedBy( p_left, p_right );
            		
            	}
            	else
            	{
            		// can only assume user created property
            		l_return = compareDeadProperty( p_left, p_right );
            		
            	}
            	break;
        }
        
        // Negating is enough because no branch above returns Integer.MIN_VALUE, whose negation
        // would overflow back to itself. Results that already returned early keep their sign.
        return ( m_sortOrder == SORT_ORDER.DESCENDING ) ? -l_return : l_return;
    }
    
    /**
     * This method implements the basics of natural sorting of 2 file names.
     * The basics are alphanumeric sort, LtoR, EXCEPT
     * decimal numbers are sorted w/r/t the decimal value.
     * E.g.: 100 < 200, 1 < 005, 9 < 10, etc.
     * Note that leading zeroes only break ties between otherwise equal names:
     * 005 items comes before 05 items, which comes before 5 items.
     *
     * @param p_leftName the first file system entry name
     * @param p_rightName the second file system entry name
     * @return a negative number if p_left is less than p_right, a positive number if p_left is greater than p_right
     *         or 0 if they are the same
    */
    public static int compareFileSystemEntryNames(String p_leftName, String p_rightName) 
    {
        //normalize or local names to the same case
        String l_leftName = p_leftName.toLowerCase();
        // Only ASCII '0' to '9' (code points 48 to 57) count as digits below. Other Unicode digits
        // are compared as ordinary characters.
        String l_rightName = p_rightName.toLowerCase();
        // The first loop scans only the common prefix. If one name is a prefix of the other, the
        // loop finds no difference and control falls through to the second loop.
        int l_length = Math.min( l_leftName.length(), l_rightName.length() );

        //true when the character at fromIndex is a digit
        boolean l_leftCharIsDigit = false;
        //true when the character at fromIndex is a digit
        boolean l_rightCharIsDigit = false;
        //continue indicates we haven't found the first item in the string differn
        boolean l_continue = true;
        //total number of leading zeros
        int l_leftLeading = 0;
        //total number of leading zeros
        int l_rightLeading = 0;

        //Go through each character of the left and right strings and
        //stop at the point of their first difference
        for( int l_index = 0 ; l_index < l_length ; l_index++ )
        { 
            //Gather the next character for each string
            int l_leftChar = l_leftName.codePointAt(l_index);
            int l_rightChar = l_rightName.codePointAt(l_index);

            // See if the current character is a digit from zero to nine
            if (l_leftChar > 47 && l_leftChar < 58)
                l_leftCharIsDigit = true;
            else
                l_leftCharIsDigit = false;

            // See if the current character is a digit from zero to nine
            if (l_rightChar > 47 && l_rightChar < 58)
                l_rightCharIsDigit = true;
            else
                l_rightCharIsDigit = false;

            //First, see if we can skip the character: equal, not a digit, and haven't hit the difference yet
            if(l_continue && l_leftChar == l_rightChar && !l_leftCharIsDigit && !l_rightCharIsDigit) 
            {
                // Equal non-digit characters in the shared prefix are skipped. The first digit or
                // the first differing character ends the scan.
                continue;
            }
            else
            {
                // Once cleared, this flag stays false, though every path below either breaks out
                // of the loop or returns.
                l_continue = false;
            }

            //Are both characters digits? If so we need to compare the whole number
            if( l_leftCharIsDigit && l_rightCharIsDigit)
            {
                //cut out everything we have already compared
                l_leftName = l_leftName.substring( l_index );
                // Both names are cut at the same index, so they keep the same prefix before the
                // number. Leading zeros are counted and stripped so that "005" and "5" compare by
                // value.
                l_leftLeading = 0;
                //skip all leading zeros
                while( l_leftName.length() > 0 && l_leftName.codePointAt( 0 ) == 48 )
                {
                    l_leftName = l_leftName.substring( 1 );
                    l_leftLeading++;
                }
                
                //cut out everything we have already compared
                l_rightName = l_rightName.substring( l_index );
                l_rightLeading = 0;
                //skip all leading zeros
                while( l_rightName.length() > 0 && l_rightName.codePointAt( 0 ) == 48 )
                {
                    l_rightName = l_rightName.substring( 1 );
                    l_rightLeading++;
                }
                // After stripping, the names can differ in length, so the bound for the second
                // loop is recalculated.
                l_length = Math.min( l_leftName.length(), l_rightName.length() );
                // The number comparison continues in the second loop on the shortened names.
                break;
            }
            else
            {
                //Compare the char
                return l_leftName.compareTo( l_rightName );
            }
        }
        
        //Compare each char, we are done when there is a difference
        for( int l_compareIndex = 0 ; l_compareIndex < l_length ; l_compareIndex++ )
        {
            // The names here start at the first non-zero digit, or at whatever follows the zeros.
            int l_leftChar = l_leftName.codePointAt( l_compareIndex );
            int l_rightChar = l_rightName.codePointAt( l_compareIndex );

            // See if the current character is a digit from zero to nine
            if (l_leftChar > 47 && l_leftChar < 58)
                l_leftCharIsDigit = true;
            else
                l_leftCharIsDigit = false;

            // See if the current character is a digit from zero to nine
            if (l_rightChar > 47 && l_rightChar < 58)
                l_rightCharIsDigit = true;
            else
                l_rightCharIsDigit = false;

            // See where we can avoid comparing the entire number
            if(  !l_leftCharIsDigit && !l_rightCharIsDigit )
            {
                //compare the chars to the char index
                for( int l_charIndex = 0 ; l_charIndex < l_compareIndex ; l_charIndex++ )
                {
                    // Both names have reached the end of the number at the same index. Because the
                    // digits before this index were equal in count, the first differing digit
                    // decides the order. For example, "12a" versus "19a" gives -1.
                    int l_lchar = l_leftName.codePointAt( l_charIndex );
                    int l_rchar = l_rightName.codePointAt( l_charIndex );
                    
                    //Clear difference
                    if( l_lchar < l_rchar )
                    {
                        return -1;
                    }
                    else if( l_lchar > l_rchar )
                    {
                        return 1;
                    }
                }

                //Compare the leading zeros
                if( l_leftLeading > l_rightLeading )
                {
                    // More leading zeros sort first, so "005x" comes before "5x" when the numbers
                    // are equal.
                    return -1;
                }
                else if( l_leftLeading < l_rightLeading )
                {
                    return 1;
                }
                
                //Compare the rest of the left and right names
                return l_leftName.compareTo( l_rightName );
            }
            else if( ! l_leftCharIsDigit && l_rightCharIsDigit )
            {
                // The left number ended first, so it has fewer digits and is smaller. For example,
                // "9a" versus "10a" gives -1.
                return -1;
            }
            else if( l_leftCharIsDigit && ! l_rightCharIsDigit )
            {
                return 1;
            }

            //See if we are at the last character of the shorter string
            //AND if both of the current characters are digits
            if( l_leftCharIsDigit && l_rightCharIsDigit && l_compareIndex+1 == l_length && l_leftName.length() != l_rightName.length() )
            {
                // The shorter name ends in a digit, and if the longer one has another digit here,
                // its number has more digits. For example, "9" versus "10".
                if(  l_leftName.length() > l_rightName.length() )
                {
                    int l_char = l_leftName.codePointAt( l_compareIndex+1 );
                    if( l_char > 47 && l_char < 58 ) //it is a digit
                        return 1;
                }
                else
                {
                    int l_char = l_rightName.codePointAt( l_compareIndex+1 );
                    if( l_char > 47 && l_char < 58 ) //it is a digit
                        return -1;
                }
            }
        }

        //At this point we have the whole number, compare them
        int l_return = l_leftName.compareTo( l_rightName );
        // The names are fully equal after stripping, so leading zeros decide. For example, "005"
        // sorts before "05", which sorts before "5".
        if( l_return == 0 )
        {
            //They are the same number... so now it is all about leading zeros
            if( l_leftLeading > l_rightLeading )
            {
                return -1;
            }
            else if( l_leftLeading < l_rightLeading )
            {
                return 1;
            }
            return 0;
        }
        return l_return;
    }


    /**
     * Compares two entries by size. If p_left is the same size as p_right 0 is returned, -1
     * is returned if p_left is smaller then p_right and 1 is returns if p_left is larger the p_right
     * @param p_fsLeft the first file system entry
     * @param p_fsRight the second file system entry
     * @return  -1 if p_left is less the p_right, 1 if p_left is greater then p_right or 0 if they are the same
     */
    protected int compareSize( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight ) 
    {
        long l_leftSize = p_fsLeft.getEntrySize();
        long l_rightSize = p_fsRight.getEntrySize();
        // Compares explicitly instead of subtracting the long sizes, which could overflow the int
        // result.
        return ( l_leftSize == l_rightSize ) ? 0 : ( l_leftSize < l_rightSize ) ? -1 : 1;
    }
    
    /**
     * Used to compare FileSystemEntrys by creation date. Returns -1 if p_left was created before p_right, 
     * 0 if the two entries were created at the same time, and 1 if p_left was created after p_right
     *
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     * 
     * @return int -1 if p_left was created first, 1 if p_right was created first, or 0 if they were
     *         created at the same time.
     */
    protected int compareCreated( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight ) 
    {
        Timestamp l_timeLeft = p_fsLeft.getCreationTimestamp();
        Timestamp l_timeRight = p_fsRight.getCreationTimestamp();
        // Timestamp.before takes nanoseconds into account, so entries created within the same
        // millisecond are still ordered.
        return ( l_timeLeft.equals( l_timeRight ) ) ? 0 : ( l_timeLeft.before( l_timeRight ) ) ? -1 : 1;
    }
    
    /**
     * Used to compare FileSystemEntrys by date modified. Returns -1 if p_left was date modified before
     * p_right, 0 if the two entries were modified at the same time, and 1 if p_left was modified after p_right
     *
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     * 
     * @return int -1 if p_left was modified first, 1 if p_right was modified first, or 0 if they were
     *         modified at the same time.
     */
    protected int compareLastModified( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight ) 
    {
        Timestamp l_leftMod = p_fsLeft.getLastUpdateTimestamp();
        Timestamp l_rightMod = p_fsRight.getLastUpdateTimestamp();
        
        return ( l_leftMod.equals( l_rightMod ) ) ? 0 : ( l_leftMod.before( l_rightMod ) ) ? -1 : 1;	
    }
    
    /**
     * Used to compare FileSystemEntrys by creator, using the IDs of the creating users
     * (see {@link #comparePrincipals(String, String)}).
     *
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     * 
     * @return int the result of comparing the creators, or 0 if the creators could not be determined
     */
    protected int compareCreatedBy( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight )
    {
    	try
    	{
    		// Both creator IDs are resolved to users, and the user IDs are compared. Any lookup
    		// failure is logged, and the pair is treated as equal.
    		return comparePrincipals( p_fsLeft.getCreatedByPrincipalID(), p_fsRight.getCreatedByPrincipalID() );    		    		
    	}
    	catch( BridelinException l_exBridelin )
    	{
    		// The log tag matches the one in compareLastModifiedBy, so the tag alone does not tell
    		// the two call sites apart.
    		XSSLog.logException( 0, "FileSystemEntryComparator:2280", l_exBridelin );
    		
    	}
    	return 0;
    }

    /**
     * Used to compare FileSystemEntries by last modifier, using the IDs of the last modifying users
     * (see {@link #comparePrincipals(String, String)}).
     *
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     * 
     * @return int the result of comparing the last modifiers, or 0 if they could not be determined
     */
    protected int compareLastModifiedBy( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight )
    {
    	try
    	{
    		return comparePrincipals( p_fsLeft.getLastUpdatedByPrincipalID(), p_fsRight.getLastUpdatedByPrincipalID() );    		    		
    	}
    	catch( BridelinException l_exBridelin )
    	{
    		XSSLog.logException( 0, "FileSystemEntryComparator:2280", l_exBridelin );
    		
    	}
    	return 0;
    }
    
    /**
     * Used to compare FileSystemEntries by a dead (aka user-created) property. Will try lookup the properties on the 
     * FileSystemEntries. Returns a negative number if the values should be sorted p_left then p_right, a positive
     * number if they should be sorted in the opposite order, or 0 if equal. The object will be found and the value
     * determined, null values are dealt with (null values will come last) and the object is 
     * then cast to the correct class so the values can be compared. Currently supports the datatypes:
     * 
     *      1 (short string)
     *      3 (long)
     *      5 (timestamp)
     *      7 (boolean)
     *      9 (medium string)
     *      11 (big decimal)
     *
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     * 
     * @return int negative if p_left is first, positive if p_right is first, or 0 if they are the same.
     */
    protected int compareDeadProperty( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight ) 
    {        
        //Folders always sort before other entries
        int l_leftType = getType(p_fsLeft);
        int l_rightType = getType(p_fsRight);

        if (l_leftType != l_rightType)
        {
            // Same folder-first rule as NAME and BASE_NAME, and it likewise returns before the
            // descending flip.
            return ( l_leftType == FILE_TYPE_DIRECTORY ) ? -1 : 1;
        }

        Property l_leftProp;
        Property l_rightProp;

        try
        {
            PropertyDefinition l_defProp = PropertyDefinitionManager.findPropertyDefinition( m_propertyNameSpace, m_propertyName, m_context );	
            // If no definition exists for the namespace and name, every pair is equal, which keeps
            // the existing order under a stable sort.
            if( l_defProp == null )
                return 0;

            // Both sides are looked up with the same definition and context, so the cast below
            // assumes the right property has the same datatype as the left.
            l_leftProp = p_fsLeft.getProperty( l_defProp, true, m_context );
            l_rightProp = p_fsRight.getProperty( l_defProp, true, m_context );

            if( l_leftProp != null ) 
            {
                // An entry that has the property sorts before one that lacks it. This is in
                // ascending terms, so DESCENDING puts missing values first.
                if( l_rightProp == null )
                    return -1;

                // Only the left property's definition decides the datatype used for the
                // comparison.
                int l_datatype = l_leftProp.getPropertyDefinition().getDatatype();


                //long
                if( l_datatype == 3 )
                {
                    Long l_left = ( (LongProperty)l_leftProp ).getLongValue();
                    Long l_right = ( (LongProperty)l_rightProp ).getLongValue();
                    return l_left.compareTo( l_right );
                }

                //big decimal
                else if( l_datatype == 11 )
                {
                    BigDecimal l_left = ( (BigDecimalProperty)l_leftProp ).getBigDecimalValue();
                    BigDecimal l_right = ( (BigDecimalProperty)l_rightProp ).getBigDecimalValue();
                    return l_left.compareTo( l_right );
                }

                //Covers short string and Medium String cases
                else if( l_datatype == 1 || l_datatype == 9 )
                {
                    String l_left = l_leftProp.getValue();
                    String l_right = l_rightProp.getValue();
                    // Plain compareTo makes string properties case-sensitive, so every uppercase
                    // letter sorts before every lowercase one, unlike the NAME sort.
                    return l_left.compareTo( l_right );
                }

                //timestamp
                else if( l_datatype == 5 )
                {
                    Timestamp l_left = ((TimestampProperty)l_leftProp).getTimestampValue();
                    Timestamp l_right = ((TimestampProperty)l_rightProp).getTimestampValue();
                    return l_left.compareTo( l_right );
                }

                //boolean
                else if( l_datatype == 7 )
                {
                    Boolean l_left = ((BooleanProperty)l_leftProp).getBooleanValue();
                    Boolean l_right = ((BooleanProperty)l_rightProp).getBooleanValue();
                    boolean l_leftVal = l_left.booleanValue();
                    boolean l_rightVal = l_right.booleanValue();
                    // False sorts before true.
                    return ( l_leftVal == l_rightVal ) ? 0 : ( l_leftVal ) ? 1 : -1;
                }
                else
                {
                    // Unsupported datatypes compare as equal and produce a log entry on every
                    // comparison during a sort.
                    XSSLog.log( 0, "FileSystemEntryComparator:160", "Passed a datatype that is not accepted by FileSystemEntryComparator" );
                    return 0;
                }
            }
            else
            {
                //Both null: equal; only the left is null: left sorts after right
                return ( l_rightProp == null )? 0 : 1;
            }
        }
        catch( BridelinException l_e )
        {
            XSSLog.logException( 0, "FileSystemEntryComparator:160", l_e );
        }
        return 0;
    }
    
    /**
     * Compares two entries by base name (file name minus file extension)
     * @param p_left the first file system entry
     * @param p_right the second file system entry
     * @return  a negative number if p_left is less than p_right, a positive number if p_left is greater than p_right
     *          or 0 if they are the same
     */
    protected int compareBaseName( FileSystemEntry p_left, FileSystemEntry p_right ) 
    {        
        //Folders always sort before other entries
        int l_leftType = getType(p_left);
        int l_rightType = getType(p_right);

        if (l_leftType != l_rightType)
        {
            return ( l_leftType == FILE_TYPE_DIRECTORY ) ? -1 : 1;
        }
        else
        {
            // The file extension is removed before the natural-order comparison, so "a.txt" and
            // "a.doc" compare as equal.
            String l_leftName = FileSystemUtil.getBaseName( p_left.getName() );
            String l_rightName = FileSystemUtil.getBaseName( p_right.getName() );
            return compareFileSystemEntryNames( l_leftName, l_rightName );
        }
    }
    
    /**
     * Used to compare two principal(user or group) Ids by the IDs of the users they resolve to,
     * ignoring case first and using case only to break ties. A principal that cannot be found
     * sorts after one that can.
     *
     * @param p_principalIdLeft - the first principal
     * @param p_principalIdRight - the second principal
     * 
     * @return int negative if p_left sorts first, positive if p_right sorts first, or 0 if they
     *         are the same or both cannot be found.
     */
    protected int comparePrincipals( String p_principalIdLeft, String p_principalIdRight )
    {
    	try
    	{
    		// Principals that cannot be found sort after those that can, and two missing
    		// principals compare as equal.
    		UserBase l_ubLeft = InternalUsersUtil.findUserCached( p_principalIdLeft );
    		UserBase l_ubRight = InternalUsersUtil.findUserCached( p_principalIdRight );
    		if( l_ubLeft != null )
    		{
    			if( l_ubRight != null )
    			{
    				String l_strLeft = l_ubLeft.getID();
    				String l_strRight = l_ubRight.getID();
    				// Comparison ignores case first, and case breaks ties only for IDs that are
    				// equal ignoring case, which keeps the order consistent.
    				if( l_strLeft.equalsIgnoreCase( l_strRight ) )
    					return l_strLeft.compareTo( l_strRight );
    				else
    					return l_strLeft.compareToIgnoreCase( l_strRight );
    			}
    			else
    				// return -1 if left not null but right is
    				return -1;
    		}
    		else
    			// return 1 if left null but right is not, 0 if both null
    			return ( l_ubRight != null ) ? 1 : 0;
    	}
    	catch( BridelinException l_exBridelin )
    	{
    		XSSLog.logException( 0, "EntryComparator:2280", l_exBridelin );    		
    	}
    	return 0;
    }
    
    /**
     * Used to compare FileSystemEntries by owner, using the IDs of the owning users
     * (see {@link #comparePrincipals(String, String)}).
     * 
     * @param p_fsLeft - the first entry
     * @param p_fsRight - the second entry
     *
     * @return int the result of comparing the owners, or 0 if the owners could not be determined
     */
    protected int compareOwner( FileSystemEntry p_fsLeft, FileSystemEntry p_fsRight ) 
    {
    	try
    	{
    		return comparePrincipals( p_fsLeft.getEntryOwnerPrincipalID(), p_fsRight.getEntryOwnerPrincipalID() ); 		
    	}
    	catch( BridelinException l_exBridelin )
    	{
    		XSSLog.logException( 0, "FileSystemEntryComparator:544", l_exBridelin );
    		
    	}
    	return 0;
    }
    
    /**
    * Used uniformly to determine if an entry needs to be ordered based on its type.
    *
    * @param l_fse - the file system entry in question
    * 
    * @return int - FILE_TYPE_DIRECTORY if the entry is a directory, and FILE_TYPE_OTHER otherwise
    * 
    */
    private int getType(FileSystemEntry l_fse) {
    	int l_return = FILE_TYPE_OTHER;

        try
        {
    	    // Any exception while reading the content type leaves the entry as FILE_TYPE_OTHER
    	    // instead of failing the sort.
    	    if(l_fse instanceof FileSystemDirectory && !isXapp(l_fse) ) {
    		    l_return = FILE_TYPE_DIRECTORY;
    	    }
        } catch (Exception l_e) {
            //Historical reasons, should be once checked and corrected
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }
    	
    	return l_return;
    }


    // A directory whose content type marks it as an xapp is not treated as a folder
    private static boolean isXapp(FileSystemEntry p_entry) throws BridelinException 
    {
		boolean l_returnValue = false;
		String l_contentType = p_entry.getFileContentType();

		// A null or empty content type never marks an xapp. The instanceof check repeats the one
		// in getType.
		if (p_entry instanceof FileSystemDirectory && l_contentType != null && l_contentType.length() > 0 && l_contentType.startsWith("xythosxapp/")) {

			l_returnValue = true;

		}

		return l_returnValue;
    }
}
