/*
 * Holds the mutable state of one deployment of an instrument: its name and context, a Status that
 * starts at Created, scheduling and report distribution dates, on/off flags plus subject and
 * message texts for email, course and system announcement delivery, recipient-kind flags, response
 * counts and a DeploymentReport for errors. Setters store whatever they are given without checks;
 * validate is where rules are enforced, looking at the scheduled dates and the recipient-kind
 * flags and throwing a single ValidationException that carries every warning found. A few getters
 * change what was stored: getContextId hides ids that are not valid primary keys, and the two
 * announcement subject getters substitute a bundle default when the stored subject is empty.
 */
package blackboard.platform.deployment;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.common.instrument.AbstractInstrumentContextHandler;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

public class Deployment extends AbstractIdentifiable implements Identifiable
{
  public enum DeploymentMethod
  {
    Email, CourseAnnouncement, SystemAnnouncement
  };

  /**
   * The three stored codes are listed in the same order as the three constants below.
   */
  @EnumValueMapping(values = {
    "CR", "DP", "CP"
  })
  public static enum Status 
  {
    // Each constant carries a bundle key, which getLabel turns into display text.
    Created("deployment.statusValue.created"), Deployed("deployment.statusValue.deployed"), Complete(
        "deployment.statusValue.complete");

    private final String _key;

    Status(String key)
    {
      _key = key;
    }

    public String getKey()
    {
      return _key;
    }

    public String getLabel()
    {
      // The instrument bound to the current context is preferred, so that its own bundle lookup
      // can supply the label; when no instrument is bound, the shared clp_instrument_core bundle
      // is read directly.
      DeployableInstrument ii = AbstractInstrumentContextHandler.getInstrumentFromContext();
      if(ii != null)
      {
        // The cast picks the String[] argument form and passes no substitution arguments, as a
        // null array.
        return InstrumentUtils.getBundleString(ii,"clp_instrument_core", _key, (String[])null);
      }

      return LocalizationUtil.getBundleString("clp_instrument_core", _key);
    }
  }

  private boolean _anonymous;
  private Calendar _startDate;
  private Calendar _endDate;
  private Calendar _scheduledStartDate;
  private Calendar _scheduledEndDate;
  private boolean _emailDeployment;
  private boolean _isCourseAnnouncement;
  private boolean _isSystemAnnouncement;
  private boolean _isPermanentSystemAnnouncement;
  private boolean _isPermanentCourseAnnouncement;
  /**
   * This may hold an id that getContextId will not return, so read it through the getter, which
   * gives null in that case.
   */
  private Id _contextId;
  /**
   * A new deployment starts in Created; isStartedOrComplete compares against this value.
   */
  private Status _status = Status.Created;
  private String _deploymentCollectionKey;
  private String _name;
  private String _description;
  private FormattedText _alreadySubmittedFeedback;
  private FormattedText _notAvailableFeedback;
  private FormattedText _submittedFeedback;
  private String _instrumentType;
  private String _systemAnnouncementSubject;
  private FormattedText _systemAnnouncement;
  private String _systemAnnInstLinkMessage;
  private String _courseAnnouncementSubject;
  private FormattedText _courseAnnouncement;
  private String _courseAnnInstLinkMessage;
  private String _emailMessage;
  private String _emailSubject;
  private String _emailInstLinkMessage;
  private String _emailFrom;
  /**
   * Both counts are kept exactly as the setters pass them; nothing in this class derives,
   * increments or range-checks them.
   */
  private int _recipientCount;
  private int _responseCount;
  private boolean _generateContextList;
  /**
   * These are recipient-kind flags. validate rejects a user deployment combined with a course or
   * org deployment, so user plus course produces a warning, while course plus org together passes.
   */
  private boolean _courseDeployment;
  private boolean _orgDeployment;
  private boolean _userDeployment;

  private boolean _forUnavailableCourses;
  // Report Distribution
  private boolean _reportDistributionEnabled;
  /**
   * The report distribution dates are not compared by validate, unlike the scheduled dates, so an
   * end date before its start date is accepted here.
   */
  private Calendar _reportDistributionStartDate;
  private Calendar _reportDistributionEndDate;

  private Id _parentDeploymentId;

  /**
   * There is one report per deployment, built during field initialisation with this instance as
   * its owner. The field is final, so getErrors always hands out that same object and it can never
   * be replaced.
   */
  private final DeploymentReport _errors = new DeploymentReport(this);
  
  /**
   * This is stored as given; no other setter in this class updates it, so whoever changes the
   * deployment must set it.
   */
  private Calendar _modifiedDate;
  
  public static final DataType DATA_TYPE = new DataType(Deployment.class);

  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getDescription()
  {
    return _description;
  }

  public Id getContextId()
  {
    // An id that Id.isValidPkId rejects comes back as null. Because setContextId stores any value,
    // an id that was set can still read back as null here.
    return Id.isValidPkId(_contextId) ? _contextId : null;
  }

  public Id getParentDeploymentId()
  {
    return _parentDeploymentId;
  }

  public void setParentDeploymentId(Id parentId)
  {
    _parentDeploymentId = parentId;
  }

  public void setContextId(Id id)
  {
    _contextId = id;
  }

  public String getDeploymentCollectionKey()
  {
    return _deploymentCollectionKey;
  }

  public void setDeploymentCollectionKey(String deploymentCollectionKey)
  {
    _deploymentCollectionKey = deploymentCollectionKey;
  }

  public String getInstrumentType()
  {
    return _instrumentType;
  }

  public void setInstrumentType(String instrumentType)
  {
    _instrumentType = instrumentType;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  public Calendar getScheduledStartDate()
  {
    return _scheduledStartDate;
  }

  public void setScheduledStartDate(Calendar scheduledStartDate)
  {
    _scheduledStartDate = scheduledStartDate;
  }

  public Calendar getScheduledEndDate()
  {
    return _scheduledEndDate;
  }

  public void setScheduledEndDate(Calendar scheduledEndDate)
  {
    _scheduledEndDate = scheduledEndDate;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    // Any value, including null, is stored without a transition check, so going from Complete back
    // to Created is accepted.
    _status = status;
  }

  public boolean getIsAnonymous()
  {
    return _anonymous;
  }

  public void setIsAnonymous(boolean anonymous)
  {
    _anonymous = anonymous;
  }

  public FormattedText getAlreadySubmittedFeedback()
  {
    return _alreadySubmittedFeedback;
  }

  public void setAlreadySubmittedFeedback(FormattedText alreadySubmittedFeedback)
  {
    _alreadySubmittedFeedback = alreadySubmittedFeedback;
  }

  public FormattedText getNotAvailableFeedback()
  {
    return _notAvailableFeedback;
  }

  public void setNotAvailableFeedback(FormattedText notAvailableFeedback)
  {
    _notAvailableFeedback = notAvailableFeedback;
  }

  public FormattedText getSubmittedFeedback()
  {
    return _submittedFeedback;
  }

  public void setSubmittedFeedback(FormattedText submittedFeedback)
  {
    _submittedFeedback = submittedFeedback;
  }

  public boolean getIsCourseAnnouncement()
  {
    return _isCourseAnnouncement;
  }

  public void setIsCourseAnnouncement(boolean isCourseAnnouncement)
  {
    _isCourseAnnouncement = isCourseAnnouncement;
  }

  public FormattedText getCourseAnnouncement()
  {
    return _courseAnnouncement;
  }

  public void setCourseAnnouncement(FormattedText courseAnnouncement)
  {
    _courseAnnouncement = courseAnnouncement;
  }

  public String getCourseAnnInstLinkMessage()
  {
    return _courseAnnInstLinkMessage;
  }

  public void setCourseAnnInstLinkMessage(String courseAnnInstLinkMessage)
  {
    _courseAnnInstLinkMessage = courseAnnInstLinkMessage;
  }

  public boolean getIsSystemAnnouncement()
  {
    return _isSystemAnnouncement;
  }

  public void setIsSystemAnnouncement(boolean isSystemAnnouncement)
  {
    _isSystemAnnouncement = isSystemAnnouncement;
  }

  public FormattedText getSystemAnnouncement()
  {
    return _systemAnnouncement;
  }

  public void setSystemAnnouncement(FormattedText systemAnnouncement)
  {
    _systemAnnouncement = systemAnnouncement;
  }

  public String getSystemAnnInstLinkMessage()
  {
    return _systemAnnInstLinkMessage;
  }

  public void setSystemAnnInstLinkMessage(String systemAnnInstLinkMessage)
  {
    _systemAnnInstLinkMessage = systemAnnInstLinkMessage;
  }

  public boolean getIsPermanentSystemAnnouncement()
  {
    return _isPermanentSystemAnnouncement;
  }

  public void setIsPermanentSystemAnnouncement(boolean isPermanentAnnouncement)
  {
    _isPermanentSystemAnnouncement = isPermanentAnnouncement;
  }

  public boolean getIsPermanentCourseAnnouncement()
  {
    return _isPermanentCourseAnnouncement;
  }

  public void setIsPermanentCourseAnnouncement(boolean isPermanentAnnouncement)
  {
    _isPermanentCourseAnnouncement = isPermanentAnnouncement;
  }

  public boolean getIsEmailDeployment()
  {
    return _emailDeployment;
  }

  public void setIsEmailDeployment(boolean isEmailDeployment)
  {
    _emailDeployment = isEmailDeployment;
  }

  public void setGenerateContextList(boolean generate)
  {
    _generateContextList = generate;
  }

  public boolean getGenerateContextList()
  {
    return _generateContextList;
  }

  public String getEmailMessage()
  {
    return _emailMessage;
  }

  public void setEmailMessage(String emailMessage)
  {
    _emailMessage = emailMessage;
  }

  public String getEmailInstLinkMessage()
  {
    return _emailInstLinkMessage;
  }

  public void setEmailInstLinkMessage(String emailInstLinkMessage)
  {
    _emailInstLinkMessage = emailInstLinkMessage;
  }

  /**
   * @return The 'from' email address for this deployment.
   */
  public String getEmailFrom()
  {
    return _emailFrom;
  }

  /**
   * @param emailFrom The 'from' email address to use when sending emails for this deployment
   */
  public void setEmailFrom(String emailFrom)
  {
    _emailFrom = emailFrom;
  }

  public String getEmailSubject()
  {
    return _emailSubject;
  }

  public void setEmailSubject(String emailSubject)
  {
    _emailSubject = emailSubject;
  }

  public void setRecipientCount(int recipientCount)
  {
    _recipientCount = recipientCount;
  }

  public int getRecipientCount()
  {
    return _recipientCount;
  }

  public void setResponseCount(int responseCount)
  {
    _responseCount = responseCount;
  }

  public int getResponseCount()
  {
    return _responseCount;
  }

  public void setModifiedDate(Calendar dateModified)
  {
    _modifiedDate = dateModified;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public String getSystemAnnouncementSubject()
  {
    // When the stored subject is empty according to StringUtil.isEmpty, the bundle title is
    // returned instead. This getter can therefore return text the setter never received, and
    // setting an empty subject amounts to asking for the default.
    if(StringUtil.isEmpty(_systemAnnouncementSubject))
    {
      return BundleManagerFactory.getInstance().getBundle("clp_instrument_core")
          .getString("deployment.announce.title");
    }
    return _systemAnnouncementSubject;
  }

  public void setSystemAnnouncementSubject(String systemAnnouncementSubject)
  {
    this._systemAnnouncementSubject = systemAnnouncementSubject;
  }

  public String getCourseAnnouncementSubject()
  {
    // This uses the same fallback rule and the same bundle key as the system announcement subject,
    // so both defaults read identically.
    if(StringUtil.isEmpty(_courseAnnouncementSubject))
    {
      return BundleManagerFactory.getInstance().getBundle("clp_instrument_core")
          .getString("deployment.announce.title");
    }
    return _courseAnnouncementSubject;
  }

  public void setCourseAnnouncementSubject(String courseAnnouncementSubject)
  {
    this._courseAnnouncementSubject = courseAnnouncementSubject;
  }

  public boolean isCourseDeployment()
  {
    return _courseDeployment;
  }

  public void setCourseDeployment(boolean courseDeployment)
  {
    this._courseDeployment = courseDeployment;
  }

  public boolean isOrgDeployment()
  {
    return _orgDeployment;
  }

  public void setOrgDeployment(boolean orgDeployment)
  {
    this._orgDeployment = orgDeployment;
  }

  public boolean isUserDeployment()
  {
    return _userDeployment;
  }

  public void setUserDeployment(boolean userDeployment)
  {
    this._userDeployment = userDeployment;
  }

  public boolean isForUnavailableCourses()
  {
    return this._forUnavailableCourses;
  }

  public void setForUnavailableCourses(boolean forUnavailableCourses)
  {
    this._forUnavailableCourses = forUnavailableCourses;
  }

  public boolean isReportDistributionEnabled()
  {
    return _reportDistributionEnabled;
  }

  public void setReportDistributionEnabled(boolean reportDistributionEnabled)
  {
    this._reportDistributionEnabled = reportDistributionEnabled;
  }

  public Calendar getReportDistributionStartDate()
  {
    return _reportDistributionStartDate;
  }

  public void setReportDistributionStartDate(Calendar reportDistributionStartDate)
  {
    this._reportDistributionStartDate = reportDistributionStartDate;
  }

  public Calendar getReportDistributionEndDate()
  {
    return _reportDistributionEndDate;
  }

  public void setReportDistributionEndDate(Calendar reportDistributionEndDate)
  {
    this._reportDistributionEndDate = reportDistributionEndDate;
  }

  public DeploymentReport getErrors()
  {
    return _errors;
  }
  
  public boolean isStartedOrComplete()
  {
    // Only Created is excluded, so the result is true for Deployed and Complete, and also true if
    // the status was set to null.
    return (_status != Status.Created);
  }       

  public void validate() throws ValidationException
  {
    // Warnings are gathered in one exception so the caller sees every problem together rather than
    // only the first.
    ValidationException ve = new ValidationException();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
    
    // This check runs only when both scheduled dates are set. Because it uses <=, equal times also
    // fail: a start and end both at 10:00 give a warning, while an end one millisecond later
    // passes.
    if (null != _scheduledStartDate && null != _scheduledEndDate &&
        _scheduledEndDate.getTimeInMillis() <= _scheduledStartDate.getTimeInMillis()) {
      ve.addWarning(new ValidationWarning(bundle.getString("deployment.scheduling.end.date.before.start.date")));
    }
    
    // A user deployment may not also be a course or org deployment; the course and org flags alone
    // never trigger this warning.
    if ((_courseDeployment || _orgDeployment) && _userDeployment) {
      ve.addWarning(new ValidationWarning(bundle.getString("deployment.invalid_recipient.user_course_combination")));
    }
    
    // The exception is thrown only when at least one warning was added; otherwise validate returns
    // without touching any state.
    if (ve.getWarnings().size() > 0) {
      throw ve;
    }
  }
}
