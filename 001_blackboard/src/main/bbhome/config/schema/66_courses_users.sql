-- The objects that the code of courses, users, the course and user searches, content metadata and locales names and
-- no earlier script holds (PostgreSQL). Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- CourseDbPersisterImpl, after a save that disables a course (new and disabled, or enabled before): its memberships
-- keep the course's status in row_status_crs_disable, and row_status_cache their status with the course's (their own
-- row_status when that is not enabled, else the course's). row_status itself stays as the membership was saved.
CREATE FUNCTION course_users_crs_disabled(p_crsmain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  UPDATE course_users cu
     SET row_status_crs_disable = c.row_status,
         row_status_cache = CASE WHEN COALESCE(cu.row_status, 0) = 0 THEN c.row_status ELSE cu.row_status END
    FROM course_main c
   WHERE c.pk1 = p_crsmain_pk1 AND cu.crsmain_pk1 = c.pk1;
END;
$$ LANGUAGE plpgsql;

-- ... and after a save that enables a disabled course again: the memberships' cached status is their own again.
CREATE FUNCTION course_users_crs_enabled(p_crsmain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  UPDATE course_users SET row_status_crs_disable = 0, row_status_cache = COALESCE(row_status, 0)
   WHERE crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql;

-- CourseTheme (@Table course_theme): the themes a course can be shown with (CourseThemeDAO, CourseThemeManager).
CREATE SEQUENCE course_theme_seq;
CREATE TABLE course_theme (
  pk1 integer PRIMARY KEY,
  name_key varchar(255),
  category_key varchar(255),
  css_path varchar(1000)
);

-- CourseSize (@Table course_size): the disk usage of a course in bytes, as DiskUsageTask records it.
CREATE SEQUENCE course_size_seq;
CREATE TABLE course_size (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer NOT NULL,
  size_course_files bigint,
  size_legacy_files bigint,
  size_protected_files bigint
);

-- CourseTocManagerImpl.repositionCourseToc: the course menu item takes the new position, the items of its course
-- between its old and new one move by one.
CREATE FUNCTION reposition_course_toc(course_toc_pk1 BIGINT, new_position INTEGER) RETURNS VOID AS $$
DECLARE
  v_old INTEGER;
  v_course BIGINT;
BEGIN
  SELECT position, crsmain_pk1 INTO v_old, v_course FROM course_toc WHERE pk1 = reposition_course_toc.course_toc_pk1;
  IF v_old IS NULL OR v_old = new_position THEN
    RETURN;
  END IF;
  IF new_position < v_old THEN
    UPDATE course_toc SET position = position + 1
    WHERE crsmain_pk1 = v_course AND position >= new_position AND position < v_old AND pk1 <> reposition_course_toc.course_toc_pk1;
  ELSE
    UPDATE course_toc SET position = position - 1
    WHERE crsmain_pk1 = v_course AND position > v_old AND position <= new_position AND pk1 <> reposition_course_toc.course_toc_pk1;
  END IF;
  UPDATE course_toc SET position = new_position WHERE pk1 = reposition_course_toc.course_toc_pk1;
END;
$$ LANGUAGE plpgsql;

-- AvailabilityRuleCalculatedGradeHelper reads the adaptive release criteria (avl_criteria, AvailabilityRuleDbMaps)
-- under the name the avl_crit_acl_* tables refer to.
CREATE VIEW avl_crit AS
  SELECT pk1, avl_rule_pk1, start_date, end_date, gradebook_main_pk1, reviewed_content_pk1, criteria_type
    FROM avl_criteria;

-- DropboxRecycleHandler: no code of the project writes users' uploads to a course, so this removes nothing.
CREATE FUNCTION course_user_uploads_rm(crsmain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  NULL;
END;
$$ LANGUAGE plpgsql;

-- UserDbPersisterImpl.assignObserver, ObserverAssociateQuery: the observer is associated with the user; the new
-- association's key is handed back.
CREATE FUNCTION observer_user_cr(observer_pk1 BIGINT, users_pk1 BIGINT, OUT pk1 BIGINT) AS $$
BEGIN
  observer_user_cr.pk1 := nextval('observer_user_seq');
  INSERT INTO observer_user (pk1, observer_pk1, users_pk1, row_status)
  VALUES (observer_user_cr.pk1, observer_user_cr.observer_pk1, observer_user_cr.users_pk1, 0);
END;
$$ LANGUAGE plpgsql;

-- ObserverDissociateQuery: the association of the observer and the user ends; a side given as null stands for all
-- (ObserverUserStrategyDissociateQuery passes null for a missing user).
CREATE FUNCTION observer_user_rm(observer_pk1 BIGINT, users_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM observer_user o
   WHERE o.observer_pk1 = COALESCE(observer_user_rm.observer_pk1, o.observer_pk1)
     AND o.users_pk1 = COALESCE(observer_user_rm.users_pk1, o.users_pk1);
END;
$$ LANGUAGE plpgsql;

-- CourseSearch and UserSearch: the LMS integrations (lms_integration; an integration is active unless its removal is
-- pending), the courses' links to them (course_lms_integration) and the users' accounts
-- in them (user_lms_integration) under the names and columns of the searches' SQL.
CREATE VIEW lms_integrations AS
  SELECT pk1, short_name, delegation_priority, integration_active_ind
    FROM lms_integration;
CREATE VIEW course_lms_integrations AS
  SELECT pk1, crsmain_pk1 AS course_pk1, lms_integration_pk1 AS lms_integrations_pk1, is_proxy_ind
    FROM course_lms_integration;
ALTER TABLE user_lms_integration
  ADD COLUMN lms_integrations_pk1 integer GENERATED ALWAYS AS (lms_integration_pk1) STORED;

-- CourseSearch matches course ids against their persisted lowercase value.
ALTER TABLE course_main ADD COLUMN lower_course_id varchar(1000) GENERATED ALWAYS AS (lower(course_id)) STORED;

-- The domain restriction of the searches: the courses, organizations and users of each domain (the domain_*_coll
-- rows in force) and the system roles that users hold in domains (domain_admin).
CREATE VIEW domain_course_vw AS
  SELECT DISTINCT domain_pk1, course_main_pk1 FROM domain_course_coll WHERE row_status = 0;
CREATE VIEW domain_organization_vw AS
  SELECT DISTINCT domain_pk1, course_main_pk1 FROM domain_organization_coll WHERE row_status = 0;
CREATE VIEW domain_user_vw AS
  SELECT DISTINCT domain_pk1, user_pk1 FROM domain_user_coll WHERE row_status = 0;
CREATE VIEW user_domain_vw AS
  SELECT user_pk1, domain_pk1, system_role FROM domain_admin;

-- CourseSearch (catalog): the institution roles a restricted course or organization category is open to.
CREATE SEQUENCE gateway_categories_roles_seq;
CREATE TABLE gateway_categories_roles (
  pk1 integer PRIMARY KEY,
  gateway_categories_pk1 integer NOT NULL,
  institution_roles_pk1 integer NOT NULL
);
CREATE SEQUENCE community_categories_roles_seq;
CREATE TABLE community_categories_roles (
  pk1 integer PRIMARY KEY,
  community_categories_pk1 integer NOT NULL,
  institution_roles_pk1 integer NOT NULL
);

-- Content metadata (MetadataDbMap, FormatDbMap, CatalogEntryDbMap, ContributorDbMap): a content item's metadata with
-- its format, catalog entries and contributors; the loaders read row_status 0 only.
CREATE SEQUENCE meta_formats_seq;
CREATE TABLE meta_formats (
  pk1 integer PRIMARY KEY,
  value varchar(255)
);
CREATE SEQUENCE meta_main_seq;
CREATE TABLE meta_main (
  pk1 integer PRIMARY KEY,
  dtmodified timestamp DEFAULT now(),
  course_contents_pk1 integer,
  meta_format_pk1 integer,
  row_status integer DEFAULT 0 NOT NULL,
  general_description text,
  general_language varchar(64),
  rights_cost char(1),
  copyright_or_restriction char(1),
  c_or_r_description text
);
CREATE SEQUENCE meta_catalog_seq;
CREATE TABLE meta_catalog (
  pk1 integer PRIMARY KEY,
  meta_main_pk1 integer NOT NULL,
  g_catalog_entry text,
  g_catalog_source text
);
CREATE SEQUENCE meta_contributor_seq;
CREATE TABLE meta_contributor (
  pk1 integer PRIMARY KEY,
  meta_main_pk1 integer NOT NULL,
  lc_person text,
  lc_role varchar(1000),
  lc_organization varchar(1000),
  lc_date varchar(1000)
);

-- The locales (BbLocaleDbMap, BbLocaleUpdateDbMap), which the locale manager reads when it is not standalone.
CREATE SEQUENCE locales_seq;
CREATE TABLE locales (
  pk1 integer PRIMARY KEY,
  locale varchar(64) NOT NULL UNIQUE,
  name varchar(255),
  alias varchar(255),
  is_enabled_course char(1) DEFAULT 'Y',
  is_enabled_organization char(1) DEFAULT 'Y',
  is_enabled_user char(1) DEFAULT 'Y',
  is_enabled char(1) DEFAULT 'Y',
  is_default char(1) DEFAULT 'N',
  is_editable char(1) DEFAULT 'Y',
  is_left_to_right char(1) DEFAULT 'Y',
  bb_version varchar(64),
  vendor_id varchar(255),
  vendor_name varchar(255),
  vendor_url varchar(1000),
  vendor_description varchar(4000),
  version_major integer,
  version_minor integer,
  version_patch integer,
  version_build integer,
  based_on_locale varchar(64)
);
