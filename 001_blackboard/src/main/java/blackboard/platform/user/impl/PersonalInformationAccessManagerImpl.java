package blackboard.platform.user.impl;

import blackboard.data.system.PersonalInformationAccess;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.user.PersonalInformationAccessManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's settings of the personal information columns, kept in the table user_column_access.
 */
public class PersonalInformationAccessManagerImpl implements PersonalInformationAccessManager
{
  /**
   * @return the settings of each column, by column name, in display order
   */
  @Override
  public Map<String, PersonalInformationAccess> getColumnNameMappings()
  {
    // LinkedHashMap keeps the query's order: by display_sequence, then by column_name for equal
    // sequences.
    final Map<String, PersonalInformationAccess> result = new LinkedHashMap<String, PersonalInformationAccess>();
    JdbcQueryHelper.get( "select column_name, default_display_sequence, default_display_title, default_displayed_ind, "
                         + "default_editable_ind, display_sequence, display_title, displayed_ind, editable_ind "
                         + "from user_column_access order by display_sequence, column_name" )
        .forEach( new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row( JdbcQueryHelper q )
          {
            PersonalInformationAccess pia = new PersonalInformationAccess();
            pia.setColumnName( q.getString( 1 ) );
            pia.setDefaultDisplaySequence( q.getInt( 2 ) );
            pia.setDefaultDisplayTitle( q.getString( 3 ) );
            // Each Y/N flag is read with true as the default argument of getYesNo.
            pia.setDefaultDisplayed( q.getYesNo( 4, true ) );
            pia.setDefaultEditable( q.getYesNo( 5, true ) );
            pia.setDisplaySequence( q.getInt( 6 ) );
            pia.setDisplayTitle( q.getString( 7 ) );
            pia.setIsDisplayed( q.getYesNo( 8, true ) );
            pia.setIsEditable( q.getYesNo( 9, true ) );
            // A repeated column_name replaces the earlier value but keeps the earlier position in
            // the map.
            result.put( pia.getColumnName(), pia );
          }
        } );
    return result;
  }
}
