-- Tables of platform services that the platform itself provides (PostgreSQL).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- UserMappingManagerImpl: named maps of users to the keys an external system knows them by.
CREATE SEQUENCE user_map_seq;
CREATE TABLE user_map (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  track_changes_ind CHAR(1) DEFAULT 'N' NOT NULL,
  support_extension_point VARCHAR(255) NOT NULL
);
CREATE TABLE user_mapping (
  user_map_pk1 INTEGER NOT NULL REFERENCES user_map (pk1) ON DELETE CASCADE,
  users_pk1 INTEGER NOT NULL,
  mapping_key VARCHAR(255),
  mapping_state VARCHAR(20) NOT NULL,
  synch_status VARCHAR(20) NOT NULL,
  PRIMARY KEY (user_map_pk1, users_pk1)
);

-- PersonalInformationAccessManagerImpl: display and edit settings of the users' personal information
-- columns (PersonalInformationAccess; titles are keys of the bundle user_column_access), one row per
-- column of the user's form, by UserColumnMapping name.
CREATE SEQUENCE user_column_access_seq;
CREATE TABLE user_column_access (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  column_name VARCHAR(64) NOT NULL UNIQUE,
  default_display_sequence INTEGER DEFAULT 0 NOT NULL,
  default_display_title VARCHAR(255),
  default_displayed_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  default_editable_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  display_sequence INTEGER DEFAULT 0 NOT NULL,
  display_title VARCHAR(255),
  displayed_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  editable_ind CHAR(1) DEFAULT 'Y' NOT NULL
);
INSERT INTO user_column_access (pk1, column_name, default_display_sequence, default_display_title, display_sequence, display_title)
SELECT nextval('user_column_access_seq'), c.name, c.seq, c.name, c.seq, c.name
FROM (VALUES ('user_id', 1), ('passwd', 2), ('firstname', 3), ('middlename', 4), ('lastname', 5), ('othername', 6),
             ('suffix', 7), ('title', 8), ('email', 9), ('student_id', 10), ('gender', 11), ('birthdate', 12),
             ('educ_level', 13), ('company', 14), ('job_title', 15), ('department', 16), ('street_1', 17),
             ('street_2', 18), ('city', 19), ('state', 20), ('zip_code', 21), ('country', 22), ('webpage', 23),
             ('h_phone_1', 24), ('h_phone_2', 25), ('b_phone_1', 26), ('b_phone_2', 27), ('m_phone', 28),
             ('h_fax', 29), ('b_fax', 30), ('institution_roles_pk1', 31)) AS c (name, seq)
ORDER BY c.seq;

-- DeploymentCriterion, ResponseCriterion: the recipient criteria of deployments (read with the responses
-- whose messages ResponseManagerImpl's callers resolve) and the criteria a response met.
CREATE SEQUENCE deployment_criterion_seq;
CREATE TABLE deployment_criterion (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  deployment_pk1 INTEGER NOT NULL,
  reference_type VARCHAR(50),
  reference_pk1 INTEGER,
  course_role VARCHAR(50)
);
CREATE SEQUENCE response_criterion_seq;
CREATE TABLE response_criterion (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  response_pk1 INTEGER NOT NULL,
  deployment_criterion_pk1 INTEGER NOT NULL
);
