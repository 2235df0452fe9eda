package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.provider.MigrationProvider;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.UserIntegrationManager;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;
import blackboard.platform.integration.service.impl.LmsUserConversionResult;
import blackboard.platform.integration.service.impl.UserPasswordHelper;
import blackboard.platform.log.Log;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.impl.DomainAdminDbMap;
import blackboard.util.AnnotationUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonLmsIntegrationPersister extends LmsIntegrationPersister implements SnapshotPersister<Person> {

  private PersonPersister _internalPersister = null;

  private Authority _authority = null;
  private Results _results;

  private static final String BATCHUID_CONSTRAINT = "users_ak1";
  private static final String USERID_CONSTRAINT = "users_ak2";

  private static final int MAX_USERNAME_LENGTH = AnnotationUtil.getMaxLength(Person.class, "getUserName");

  // A value used to temporarily hold the LMS username value
  private static final String CACHED_LMS_USERNAME = "_cached.lmsusername";

  public PersonLmsIntegrationPersister(LmsIntegration integration, PersonPersister persister, Authority authority) {
    super(integration);
    _internalPersister = persister;
    _authority = authority;
  }

  public SnapshotPersister<?> getDelegatePersister() {
    return _internalPersister;
  }

  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException {
    _internalPersister.closeSession(strSessionId);
  }

  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException {
    _internalPersister.createSession(dataSourceBatchUid, sessionId);
  }

  public String createSession(String dataSourceBatchUid) throws PersistenceException {
    return _internalPersister.createSession(dataSourceBatchUid);
  }

  public Results remove(List<Person> objList) throws PersistenceException {
    return _internalPersister.remove(objList);
  }

  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, ValidationException {
    Person person = (Person)obj;

    setDefaultDataSource(person);
    // The raw username is cached before any resolution rewrites UserName, so the integration
    // record keeps the value the LMS sent.
    cacheLmsUsername(person);

    // Get the Bb User Id using the IMS Primary Identifier.
    Id userId = getUserIdByLmsSourcedid(person, true);
    // A null Id means no user matched the IMS sourcedid, so the person is created rather than
    // updated.
    boolean isNewUser = null == userId;
    boolean persistUser = true;

    if (isNewUser) {
      prepNewUser(person);
      this.resolveConflictsForImport(person);
    } else {
      // For an existing user this decides whether the user row is saved at all; integration
      // records may already have been written even when it returns false.
      persistUser = prepExistingUser(person, userId);
    }

    // This runs for every person, including ones that are not saved, and only changes the password
    // field.
    preparePersonInfo(person);

    // After a skipped save afterPersonPersist does not run either, so no integration link or auto
    // conversion happens for that person.
    if (persistUser)
    {
      personPersist(person, strSessionId, isNewUser);
      afterPersonPersist(person, isNewUser);
    }
  }

  /**
   * Each list save starts a fresh Results that the private helpers also append to, so this
   * instance must not be shared by concurrent list saves.
   */
  public Results save(List<Person> objList, String strSessionId) throws PersistenceException {
    _results = new Results();

    for (Person p : objList) {
      // A failure on one person is recorded against that person and the loop moves on, so one bad
      // record never stops the rest of the list.
      try {
        this.save(p, strSessionId);
      }
      catch (Exception e) {
        _results.addError(p, e);
      }
    }

    return _results;
  }

  private void preparePersonInfo(Person p)
  {
    // Only convert the password when it has been changed.
    if (!p.getBbAttributes().getBbAttribute("Password").getIsDirty())
    {
      return;
    }

    String password = p.getPassword();
    if (StringUtil.isEmpty(password))
    {
      return;
    }

    // Without a migration provider there is nothing to convert.
    MigrationProvider provider = LmsProviderFactory.getMigrationProvider(_integration.getId());
    if (provider == null)
    {
      return;
    }

    // The provider converts first and the helper then processes that result; the two calls are
    // applied in this order.
    p.setPassword(UserPasswordHelper.convertUserPassword(provider.convertPassword(password)));
  }

  private void personPersist(Person person, String strSessionId, boolean isNewUser)
  {
    try
    {
      _internalPersister.save(person, strSessionId);
    }
    catch (Exception e)
    {
      // A separate Results holds only this failure so handleErrors can read it as error 0 before
      // deciding what goes into _results.
      Results userResult = new Results();

      // If an exception occurred, add it to the user result list
      userResult.addError(person, e);

      // Handle the error, resolving user conflicts where configured.
      handleErrors(userResult, isNewUser);
    }
  }

  private void prepNewUser(Person person)
  {
    // This logic currently applies only to new users
    applyUsernameResolution(person, false);

    setUsersPrimaryPortalRole(person);
  }

  private void applyUsernameResolution(Person person, boolean changingExistingUsername)
  {
    String userName;
    // If we are promoting the LMS username then we must get the value from this field.
    if ( changingExistingUsername )
      userName = getCachedLmsUsername(person);
    else
      userName = person.getUserName();

    // With Always, every username goes through resolution and is lowercased; otherwise it is only
    // cut to the Person UserName length limit.
    if (_integration.getResolutionUseCase() == LmsIntegration.ResolutionUseCase.Always)
    {
      // Always resolve the username
      String newUserName = resolveUserName(userName);
      person.getBbAttributes().setString("UserName", newUserName.toLowerCase());
    } else {
      person.getBbAttributes().setString("UserName", StringUtil.truncateString(userName,
          MAX_USERNAME_LENGTH, ""));
    }
  }

  private boolean prepExistingUser(Person person, Id userId)
      throws PersistenceException, ValidationException
  {
    // User exists. Set the user's Id so it is found by the persister.
    person.setId(userId);

    // Capture the integration's status as the lms integration may get set.
    boolean canIntegrationEditUser = LmsIntegrationPersisterHelper.canIntegrationEditUser(_integration, person);

    // Don't allow an integration to change immutable fields on the user
    // for an existing user.
    resetImmutableValues(person);

    // If user exists and the setting is to remove or disable
    // then go ahead and make the call.
    if (person.getRecStatus().equals(IAdminObject.RecStatus.DELETE))
    {
      this.integrationRemoveUser(person);
      return false;  // there is no need save the user
    }

    // If there isn't an existing LMS integration record then create one so the
    // code below will work.
    String lmsUserName = null;
    UserLmsIntegration userLmsIntegration = this.getCurrentIntegrationRecord(person);
    if (userLmsIntegration == null)
    {
      // The primary role is added before the integration row, then authority is checked again so a
      // newly linked user can be edited.
      setUsersPrimaryPortalRole(person);

      this.integrationAddUser(person);

      // The primary integration role has been added so validate that this
      // integration now is authoritative for this user.
      canIntegrationEditUser = LmsIntegrationPersisterHelper.canIntegrationEditUser(_integration, person);
    } else
    {
      // capture current value of LMS username before updating the LMS
      // integrations records.
      lmsUserName = userLmsIntegration.getLmsUsername();

      // Update the existing LMS integration record.
      this.integrationUpdateUser(person, userLmsIntegration);
    }

    // Even if the integration is not authoritative for this user we still
    // want to allow the LMS integration data to update itself. There is no way
    // to handle the error if the current license does not allow for editing the
    // user.
    if (!LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_PLATFORM))
    {
      String str = "Current license does not allow edit of user %s.  This user will not be updated.";
      str = String.format(str, person.getUserName());
      _authority.getLogger().logWarning(str);
    } else
    {
      if (canIntegrationEditUser)
      {
        // Update the UserName.
        if (StringUtil.notEmpty(lmsUserName))
          this.integrationUpdateUserId(person, lmsUserName);

        return true;
      } else
      {
        String str = "Integration \"%s\" is not the authoritative integration for user %s.  This user will not be updated.";
        str = String.format(str, _integration.getShortName(), person.getUserName());

        _authority.getLogger().logWarning(str);
      }
    }

    return false;
  }

  private void cacheLmsUsername(Person person)
  {
    // Cache the LMS username using the raw username value.
    BbAttributes bbAttributes = person.getBbAttributes();
    String rawUserName = bbAttributes.getString("RawUserName");
    bbAttributes.setString(CACHED_LMS_USERNAME, rawUserName);
  }

  private String getCachedLmsUsername(Person person)
  {
    return person.getBbAttributes().getString(CACHED_LMS_USERNAME);
  }

  private void removeCachedLmsUsername(Person person)
  {
    person.getBbAttributes().removeBbAttribute(CACHED_LMS_USERNAME);
  }

  private void integrationRemoveUser(Person person)
  {
    try
    {
      UserIntegrationManagerFactory.getInstance().removeUserFromLmsIntegration(person.getId(), _integration.getId(), true);
    } catch (Exception e)
    {
      String str = "The user \"%s\" could not be removed from integration \"%s\".";
      str = String.format(str, person.getUserName(), _integration.getShortName());

      // The logger call may throw SnapshotException; it is swallowed here so a failed removal does
      // not stop the import.
      try
      {
        _authority.getLogger().logError(person, str, new SnapshotException(str, e));
      } catch (SnapshotException se)
      {
      }
    }
  }

  // The Person is not in an integration so add the database row and, if mapped,
  // also the security portal role.
  //
  private void integrationAddUser(Person person) throws PersistenceException
  {
        // The record stores the cached raw LMS username, not the resolved UserName that may have
        // been changed.
        String lmsUserName = this.getCachedLmsUsername(person);

        // Add the user's integration record.
        UserLmsIntegration userLmsIntegration = new UserLmsIntegration();

        userLmsIntegration.setUserId(person.getId());
        userLmsIntegration.setLmsIntegrationId(_integration.getId());
        userLmsIntegration.setLmsUsername(lmsUserName);
        userLmsIntegration.setSourcedidSource(person.getSourcedidSource());
        userLmsIntegration.setSourcedidId(getImsSourcedidId(person));
      
        // Be sure to save this row as this logic allows for a user to be associated
        // with an integration whether or not it has a primary role. This allows for
        // determining if different integrations are marking themselves as primary
        // for the same person.
        UserIntegrationManagerFactory.getInstance().saveUserIntegration(userLmsIntegration);
        
        // we now have enough information to set the user's role for particular authorization
        
        // Next, the person's domain role will be set appropriately,
        // if one exists.
        setUsersSecondaryPortalRole(person);

        // The domain admin row is added only when the person carries an integration role and the
        // institution domain exists.
        String integrationRoleIdentifier = person.getBbAttributes().getString("LmsIntegrationRole");
    if ( integrationRoleIdentifier != null ) {
      Domain domain = DomainManagerFactory.getInstance().getDomainByBatchUid(_integration.getInstitutionGlcid());
      if ( domain != null ) {
        DomainAdmin domAdmin = new DomainAdmin();
        domAdmin.setDomainId(domain.getId());
        domAdmin.setRole(integrationRoleIdentifier);
        domAdmin.setUserId(person.getId());
        InsertProcedureQuery insertRole = new InsertProcedureQuery(DomainAdminDbMap.MAP, domAdmin);
        insertRole.run();
      }                      
    }    
  }
  
  /**
   * Returns the current IntegrationRecord. Null if it does not exist.
   */
  private UserLmsIntegration getCurrentIntegrationRecord(Person person) throws KeyNotFoundException, PersistenceException
  {
    // A user may have records from several integrations; only the one for this integration counts.
    List<UserLmsIntegration> integrations = this.getUserLmsIntegrations(person);

    // Check if this integration already has an entry for this user.
    for (UserLmsIntegration userLmsIntegration : integrations)
    {
      if (_integration.getId().equals(userLmsIntegration.getLmsIntegrationId()))
        return userLmsIntegration;
    }

    return null;
  }

  /**
   * Sets the DataSourceId and DataSourceBatchUid properties from the current
   * authority.
   * 
   * Person objects are imported from a snapshot. They do not take on the
   * data source of a snapshot unless explicitly set.
   *
   */
  private void setDefaultDataSource(Person person)
  {
    person.setDataSourceId(_authority.getDataSource().getId());
    person.setDataSourceBatchUid(_authority.getDataSource().getBatchUid());
  }

  /**
   * Adds this integration's primary role to the user.
   */
  private void setUsersPrimaryPortalRole(Person person)
  {
    UserIntegrationManagerEx userIntegrationManager = UserIntegrationManagerExFactory.getInstance();
    userIntegrationManager.addPrimaryIntegrationRole(person, _integration);  
  }
  
  /**
   * Adds the secondary integration role to the user.
   */
  private void setUsersSecondaryPortalRole(Person person)
  {
    UserIntegrationManagerEx userIntegrationManager = UserIntegrationManagerExFactory.getInstance();
    userIntegrationManager.addSecondaryIntegrationRole(person);  
  }

  /**
   * Some of the Id and Dcs properties cannot be changed for an existing user.
   * 
   * Find the user and restore the imported user object with the correct values
   * for the immutable properties.
   * 
   * @param person
   *          - user from the snapshot
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  private void resetImmutableValues(Person person) throws KeyNotFoundException, PersistenceException
  {
    // Row status is ignored so a disabled or removed user is still found and its immutable values
    // restored.
    User existingUser = UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(person.getId());
    person.setBatchUid(existingUser.getBatchUid());

    // Cache the LMS username using the raw username value before the field is reset.
    this.cacheLmsUsername(person);
    person.setUserName(existingUser.getUserName());

    // The dataSourceId needs to be the one of the existing user.
    person.setDataSourceId(existingUser.getDataSourceId());
  }

  /**
   * Update the user's LMS integration information.
   * 
   * @param person
   *          - use to get IMS sourced ID from.
   * @param userLmsIntegration
   *          - updated in the database.
   * @throws PersistenceException
   */
  private void integrationUpdateUser(Person person, UserLmsIntegration userLmsIntegration) throws PersistenceException
  {
    String incomingUsername = this.getCachedLmsUsername(person);

    // The safe getter keeps the comparison below from running on a null source; incomingUsername
    // and incomingSourcedidId have no such guard.
    String incomingSourcedidSource = person.getBbAttributes().getSafeString("ReplacementSource");
    String incomingSourcedidId = person.getReplacementBatchUid();

    // If all three saved values match the incoming ones there is nothing to do.
    if (incomingUsername.equals(userLmsIntegration.getLmsUsername()) &&
        incomingSourcedidSource.equals(userLmsIntegration.getSourcedidSource()) &&
        incomingSourcedidId.equals(userLmsIntegration.getSourcedidId()))
    {
      return;
    }

    try
    {
      UserIntegrationManagerExFactory.getInstance().setLmsUserAttributes(_integration.getId(), person.getId(), incomingUsername, incomingSourcedidSource, incomingSourcedidId);
    } catch (ValidationException e)
    {
      throw new PersistenceException(e);
    }
  }

  private void integrationUpdateUserId(Person person, String lmsUserName) throws ValidationException, PersistenceException
  {
    // Get the original username that was cached for this user.
    String originalUserName = getCachedLmsUsername(person);

    // If the LMS usernames are different, the username needs to be reset
    if (!lmsUserName.equals(originalUserName))
    {
      applyUsernameResolution(person, true);

      this.resolveConflictsForImport(person);
    }
  }

  /**
   * Only new users get an integration link here; existing users were linked during
   * prepExistingUser.
   */
  private void afterPersonPersist(Person person, boolean isNewUser) throws PersistenceException
  {
    if (!isNewUser)
      return;

    try
    {
      // If there is no Id set then the user was not persisted so
      // there is nothing to do here.
      if (!person.getBbAttributes().getBbAttribute("id").getIsSet())
        return;

      // Now create the authentication link between the LMS Integration and the user.
      this.integrationAddUser(person);
    } catch (KeyNotFoundException knfe)
    {
      // this exception shouldn't happen that often since we're using the
      // Id of the person that was just saved
    } catch (PersistenceException e)
    {
      _results.addError(person, e);
    }

    if (this.autoConvertUsersEnabled())
      this.autoConvertUser(person);
  }

  private void autoConvertUser(Person person) throws PersistenceException
  {
    Log auditLog = IntegrationUtils.getIntegrationLog();
    try
    {
      // convert user
      Map<String, Person> usersToConvert = new HashMap<String, Person>();
      // The map is keyed by username so each conversion result can be traced back to its Person.
      usersToConvert.put(person.getUserName(), person);

      UserIntegrationManagerEx mgr = UserIntegrationManagerExFactory.getInstance(false);
      Set<LmsUserConversionResult> conversionResults = mgr.convertUsers(usersToConvert.keySet(), auditLog, true);

      for (LmsUserConversionResult userResult : conversionResults)
      {
        if (!userResult.isConverted())
          _results.addError(usersToConvert.get(userResult.getUserName()), new PersistenceException("Could not convert user "
              + userResult.getUserName()));
      }

    } catch (Exception e)
    {
      throw new PersistenceException(e);
    }
  }

  private void handleErrors(Results results, boolean isNewUser)
  {
    // Callers pass a Results holding exactly one error, so index 0 is the only entry.
    Results.Error error = results.getError(0);
    Person person = (Person) error.getObject();

    String userName = person.getUserName();
    // Only attempt conflict resolution for duplicate UserName or BatchUid constraint violations.
    if (!(ExceptionUtil.isSqlConstraintViolation(error.getException(), BATCHUID_CONSTRAINT) || ExceptionUtil
        .isSqlConstraintViolation(error.getException(), USERID_CONSTRAINT)))
    {
      // Not a conflict (e.g. other kind of integrity violation exception),
      // add error to the "results" object so it is reported to snapshot log.
      _results.addError(error);
    } else
    {
      // We could do some conflict resolution, but is the LMS integration configured to do so?
      LmsIntegration.ResolutionUseCase resolutionUseCase = _integration.getResolutionUseCase();

      switch (resolutionUseCase)
      {
        // Always already resolved the name before saving, and Never allows no change, so a
        // collision here is only reported.
        case Always:
        case Never:
          // If using "never" or "always" resolution cases and we still got an exception, just report the problem.
          _results.addError(error);
          break;
        case OnCollision:
          // Conflict resolution is configured so resolve conflicts.
          person.getBbAttributes().setString("UserName", resolveUserName(userName));
          if (isNewUser)
          {
            person.setBatchUid(resolveBatchUid(person.getBatchUid()));
          } else
          {
            if (StringUtil.notEmpty(person.getReplacementBatchUid()))
              person.setReplacementBatchUid(resolveBatchUid(person.getReplacementBatchUid()));
          }

          // Retry the save after the conflict resolution
          try
          {
            // The retry saves without the session id passed to the first attempt.
            _internalPersister.save(person);
            String msgFormat = "Collision Detected: Changed username from %s to %s";
            String message = String.format(msgFormat, userName, person.getUserName());
            _authority.getLogger().logWarning(message);
          } catch (Exception e)
          {
            _results.addError(error);
            String msgFormat = "Failed to resolve user collision.  Attempted to change username from %s to %s";
            String message = String.format(msgFormat, userName, person.getUserName());

            _authority.getLogger().logWarning(message);
          }
          break;
        default:
          // Any new resolution case must be handled above, or every collision for it fails here.
          throw new RuntimeException("Invalid resolution use case encountered.");
      }
    }
  }

  private String resolveUserName(String userName)
  {
    return resolveIdConflict(userName, Person.class, "getUserName");
  }

  private String resolveBatchUid(String batchUid)
  {
    return resolveIdConflict(batchUid, Person.class, "getBatchUid");
  }

  private boolean autoConvertUsersEnabled()
  {
    if (!_integration.isAutoConvertUsers())
      return false;

    Context ctx = ContextManagerFactory.getInstance().getContext();
    // If this is in the context of the ApplicationLauncher then this feature should not run.
    if (null != ctx.getAttribute("ApplicationLauncher.applicationName"))
      return false;

    return true;
  }

  /**
   * Resolves conflicts with existing users.
   * 
   * @param obj
   *          - person object with data to modify.
   * @throws PersistenceException
   * @throws ValidationException
   */
  private void resolveConflictsForImport(Person obj) throws PersistenceException, ValidationException
  {
    // The conflicts resolution is done only for a batch import.
    if (!_ctx.getIsOfflineImport())
      return;

    boolean foundUserConflict = conflictsWithExistingUser(obj);

    // Only apply conflict resolution if a conflict exists
    // or if resolution formatting is always used.
    if (!_ctx.getAlwaysUseResolutionFormatting() && !foundUserConflict)
      return;

    // Don't cache these values for the UserIntegration record since they are just
    // temporary values.
    this.removeCachedLmsUsername(obj);

    resolveIdentifier(obj, "BatchUid", "UserName");

    // If a conflict remains after resolution the person fails with a ValidationException instead
    // of being saved.
    if (this.conflictsWithExistingUser(obj))
      throw new ValidationException("User conflict could not be not resolved");

    // Cache the LMS username using the raw username value.
    this.cacheLmsUsername(obj);
  }

  /**
   * Determines if the user object conflicts with an existing user. In order to
   * conflict, there must be a username and/or UUID that matches a user with a
   * different data source or integration record.
   * 
   * @param obj
   *          - person object to check for a conflict.
   * @return true if a conflict exists.
   * @throws PersistenceException
   */
  private boolean conflictsWithExistingUser(Person obj) throws PersistenceException
  {
    User aUser;

    // The batch uid is checked first and a match ends the check; a missing user is not a conflict,
    // so the username is checked next.
    try
    {
      // check for a UUID conflict
      aUser = UserDbLoader.Default.getInstance().loadByBatchUid(obj.getBatchUid());

      if (isConflictingUser(obj, aUser))
        return true;
    } catch (KeyNotFoundException exc)
    {
    }

    try
    {
      // check for userName conflict
      aUser = UserDbLoader.Default.getInstance().loadByUserName(obj.getUserName());

      if (isConflictingUser(obj, aUser))
        return true;
    } catch (KeyNotFoundException exc)
    {
    }

    return false;
  }

  private boolean isConflictingUser(Person incomingUser, User loadedUser)
  {
    // If the user has a different data source then there is a conflict.
    if (!loadedUser.getDataSourceId().equals(_ctx.getDataSource().getId()))
      return true;

    // The user doesn't conflict if the user is already in the LMS integrations table
    // and it is for this integration.
    UserIntegrationManager userIntMgr = UserIntegrationManagerFactory.getInstance();
    UserLmsIntegration userInt = userIntMgr.getUserLmsIntegrationBySourcedid(_ctx.getIntegration().getId(),
        incomingUser.getSourcedidSource(), incomingUser.getBatchUid());
    if (null == userInt)
      return true;
    // The user does not conflict only when this integration's sourcedid record points to this same
    // user.
    return !userInt.getUserId().equals(loadedUser.getId());
  }
}
