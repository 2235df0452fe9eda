-- Tables of the platform services and of the loaders and persisters of the platform, portal, report,
-- collaboration and deployment areas (PostgreSQL). Table and column names from the *DbMap classes.
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- DomainDbMap
CREATE SEQUENCE domain_seq;
CREATE TABLE domain (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  batch_uid VARCHAR(256),
  description VARCHAR(4000),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  manual_ind CHAR(1) DEFAULT 'N' NOT NULL
);

-- DomainAdminDbMap
CREATE SEQUENCE domain_admin_seq;
CREATE TABLE domain_admin (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  user_pk1 INTEGER NOT NULL,
  domain_pk1 INTEGER NOT NULL,
  system_role VARCHAR(50) NOT NULL
);

-- The members of the domains: courses, organizations and users (DomainManager.getDomainsForObject,
-- NodeAssociationManagerImpl, the data integration's association maps). A row whose parent_domain_pk1 is its
-- domain is a direct association; a row without parent_domain_pk1 is one the domain's collection calculates
-- (pop_domain_<type>_coll) from the domain's data sources.
CREATE SEQUENCE domain_course_coll_seq;
CREATE TABLE domain_course_coll (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  domain_pk1 INTEGER NOT NULL,
  parent_domain_pk1 INTEGER,
  course_main_pk1 INTEGER NOT NULL,
  primary_ind CHAR(1) DEFAULT 'N' NOT NULL,
  data_src_batch_uid VARCHAR(256),
  row_status INTEGER DEFAULT 0 NOT NULL,
  rec_status INTEGER
);
CREATE SEQUENCE domain_organization_coll_seq;
CREATE TABLE domain_organization_coll (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  domain_pk1 INTEGER NOT NULL,
  parent_domain_pk1 INTEGER,
  course_main_pk1 INTEGER NOT NULL,
  primary_ind CHAR(1) DEFAULT 'N' NOT NULL,
  data_src_batch_uid VARCHAR(256),
  row_status INTEGER DEFAULT 0 NOT NULL,
  rec_status INTEGER
);
CREATE SEQUENCE domain_user_coll_seq;
CREATE TABLE domain_user_coll (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  domain_pk1 INTEGER NOT NULL,
  parent_domain_pk1 INTEGER,
  user_pk1 INTEGER NOT NULL,
  primary_ind CHAR(1) DEFAULT 'N' NOT NULL,
  data_src_batch_uid VARCHAR(256),
  row_status INTEGER DEFAULT 0 NOT NULL,
  rec_status INTEGER
);

-- AdminObjectCollection: the data sources whose objects a domain's collection takes in, by collection type
-- (DomainCollection.Type: U users, C courses, O organizations).
CREATE SEQUENCE domain_data_source_seq;
CREATE TABLE domain_data_source (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  domain_pk1 INTEGER NOT NULL,
  data_source_batch_uid VARCHAR(256) NOT NULL,
  collection_type CHAR(1) NOT NULL,
  UNIQUE (domain_pk1, data_source_batch_uid, collection_type)
);

CREATE FUNCTION domain_data_source_cr(domain_pk1 BIGINT, data_source_batch_uid VARCHAR, collection_type VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO domain_data_source (pk1, domain_pk1, data_source_batch_uid, collection_type)
  SELECT nextval('domain_data_source_seq'), $1, $2, $3
  WHERE NOT EXISTS (SELECT 1 FROM domain_data_source s
                    WHERE s.domain_pk1 = $1 AND s.data_source_batch_uid = $2 AND s.collection_type = $3);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION domain_data_source_rm(domain_pk1 BIGINT, data_source_batch_uid VARCHAR, collection_type VARCHAR)
RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_data_source s
  WHERE s.domain_pk1 = $1 AND s.data_source_batch_uid = $2 AND s.collection_type = $3;
END;
$$ LANGUAGE plpgsql;

-- CourseCollection.addCourse: the course (collection type C) or organization (O) of the course id joins the
-- domain directly.
CREATE FUNCTION domain_course_cr(domain_pk1 BIGINT, course_id VARCHAR, collection_type VARCHAR) RETURNS VOID AS $$
BEGIN
  IF $3 = 'O' THEN
    INSERT INTO domain_organization_coll (pk1, domain_pk1, parent_domain_pk1, course_main_pk1)
    SELECT nextval('domain_organization_coll_seq'), $1, $1, cm.pk1 FROM course_main cm
    WHERE cm.course_id = $2
      AND NOT EXISTS (SELECT 1 FROM domain_organization_coll c
                      WHERE c.domain_pk1 = $1 AND c.parent_domain_pk1 = $1 AND c.course_main_pk1 = cm.pk1);
  ELSE
    INSERT INTO domain_course_coll (pk1, domain_pk1, parent_domain_pk1, course_main_pk1)
    SELECT nextval('domain_course_coll_seq'), $1, $1, cm.pk1 FROM course_main cm
    WHERE cm.course_id = $2
      AND NOT EXISTS (SELECT 1 FROM domain_course_coll c
                      WHERE c.domain_pk1 = $1 AND c.parent_domain_pk1 = $1 AND c.course_main_pk1 = cm.pk1);
  END IF;
END;
$$ LANGUAGE plpgsql;

-- DomainCollection.calculate: the domain's calculated members are afresh the objects of its data sources.
CREATE FUNCTION pop_domain_course_coll(domain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_course_coll c WHERE c.domain_pk1 = $1 AND c.parent_domain_pk1 IS NULL;
  INSERT INTO domain_course_coll (pk1, domain_pk1, course_main_pk1)
  SELECT nextval('domain_course_coll_seq'), $1, cm.pk1
  FROM course_main cm JOIN data_source ds ON ds.pk1 = cm.data_src_pk1
  WHERE COALESCE(cm.service_level, 'F') <> 'C'
    AND ds.batch_uid IN (SELECT s.data_source_batch_uid FROM domain_data_source s
                         WHERE s.domain_pk1 = $1 AND s.collection_type = 'C')
    AND NOT EXISTS (SELECT 1 FROM domain_course_coll c WHERE c.domain_pk1 = $1 AND c.course_main_pk1 = cm.pk1);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION pop_domain_organization_coll(domain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_organization_coll c WHERE c.domain_pk1 = $1 AND c.parent_domain_pk1 IS NULL;
  INSERT INTO domain_organization_coll (pk1, domain_pk1, course_main_pk1)
  SELECT nextval('domain_organization_coll_seq'), $1, cm.pk1
  FROM course_main cm JOIN data_source ds ON ds.pk1 = cm.data_src_pk1
  WHERE cm.service_level = 'C'
    AND ds.batch_uid IN (SELECT s.data_source_batch_uid FROM domain_data_source s
                         WHERE s.domain_pk1 = $1 AND s.collection_type = 'O')
    AND NOT EXISTS (SELECT 1 FROM domain_organization_coll c WHERE c.domain_pk1 = $1 AND c.course_main_pk1 = cm.pk1);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION pop_domain_user_coll(domain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_user_coll c WHERE c.domain_pk1 = $1 AND c.parent_domain_pk1 IS NULL;
  INSERT INTO domain_user_coll (pk1, domain_pk1, user_pk1)
  SELECT nextval('domain_user_coll_seq'), $1, u.pk1
  FROM users u JOIN data_source ds ON ds.pk1 = u.data_src_pk1
  WHERE ds.batch_uid IN (SELECT s.data_source_batch_uid FROM domain_data_source s
                         WHERE s.domain_pk1 = $1 AND s.collection_type = 'U')
    AND NOT EXISTS (SELECT 1 FROM domain_user_coll c WHERE c.domain_pk1 = $1 AND c.user_pk1 = u.pk1);
END;
$$ LANGUAGE plpgsql;

-- SystemRoleDbMap (system roles read by the access manager and the domain administrators)
CREATE SEQUENCE system_roles_seq;
CREATE TABLE system_roles (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  system_role VARCHAR(50) NOT NULL UNIQUE,
  name VARCHAR(255),
  description VARCHAR(4000),
  removable_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

-- SystemRoleEntitlementDbMap
CREATE SEQUENCE system_roles_entitlement_seq;
CREATE TABLE system_roles_entitlement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  system_role VARCHAR(50) NOT NULL,
  entitlement_uid VARCHAR(255) NOT NULL
);
-- The built-in SYSTEM_ADMIN role (the administrator's, 00_platform.sql) holds every system entitlement the code checks
-- (AccessManagerServiceImpl reads them by role identifier).
INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid)
SELECT nextval('system_roles_entitlement_seq'), 'SYSTEM_ADMIN', uid
FROM (VALUES ('system.admin'), ('system.admin.report.definition.MODIFY'), ('system.admin.report.definition.VIEW'),
  ('system.administration.VIEW'), ('system.administration.top.VIEW'), ('system.course.CREATE'), ('system.course.DELETE'),
  ('system.course.VIEW'), ('system.course.copy.exact.EXECUTE'), ('system.course.copy.exists.EXECUTE'),
  ('system.course.copy.new.EXECUTE'), ('system.course.ecommerce.VIEW'), ('system.course.properties.MODIFY'),
  ('system.course.settings.MODIFY'), ('system.evidenceareatemplate.360report.VIEW'), ('system.evidenceareatemplate.CREATE'),
  ('system.evidenceareatemplate.DELETE'), ('system.evidenceareatemplate.MODIFY'), ('system.evidenceareatemplate.VIEW'),
  ('system.generic.VIEW'), ('system.institutionalhierarchy.MODIFY'), ('system.institutionalhierarchy.VIEW'),
  ('system.institutionalhierarchy.course.CREATE'), ('system.institutionalhierarchy.module.CREATE'),
  ('system.institutionalhierarchy.organization.CREATE'), ('system.lms_integration.MODIFY'), ('system.org.CREATE'),
  ('system.org.DELETE'), ('system.org.VIEW'), ('system.org.copy.exact.EXECUTE'), ('system.org.copy.exists.EXECUTE'),
  ('system.org.copy.new.EXECUTE'), ('system.org.ecommerce.VIEW'), ('system.org.generic.MODIFY'),
  ('system.org.properties.MODIFY'), ('system.portaloptions.managemodules.MODIFY'),
  ('system.portaloptions.managetabgroups.CREATE'), ('system.portaloptions.managetabgroups.DELETE'),
  ('system.portaloptions.managetabgroups.MODIFY'), ('system.portaloptions.managetabgroups.VIEW'), ('system.report.VIEW'),
  ('system.term.MODIFY'), ('system.term.VIEW'), ('system.user.CREATE'), ('system.user.VIEW'),
  ('system.user.properties.MODIFY')) AS e (uid);

-- CourseRoleDbMap: the course roles; the built-in ones (CourseRole.Ident) are not removable. Names are keys of the
-- bundle course_roles; course_org_ind C/O/B/N (CourseRole.RoleAvailability).
CREATE SEQUENCE course_roles_seq;
CREATE TABLE course_roles (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  course_role VARCHAR(50) NOT NULL UNIQUE,
  name VARCHAR(255),
  org_name VARCHAR(255),
  description VARCHAR(4000),
  removable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  course_org_ind CHAR(1) DEFAULT 'B' NOT NULL,
  act_as_instructor_ind CHAR(1) DEFAULT 'N' NOT NULL
);
INSERT INTO course_roles (pk1, course_role, name, org_name, removable_ind, course_org_ind, act_as_instructor_ind)
VALUES (nextval('course_roles_seq'), 'P', 'course.role.instructor', 'org.role.instructor', 'N', 'B', 'Y'),
       (nextval('course_roles_seq'), 'T', 'course.role.teaching_assistant', 'org.role.teaching_assistant', 'N', 'B', 'N'),
       (nextval('course_roles_seq'), 'B', 'course.role.course_builder', 'org.role.course_builder', 'N', 'B', 'N'),
       (nextval('course_roles_seq'), 'G', 'course.role.grader', 'org.role.grader', 'N', 'B', 'N'),
       (nextval('course_roles_seq'), 'S', 'course.role.student', 'org.role.student', 'N', 'B', 'N'),
       (nextval('course_roles_seq'), 'U', 'course.role.guest', 'org.role.guest', 'N', 'B', 'N');

-- CourseRoleEntitlementDbMap
CREATE SEQUENCE course_roles_entitlement_seq;
CREATE TABLE course_roles_entitlement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  course_role VARCHAR(50) NOT NULL,
  entitlement_uid VARCHAR(255) NOT NULL
);

-- ModuleDbMap
CREATE SEQUENCE module_seq;
CREATE TABLE module (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  plugins_pk1 INTEGER,
  title VARCHAR(255),
  ext_ref VARCHAR(255),
  module_type_ext_ref VARCHAR(255),
  description VARCHAR(4000),
  enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  user_addable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  deletable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  detachable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  hide_title_ind CHAR(1) DEFAULT 'N' NOT NULL,
  admin_ind CHAR(1) DEFAULT 'N' NOT NULL,
  allow_personalize CHAR(1) DEFAULT 'Y' NOT NULL,
  install_available CHAR(1) DEFAULT 'Y' NOT NULL,
  sort_priority INTEGER,
  short_name VARCHAR(255),
  manageable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  async_ind CHAR(1) DEFAULT 'N' NOT NULL,
  allow_async_ind CHAR(1) DEFAULT 'N' NOT NULL,
  availability_mask INTEGER,
  text_format_type CHAR(1)
);

-- ModuleTypeDbMap
CREATE SEQUENCE module_type_seq;
CREATE TABLE module_type (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  plugins_pk1 INTEGER,
  ext_ref VARCHAR(255) NOT NULL,
  title VARCHAR(255),
  view_jsp VARCHAR(1000),
  edit_jsp VARCHAR(1000),
  admin_jsp VARCHAR(1000),
  jsp_dir VARCHAR(1000),
  enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  ui_creatable_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

-- ModuleGroupDbMap (module groups: E = everyone, R = an institution role)
CREATE SEQUENCE module_group_seq;
CREATE TABLE module_group (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  title VARCHAR(255),
  institution_roles_pk1 INTEGER,
  module_group_type CHAR(1)
);

-- ModuleModuleGroupDbMap
CREATE SEQUENCE module_module_group_seq;
CREATE TABLE module_module_group (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  module_pk1 INTEGER NOT NULL,
  module_group_pk1 INTEGER NOT NULL
);

-- LayoutModuleGroup, ModuleCategory, ModuleModuleCategory (@Table classes read by the module loader)
CREATE SEQUENCE layout_module_group_seq;
CREATE TABLE layout_module_group (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  layout_pk1 INTEGER NOT NULL,
  module_group_pk1 INTEGER NOT NULL
);
CREATE SEQUENCE module_category_seq;
CREATE TABLE module_category (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  title VARCHAR(255),
  ext_ref VARCHAR(255),
  display_order INTEGER
);
CREATE SEQUENCE module_module_category_seq;
CREATE TABLE module_module_category (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  module_pk1 INTEGER NOT NULL,
  module_category_pk1 INTEGER
);

-- ModuleAdminDbMap
CREATE SEQUENCE module_admin_seq;
CREATE TABLE module_admin (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  users_pk1 INTEGER NOT NULL,
  module_pk1 INTEGER NOT NULL
);

-- PortalExtraInfoDbMap (extra_info holds the ExtraInfo XML)
CREATE SEQUENCE portal_extra_info_seq;
CREATE TABLE portal_extra_info (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  module_pk1 INTEGER NOT NULL,
  portal_viewer_pk1 INTEGER,
  extra_info TEXT
);

-- ChannelItemDbMap
CREATE SEQUENCE channel_item_seq;
CREATE TABLE channel_item (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  channel_pk1 INTEGER NOT NULL,
  title VARCHAR(1000),
  description TEXT,
  url VARCHAR(2000)
);

-- PortalBrandingDbMap
CREATE SEQUENCE portal_branding_seq;
CREATE TABLE portal_branding (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  gateway_src VARCHAR(1000),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  institution_roles_pk1 INTEGER,
  theme_pk1 INTEGER,
  color_palette_pk1 INTEGER,
  course_name_usage VARCHAR(50)
);

-- Theme (@Table theme): the shipped theme the first-commit code names (CourseThemeUtil: /themes/as_2012), a
-- default one (its style sheets under /themes/<ext_ref>).
CREATE SEQUENCE theme_seq;
CREATE TABLE theme (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  ext_ref VARCHAR(255),
  description VARCHAR(4000),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  theme_type_pk1 INTEGER
);
INSERT INTO theme (pk1, name, ext_ref, default_ind) VALUES (nextval('theme_seq'), 'as_2012', 'as_2012', 'Y');

-- ThemeType (@Table theme_type): the type a theme package names (ThemeManagerImpl, ThemeTypeManagerImpl).
CREATE SEQUENCE theme_type_seq;
CREATE TABLE theme_type (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  type VARCHAR(255)
);

-- ColorPalette (@Table color_palette): the palette of a branding or a group's style (BrandingUtil.getCssUrls).
CREATE SEQUENCE color_palette_seq;
CREATE TABLE color_palette (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  ext_ref VARCHAR(255),
  description VARCHAR(4000),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL
);

-- Branding (@Table branding): the default branding, which every host without its own branding gets
-- (BrandingManagerImpl), with the theme above.
CREATE SEQUENCE branding_seq;
CREATE TABLE branding (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  host_name VARCHAR(255),
  role_pk1 INTEGER,
  theme_pk1 INTEGER,
  color_palette_pk1 INTEGER,
  course_name_usage VARCHAR(50),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  dtmodified TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
INSERT INTO branding (pk1, name, host_name, theme_pk1, default_ind)
  SELECT nextval('branding_seq'), 'Default', 'localhost', pk1, 'Y' FROM theme WHERE ext_ref = 'as_2012';

-- ReportBrand (@Table report_brand)
CREATE SEQUENCE report_brand_seq;
CREATE TABLE report_brand (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  description VARCHAR(4000),
  node_pk1 INTEGER,
  work_ctx_pk1 INTEGER,
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  theme_pk1 INTEGER,
  header_text TEXT,
  footer_text TEXT
);

-- ReportDefinitionDbMap (report definitions a plug-in installs, and their report types)
CREATE SEQUENCE report_def_seq;
CREATE TABLE report_def (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  provider VARCHAR(255),
  plugins_pk1 INTEGER
);
CREATE SEQUENCE report_def_type_seq;
CREATE TABLE report_def_type (
  pk1 INTEGER DEFAULT nextval('report_def_type_seq') NOT NULL PRIMARY KEY,
  report_def_pk1 INTEGER NOT NULL,
  name VARCHAR(255) NOT NULL
);

-- CollabArchiveDescriptorDbMap
CREATE SEQUENCE collab_archive_descriptor_seq;
CREATE TABLE collab_archive_descriptor (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  collab_session_pk1 INTEGER NOT NULL,
  create_date TIMESTAMP,
  end_date TIMESTAMP,
  title VARCHAR(255),
  file_size_bytes INTEGER,
  available_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

-- DeploymentDbMap (FormattedText columns carry a <column>_type code)
CREATE SEQUENCE deployment_seq;
CREATE TABLE deployment (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(1000),
  description TEXT,
  context_pk1 INTEGER,
  parent_deployment_pk1 INTEGER,
  deployment_collection_key VARCHAR(1000),
  instrument_type VARCHAR(1000),
  start_date TIMESTAMP,
  end_date TIMESTAMP,
  scheduled_start_date TIMESTAMP,
  scheduled_end_date TIMESTAMP,
  status VARCHAR(2),
  anonymous_ind CHAR(1) DEFAULT 'N' NOT NULL,
  already_submitted_feedback TEXT,
  already_submitted_feedback_type CHAR(1),
  not_available_feedback TEXT,
  not_available_feedback_type CHAR(1),
  submitted_feedback TEXT,
  submitted_feedback_type CHAR(1),
  course_announcement_ind CHAR(1) DEFAULT 'N' NOT NULL,
  course_announcement TEXT,
  course_announcement_type CHAR(1),
  course_ann_inst_link_msg VARCHAR(1000),
  course_announcement_subject VARCHAR(1000),
  system_announcement_ind CHAR(1) DEFAULT 'N' NOT NULL,
  system_announcement TEXT,
  system_announcement_type CHAR(1),
  system_ann_inst_link_msg VARCHAR(1000),
  system_announcement_subject VARCHAR(1000),
  permanent_system_ann_ind CHAR(1) DEFAULT 'N' NOT NULL,
  permanent_course_ann_ind CHAR(1) DEFAULT 'N' NOT NULL,
  email_ind CHAR(1) DEFAULT 'N' NOT NULL,
  email_message TEXT,
  email_inst_link_msg VARCHAR(1000),
  email_from VARCHAR(1000),
  email_subject VARCHAR(1000),
  generate_context_list_ind CHAR(1) DEFAULT 'N' NOT NULL,
  recipient_count INTEGER DEFAULT 0 NOT NULL,
  response_count INTEGER DEFAULT 0 NOT NULL,
  course_ind CHAR(1) DEFAULT 'N' NOT NULL,
  org_ind CHAR(1) DEFAULT 'N' NOT NULL,
  user_ind CHAR(1) DEFAULT 'N' NOT NULL,
  unavailable_courses_ind CHAR(1) DEFAULT 'N' NOT NULL,
  report_distribution_ind CHAR(1) DEFAULT 'N' NOT NULL,
  report_distribution_start_date TIMESTAMP,
  report_distribution_end_date TIMESTAMP,
  dtmodified TIMESTAMP
);

-- ResponseDbMap
CREATE SEQUENCE response_seq;
CREATE TABLE response (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  base_pk1 INTEGER,
  deployment_pk1 INTEGER NOT NULL,
  crsmain_pk1 INTEGER,
  users_pk1 INTEGER,
  email_address VARCHAR(255),
  person_name VARCHAR(255),
  owner_title VARCHAR(255),
  status VARCHAR(20)
);

-- TrackingEventDbMap: the users' activity (logins, logouts, session time-outs, page, course, tab and content access)
CREATE SEQUENCE activity_accumulator_seq;
CREATE TABLE activity_accumulator (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  event_type VARCHAR(50) NOT NULL,
  status VARCHAR(20),
  data VARCHAR(4000),
  session_id BIGINT,
  user_pk1 INTEGER,
  course_pk1 INTEGER,
  group_pk1 INTEGER,
  content_pk1 INTEGER,
  timestamp TIMESTAMP DEFAULT now() NOT NULL
);

-- ScoreProvider: the grade providers that plug-ins register. The plug-in installer adopts, by handle, the
-- providers that no plug-in holds.
CREATE SEQUENCE gradebook_score_provider_seq;
CREATE TABLE gradebook_score_provider (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  handle VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  attempt_based_ind CHAR(1) DEFAULT 'N' NOT NULL,
  allow_multiple_ind CHAR(1) DEFAULT 'N' NOT NULL,
  allow_attempt_grading_ind CHAR(1) DEFAULT 'N' NOT NULL,
  grade_action VARCHAR(1000),
  review_action VARCHAR(1000),
  plugins_pk1 INTEGER
);

-- PlugInDbPersister.clearForUpdateById: before an update the plug-in lets go of its score providers, which
-- the update's installer adopts again by handle.
CREATE FUNCTION plugins_clear_for_update(plugins_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_score_provider p SET plugins_pk1 = NULL WHERE p.plugins_pk1 = plugins_clear_for_update.plugins_pk1;
END;
$$ LANGUAGE plpgsql;
