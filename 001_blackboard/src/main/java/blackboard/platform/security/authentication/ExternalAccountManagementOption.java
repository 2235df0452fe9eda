package blackboard.platform.security.authentication;

import blackboard.base.BbEnum;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

/**
 * Typed values of the user_account property in the installed HTTP authentication configuration.
 */
public final class ExternalAccountManagementOption extends BbEnum
{

      private static final String AUTH_PROPS_KEY_USER_ACCOUNT = "user_account";

      public static final ExternalAccountManagementOption CREATE = new ExternalAccountManagementOption("create");
      
      public static final ExternalAccountManagementOption DENY = new ExternalAccountManagementOption("deny");

      public static final ExternalAccountManagementOption RECONCILE = new ExternalAccountManagementOption("reconcile");

      /**
       * Class constructor.
       * 
       * @param enumFieldName
       *          the field name of this option
       */
      private ExternalAccountManagementOption(String enumFieldName)
      {
            super(enumFieldName);
      }

      /**
       * get the specific ExternalAccountManagementOption from a string field name.
       * 
       * @param fieldNameString
       *          how the value is put into the configuration
       * @return ExternalAccountManagementOption
       */
      private static ExternalAccountManagementOption fromFieldName(String fieldNameString) throws IllegalArgumentException
      {
            return (ExternalAccountManagementOption) BbEnum.fromFieldName(fieldNameString, ExternalAccountManagementOption.class);
      }

    /**
     * Retrieves the configured handling for external users without a Blackboard user account.
     * @return ExternalAccountManagementOption installed instance
     * @throws RuntimeException if the authentication configuration cannot be read.
     */

   public static ExternalAccountManagementOption getInstalledInstance(){
   
     BundleManager bundleMgr = BundleManagerFactory.getInstance();
     BbResourceBundle bundle = bundleMgr.getBundle( "security" );
     // The message is fetched before the lookup, so the same text is both logged and thrown.
     final String ERROR = bundle.getString("external_actmgmt.error");
          
     ExternalAccountManagementOption option = null;
     HttpAuthConfig authConfig = null;
     try
     {
        authConfig = HttpAuthConfig.getInstalledInstance();        
        // Exceptions are only logged here. The null check below turns them, and a null lookup
        // result, into a single RuntimeException, so callers never receive null.
        option = fromFieldName((String)authConfig.getProperty(AUTH_PROPS_KEY_USER_ACCOUNT));
     }
     catch (Exception e)
     {
        LogServiceFactory.getInstance().logError(ERROR, e);
     }
    
     if (authConfig == null || option == null) 
     {
        throw new RuntimeException(ERROR);
     }
     
     return option;
    
   }      
      
      
      
      /**
       * Checks if the Blackboard system is configured to reconcile external user accounts with existing Blackboard accounts.
       * This is the ExternalAccountManagementOption value 'reconcile'.
       * @return boolean
       */
      public boolean isReconcile()
      {
            return RECONCILE.equals(this);
      }

      /**
       * Checks if the Blackboard system is configured to deny users access to Blackboard if their external accounts don't have an associated Blackboard account.
       * This is the ExternalAccountManagementOption value 'deny'.
       * @return boolean
       */
      public boolean isDeny()
      {
            return DENY.equals(this);
      }

      /**
       * Checks if the Blackboard system is configured to create Blackboard accounts for external users with no existing Blackboard accounts.  This is the
       * ExternalAccountManagementOption 'create'.
       * @return boolean
       */
      public boolean isCreate()
      {
	    return CREATE.equals(this);
      }

}
