-- The activity purge (PurgeAccumulatorUtil, command purge-live on the main database; purge-stats takes a cut-off
-- date instead of a day count). daily_system_tracking copies the activity_accumulator rows not yet copied into
-- system_tracking, which keeps them after purge_accumulator has removed them from the accumulator.
CREATE TABLE system_tracking (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  event_type VARCHAR(50) NOT NULL,
  status VARCHAR(20),
  data VARCHAR(4000),
  session_id BIGINT,
  user_pk1 INTEGER,
  course_pk1 INTEGER,
  group_pk1 INTEGER,
  content_pk1 INTEGER,
  timestamp TIMESTAMP NOT NULL
);

CREATE FUNCTION daily_system_tracking() RETURNS void AS $$
  INSERT INTO system_tracking (pk1, event_type, status, data, session_id, user_pk1, course_pk1, group_pk1,
                               content_pk1, timestamp)
  SELECT a.pk1, a.event_type, a.status, a.data, a.session_id, a.user_pk1, a.course_pk1, a.group_pk1,
         a.content_pk1, a.timestamp
    FROM activity_accumulator a
   WHERE NOT EXISTS (SELECT 1 FROM system_tracking s WHERE s.pk1 = a.pk1);
$$ LANGUAGE sql;

-- Removes the activity older than days_to_keep days (purge-live) or than before_date (purge-stats).
CREATE FUNCTION purge_accumulator(days_to_keep BIGINT) RETURNS void AS $$
  DELETE FROM activity_accumulator a WHERE a.timestamp < localtimestamp - days_to_keep * INTERVAL '1 day';
$$ LANGUAGE sql;

CREATE FUNCTION purge_accumulator(before_date VARCHAR) RETURNS void AS $$
  DELETE FROM activity_accumulator a WHERE a.timestamp < CAST(before_date AS TIMESTAMP);
$$ LANGUAGE sql;

-- No code of the project writes statistics tables, so the statistics purge removes nothing.
CREATE FUNCTION purge_statistics(days_to_keep BIGINT) RETURNS void AS $$ SELECT $$ LANGUAGE sql;
CREATE FUNCTION purge_statistics(before_date VARCHAR) RETURNS void AS $$ SELECT $$ LANGUAGE sql;

-- Work contexts (WorkContextDbMap): the rows that report definitions and outcome assessments are kept to; a
-- work context's title is its owner's.
CREATE SEQUENCE work_ctx_seq;
CREATE TABLE work_ctx (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  title VARCHAR(333)
);

-- IP filters (IpFilterDAO, IpFilterBlockDAO): the ordered allowed networks of an owner and the refused accesses
-- recorded for it; the owner's key is in the reference column the manager names (design_template_pk1: the
-- course and organization default design templates hold the global filters).
CREATE SEQUENCE ip_filter_seq;
CREATE TABLE ip_filter (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  ip_address VARCHAR(50),
  netmask VARCHAR(50),
  priority_order INTEGER DEFAULT 0 NOT NULL,
  design_template_pk1 INTEGER
);

CREATE SEQUENCE ip_filter_block_seq;
CREATE TABLE ip_filter_block (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  users_pk1 INTEGER,
  ip_address VARCHAR(50),
  dtcreated TIMESTAMP DEFAULT now(),
  design_template_pk1 INTEGER
);

-- Basic LTI (BasicLTIDomainConfig, BasicLTIDomainHost, BasicLTIPlacement, BasicLTILinkCredential): a tool
-- provider domain's settings with its host names, the placements offered for it and the credentials of single
-- links (course_contents rows).
CREATE SEQUENCE blti_domain_config_seq;
CREATE TABLE blti_domain_config (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  auth_key VARCHAR(255),
  auth_secret VARCHAR(255),
  config_status CHAR(1) DEFAULT 'N' NOT NULL,
  send_user_data CHAR(1) DEFAULT 'N' NOT NULL,
  user_role_ind CHAR(1) DEFAULT 'N' NOT NULL,
  user_name_ind CHAR(1) DEFAULT 'N' NOT NULL,
  user_email_ind CHAR(1) DEFAULT 'N' NOT NULL,
  batch_uid_ind CHAR(1) DEFAULT 'N' NOT NULL,
  splash_ind CHAR(1) DEFAULT 'N' NOT NULL,
  splash_msg TEXT,
  splash_msg_type CHAR(1),
  custom_parameters TEXT,
  uuid_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

CREATE SEQUENCE blti_domain_host_seq;
CREATE TABLE blti_domain_host (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  blti_domain_config_pk1 INTEGER NOT NULL,
  domain_name VARCHAR(255) NOT NULL,
  primary_ind CHAR(1) DEFAULT 'N' NOT NULL
);

CREATE SEQUENCE blti_placement_seq;
CREATE TABLE blti_placement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  blti_domain_config_pk1 INTEGER,
  name VARCHAR(50) NOT NULL,
  description VARCHAR(1000),
  icon VARCHAR(255),
  handle VARCHAR(32) NOT NULL UNIQUE,
  type CHAR(1) NOT NULL,
  url VARCHAR(1024) NOT NULL,
  auth_key VARCHAR(255),
  auth_secret VARCHAR(255),
  custom_parameters TEXT,
  allow_grading_ind CHAR(1) DEFAULT 'N' NOT NULL
);

CREATE SEQUENCE blti_link_cred_seq;
CREATE TABLE blti_link_cred (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  course_contents_pk1 INTEGER NOT NULL,
  auth_key VARCHAR(255),
  auth_secret VARCHAR(255)
);

-- The course roles that an LMS integration's roles map to (LmsCourseRoleMapping; lms_role_ids lists the
-- integration's role ids, course_roles_role names a course_roles.course_role).
CREATE SEQUENCE lms_course_role_mapping_seq;
CREATE TABLE lms_course_role_mapping (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  lms_integration_pk1 INTEGER NOT NULL,
  lms_role_ids VARCHAR(4000),
  course_roles_role VARCHAR(50)
);
