-- Platform tables of the start path (PostgreSQL). Table and column names from the *DbMap / *ColumnMapping
-- classes: users (UserDbMap, UserColumnMapping), sessions (SessionDAO), system_registry (SystemRegistryEntryDbMap),
-- virtual_installation (VirtualInstallationDbMap), virtual_host (VirtualHostDbMap).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

CREATE SEQUENCE users_seq;
CREATE TABLE users (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  user_id VARCHAR(100) NOT NULL UNIQUE,
  batch_uid VARCHAR(256),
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
