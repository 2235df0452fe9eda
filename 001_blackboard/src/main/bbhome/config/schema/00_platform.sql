-- Platform tables of the start path (PostgreSQL). Table and column names from the *DbMap / *ColumnMapping
-- classes: users (UserDbMap, UserColumnMapping), sessions (SessionDAO), system_registry (SystemRegistryEntryDbMap),
-- virtual_installation (VirtualInstallationDbMap), virtual_host (VirtualHostDbMap), queued_tasks (QueueTaskDbMap), plugins (PlugInDbMap),
-- content_handlers (ContentHandlerDbMap), auth_provider (AuthenticationProvider).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

CREATE SEQUENCE users_seq;
CREATE TABLE users (
  pk1 INTEGER NOT NULL CONSTRAINT users_pk PRIMARY KEY,
  user_id VARCHAR(100) NOT NULL CONSTRAINT users_ak2 UNIQUE,
  batch_uid VARCHAR(256) CONSTRAINT users_ak1 UNIQUE,
  passwd VARCHAR(256),
  firstname VARCHAR(100),
  middlename VARCHAR(100),
  lastname VARCHAR(100),
  othername VARCHAR(100),
  suffix VARCHAR(100),
  title VARCHAR(100),
  email VARCHAR(100),
  student_id VARCHAR(100),
  gender VARCHAR(50),
  educ_level VARCHAR(50),
  system_role VARCHAR(50),
  institution_roles_pk1 INTEGER,
  data_src_pk1 INTEGER,
  birthdate TIMESTAMP,
  dtcreated TIMESTAMP,
  dtmodified TIMESTAMP,
  last_login_date TIMESTAMP,
  available_ind CHAR(1),
  public_ind CHAR(1),
  address_ind CHAR(1),
  email_ind CHAR(1),
  phone_ind CHAR(1),
  work_ind CHAR(1),
  row_status INTEGER DEFAULT 0 NOT NULL,
  locale VARCHAR(20),
  settings VARCHAR(4000),
  uuid VARCHAR(64),
  company VARCHAR(100),
  department VARCHAR(100),
  job_title VARCHAR(100),
  street_1 VARCHAR(100),
  street_2 VARCHAR(100),
  city VARCHAR(50),
  state VARCHAR(50),
  zip_code VARCHAR(50),
  country VARCHAR(50),
  b_phone_1 VARCHAR(50),
  b_phone_2 VARCHAR(50),
  b_fax VARCHAR(50),
  h_phone_1 VARCHAR(50),
  h_phone_2 VARCHAR(50),
  h_fax VARCHAR(50),
  m_phone VARCHAR(50),
  webpage VARCHAR(100),
  cdromdrive_pc VARCHAR(10),
  cdromdrive_mac VARCHAR(10),
  cld_id VARCHAR(256),
  cld_avatar_url VARCHAR(1000)
);
-- The installation's administrator: singleton tasks run as the user named "administrator" (SingletonManager),
-- queued tasks and deployment announcements send from it. It has no password.
INSERT INTO users (pk1, user_id, firstname, lastname, system_role, available_ind, row_status)
  VALUES (nextval('users_seq'), 'administrator', 'Administrator', 'Administrator', 'SYSTEM_ADMIN', 'Y', 0);
-- The guest user (UserDbLoader.loadGuestUser), whom the content system tells the other principals apart from.
INSERT INTO users (pk1, user_id, firstname, lastname, system_role, available_ind, row_status)
  VALUES (nextval('users_seq'), 'guest', 'Guest', 'User', 'NONE', 'Y', 0);

CREATE SEQUENCE sessions_seq;
CREATE TABLE sessions (
  session_id INTEGER NOT NULL PRIMARY KEY,
  md5 VARCHAR(64),
  secure_md5 VARCHAR(64),
  file_md5 VARCHAR(64),
  file_onetime_md5 VARCHAR(64),
  user_id_pk1 INTEGER,
  user_id VARCHAR(100),
  batch_uid VARCHAR(256),
  "timestamp" TIMESTAMP,
  one_time_token VARCHAR(64),
  fingerprint VARCHAR(256)
);
CREATE INDEX sessions_md5_idx ON sessions (md5);
CREATE INDEX sessions_secure_md5_idx ON sessions (secure_md5);
-- SessionInvalidationTask: removes the sessions whose ids session_ids lists, separated by strDelimiter.
CREATE FUNCTION sessions_batch_rm(session_ids VARCHAR, strDelimiter VARCHAR) RETURNS VOID AS $$
BEGIN
  DELETE FROM sessions WHERE session_id::VARCHAR = ANY (string_to_array(session_ids, strDelimiter));
END;
$$ LANGUAGE plpgsql;

-- AuthenticationProvider: the login providers; with none enabled the platform uses its legacy authentication.
CREATE SEQUENCE auth_provider_seq;
CREATE TABLE auth_provider (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  handler_ext_id VARCHAR(255),
  enabled_ind CHAR(1),
  position INTEGER,
  allowed_hosts VARCHAR(1000)
);

CREATE SEQUENCE system_registry_seq;
CREATE TABLE system_registry (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  dtmodified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  registry_key VARCHAR(255) NOT NULL UNIQUE,
  registry_value VARCHAR(4000),
  long_value TEXT,
  description VARCHAR(255),
  permission CHAR(1) DEFAULT 'Y'
);
-- The installation's release (LicenseUtil.getBuildNumber, read as a Version major.minor.patch.build): 9.1, the
-- oldest release the documentation links accept, with the service pack 14 that the content picker names
-- (DocumentationLinkResolver: service pack = patch / 10000).
INSERT INTO system_registry (pk1, registry_key, registry_value)
  VALUES (nextval('system_registry_seq'), 'release_number', '9.1.140000.0');

-- The installation of this database: its uid is the database name (BbDatabase reaches an installation's
-- database by its uid); requests for the host localhost belong to it.
CREATE SEQUENCE virtual_installation_seq;
CREATE TABLE virtual_installation (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  bb_uid VARCHAR(100) NOT NULL UNIQUE,
  db_host VARCHAR(255),
  is_remote CHAR(1) DEFAULT 'N' NOT NULL
);
INSERT INTO virtual_installation (pk1, bb_uid, db_host, is_remote)
  VALUES (nextval('virtual_installation_seq'), current_database(), 'localhost', 'N');

CREATE SEQUENCE virtual_host_seq;
CREATE TABLE virtual_host (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  hostname VARCHAR(255) NOT NULL UNIQUE,
  virtual_installation_pk1 INTEGER NOT NULL REFERENCES virtual_installation (pk1)
);
INSERT INTO virtual_host (pk1, hostname, virtual_installation_pk1)
  SELECT nextval('virtual_host_seq'), 'localhost', pk1 FROM virtual_installation WHERE bb_uid = current_database();

CREATE SEQUENCE queued_tasks_seq;
CREATE TABLE queued_tasks (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  dtcreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
  dtmodified TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
  title VARCHAR(1000),
  task_type VARCHAR(255) NOT NULL,
  status VARCHAR(20) NOT NULL,
  users_pk1 INTEGER,
  entry_node VARCHAR(255),
  process_node VARCHAR(255),
  start_date TIMESTAMP,
  end_date TIMESTAMP,
  arguments TEXT,
  results TEXT
);
CREATE INDEX queued_tasks_status_idx ON queued_tasks (status);

-- QueuedTaskManager: claims the next waiting task (or the given one) for a node and returns its key, none when
-- nothing waits or numconcurrentcopies tasks are already assigned or running.
CREATE FUNCTION get_next_task(node_name VARCHAR, singletaskpk1 INTEGER, numconcurrentcopies INTEGER, OUT pk1 BIGINT)
AS $$
BEGIN
  IF singletaskpk1 IS NULL AND numconcurrentcopies > 0
     AND (SELECT count(*) FROM queued_tasks t WHERE t.status IN ('ASSIGNED', 'RUNNING')) >= numconcurrentcopies THEN
    RETURN;
  END IF;
  SELECT t.pk1 INTO pk1 FROM queued_tasks t
   WHERE t.status = 'WAITING' AND (singletaskpk1 IS NULL OR t.pk1 = singletaskpk1)
   ORDER BY t.pk1 LIMIT 1 FOR UPDATE SKIP LOCKED;
  IF pk1 IS NOT NULL THEN
    UPDATE queued_tasks t SET status = 'ASSIGNED', process_node = node_name, dtmodified = CURRENT_TIMESTAMP
     WHERE t.pk1 = get_next_task.pk1;
  END IF;
END;
$$ LANGUAGE plpgsql;

-- PlugInDbMap: the installed plug-ins (none on a fresh installation). Version parts are -1 when undefined.
CREATE SEQUENCE plugins_seq;
CREATE TABLE plugins (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  handle VARCHAR(255),
  vendor_id VARCHAR(255),
  vendor_name VARCHAR(255),
  vendor_url VARCHAR(1000),
  vendor_description TEXT,
  description VARCHAR(4000),
  default_locale VARCHAR(20),
  action_http_config VARCHAR(1000),
  action_http_remove VARCHAR(1000),
  version_major INTEGER,
  version_minor INTEGER,
  version_patch INTEGER,
  version_build INTEGER,
  permissions TEXT,
  legacy_ui_ind CHAR(1),
  hidden_ind CHAR(1),
  signed_ind CHAR(1),
  listener_flag VARCHAR(20),
  available_flag CHAR(1),
  deploy_type CHAR(1),
  UNIQUE (vendor_id, handle)
);

-- ContentHandlerDbMap: the content types that plug-ins add.
CREATE SEQUENCE content_handlers_seq;
CREATE TABLE content_handlers (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  handle VARCHAR(255) NOT NULL UNIQUE,
  name VARCHAR(255),
  application VARCHAR(255),
  available_ind CHAR(1),
  copyable_ind CHAR(1),
  alignable_ind CHAR(1),
  http_action_create VARCHAR(1000),
  http_action_modify VARCHAR(1000),
  http_action_remove VARCHAR(1000),
  http_action_view VARCHAR(1000),
  http_action_cpview VARCHAR(1000),
  icon_list VARCHAR(1000),
  icon_toolbar VARCHAR(1000),
  plugins_pk1 INTEGER REFERENCES plugins (pk1),
  blti_placement_pk1 INTEGER
);
-- ContentHandlerTypeDAO: the menu placements (types) of the content handlers; they go with their handler.
CREATE TABLE content_handler_types (
  content_handlers_pk1 INTEGER NOT NULL REFERENCES content_handlers (pk1) ON DELETE CASCADE,
  action_type VARCHAR(50) NOT NULL,
  create_text VARCHAR(50) NOT NULL
);
