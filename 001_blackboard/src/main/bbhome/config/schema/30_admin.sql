-- Data integration (002_admin) on PostgreSQL. Table and column names from the admin *DbMap classes.
-- The tables of persons (users) and courses live in the platform's scripts (00_platform.sql, 10_persist.sql).

-- Data sources (DataSourceDbMap); every admin object belongs to one, SYSTEM when its feed names none.
CREATE SEQUENCE data_source_seq;
CREATE TABLE data_source (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  batch_uid VARCHAR(256) NOT NULL UNIQUE,
  description VARCHAR(4000),
  row_status INTEGER DEFAULT 0 NOT NULL
);
-- The system data source has the key 2, which Course.validate gives a course without a data source.
SELECT setval('data_source_seq', 2, false);
INSERT INTO data_source (pk1, batch_uid, description) VALUES (nextval('data_source_seq'), 'SYSTEM', 'System data source');

-- Insert procedure of persons (AdminInsertProcedureQuery on PersonInsertDbMap: insert_<alias>_proc, one
-- p_<column> argument per mapped column). The data source is named by its batch uid; one that does not
-- exist is refused with an error (a missing key only for the removals, by the SQL state, see below).
CREATE FUNCTION insert_user_proc(
  p_address_ind VARCHAR,
  p_available_ind VARCHAR,
  p_b_fax VARCHAR,
  p_b_phone_1 VARCHAR,
  p_b_phone_2 VARCHAR,
  p_birthdate TIMESTAMP,
  p_cdromdrive_mac VARCHAR,
  p_cdromdrive_pc VARCHAR,
  p_city VARCHAR,
  p_cld_avatar_url VARCHAR,
  p_cld_id VARCHAR,
  p_company VARCHAR,
  p_country VARCHAR,
  p_department VARCHAR,
  p_dtcreated TIMESTAMP,
  p_educ_level VARCHAR,
  p_email VARCHAR,
  p_email_ind VARCHAR,
  p_firstname VARCHAR,
  p_gender VARCHAR,
  p_h_fax VARCHAR,
  p_h_phone_1 VARCHAR,
  p_h_phone_2 VARCHAR,
  p_institution_roles_pk1 BIGINT,
  p_job_title VARCHAR,
  p_last_login_date TIMESTAMP,
  p_lastname VARCHAR,
  p_locale VARCHAR,
  p_m_phone VARCHAR,
  p_middlename VARCHAR,
  p_othername VARCHAR,
  p_passwd VARCHAR,
  p_phone_ind VARCHAR,
  p_public_ind VARCHAR,
  p_settings VARCHAR,
  p_state VARCHAR,
  p_street_1 VARCHAR,
  p_street_2 VARCHAR,
  p_student_id VARCHAR,
  p_suffix VARCHAR,
  p_system_role VARCHAR,
  p_title VARCHAR,
  p_user_id VARCHAR,
  p_uuid VARCHAR,
  p_webpage VARCHAR,
  p_work_ind VARCHAR,
  p_zip_code VARCHAR,
  p_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR,
  p_row_status INTEGER
) RETURNS VOID AS $$
DECLARE
  v_data_src_pk1 INTEGER;
BEGIN
  SELECT pk1 INTO v_data_src_pk1 FROM data_source WHERE batch_uid = COALESCE(p_data_src_batch_uid, 'SYSTEM');
  IF v_data_src_pk1 IS NULL THEN
    RAISE EXCEPTION 'Data source % does not exist', p_data_src_batch_uid;
  END IF;
  INSERT INTO users (address_ind, available_ind, b_fax, b_phone_1, b_phone_2, birthdate, cdromdrive_mac, cdromdrive_pc,
                     city, cld_avatar_url, cld_id, company, country, department, educ_level, email, email_ind,
                     firstname, gender, h_fax, h_phone_1, h_phone_2, institution_roles_pk1, job_title, last_login_date,
                     lastname, locale, m_phone, middlename, othername, passwd, phone_ind, public_ind, settings, state,
                     street_1, street_2, student_id, suffix, system_role, title, user_id, uuid, webpage, work_ind,
                     zip_code, pk1, batch_uid, data_src_pk1, row_status, dtcreated, dtmodified)
  VALUES (p_address_ind, p_available_ind, p_b_fax, p_b_phone_1, p_b_phone_2, p_birthdate, p_cdromdrive_mac,
          p_cdromdrive_pc, p_city, p_cld_avatar_url, p_cld_id, p_company, p_country, p_department,
          p_educ_level, p_email, p_email_ind, p_firstname, p_gender, p_h_fax, p_h_phone_1, p_h_phone_2,
          p_institution_roles_pk1, p_job_title, p_last_login_date, p_lastname, p_locale, p_m_phone,
          p_middlename, p_othername, p_passwd, p_phone_ind, p_public_ind, p_settings, p_state, p_street_1,
          p_street_2, p_student_id, p_suffix, p_system_role, p_title, p_user_id, p_uuid, p_webpage,
          p_work_ind, p_zip_code, nextval('users_seq'), p_batch_uid, v_data_src_pk1,
          COALESCE(p_row_status, 0), COALESCE(p_dtcreated, localtimestamp), localtimestamp);
END
$$ LANGUAGE plpgsql;

-- Classifications of courses (the admin course loader, CourseSelectQuery, joins them by pk1 and reads
-- their batch_uid); a course feed names its classification by batch uid.
CREATE SEQUENCE classifications_seq;
CREATE TABLE classifications (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  batch_uid VARCHAR(256) NOT NULL UNIQUE,
  data_src_pk1 INTEGER,
  parent_pk1 INTEGER,
  title VARCHAR(333)
);

-- Insert procedure of courses (AdminInsertProcedureQuery on AdminCourseInsertDbMap); the new pk1 is
-- handed back in p_pk1.
CREATE FUNCTION insert_course_proc(
  p_course_id VARCHAR,
  p_course_name VARCHAR,
  p_course_desc VARCHAR,
  p_uuid VARCHAR,
  p_institution_name VARCHAR,
  p_buttonstyles_pk1 BIGINT,
  p_cartridge_pk1 BIGINT,
  p_classifications_pk1 BIGINT,
  p_course_theme_pk1 BIGINT,
  p_abs_limit BIGINT,
  p_soft_limit BIGINT,
  p_upload_limit BIGINT,
  p_start_date TIMESTAMP,
  p_end_date TIMESTAMP,
  p_enroll_start_date TIMESTAMP,
  p_enroll_end_date TIMESTAMP,
  p_days_of_use INTEGER,
  p_fee DOUBLE PRECISION,
  p_enroll_access_code VARCHAR,
  p_banner_url VARCHAR,
  p_locale VARCHAR,
  p_is_locale_enforced VARCHAR,
  p_textcolor VARCHAR,
  p_background_color VARCHAR,
  p_collapsible_ind VARCHAR,
  p_allow_guest_ind VARCHAR,
  p_allow_observer_ind VARCHAR,
  p_catalog_ind VARCHAR,
  p_lockout_ind VARCHAR,
  p_desc_page_ind VARCHAR,
  p_available_ind VARCHAR,
  p_honor_term_avail_ind VARCHAR,
  p_enroll_option VARCHAR,
  p_duration VARCHAR,
  p_pace VARCHAR,
  p_service_level VARCHAR,
  p_navigation_style VARCHAR,
  p_classify_batch_uid VARCHAR,
  p_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR,
  p_row_status INTEGER,
  OUT p_pk1 BIGINT
) AS $$
DECLARE
  v_data_src_pk1 INTEGER;
  v_classifications_pk1 INTEGER := p_classifications_pk1;
BEGIN
  SELECT pk1 INTO v_data_src_pk1 FROM data_source WHERE batch_uid = COALESCE(p_data_src_batch_uid, 'SYSTEM');
  IF v_data_src_pk1 IS NULL THEN
    RAISE EXCEPTION 'Data source % does not exist', p_data_src_batch_uid;
  END IF;
  IF p_classify_batch_uid IS NOT NULL THEN
    SELECT pk1 INTO v_classifications_pk1 FROM classifications WHERE batch_uid = p_classify_batch_uid;
    IF v_classifications_pk1 IS NULL THEN
      RAISE EXCEPTION 'Classification % does not exist', p_classify_batch_uid;
    END IF;
  END IF;
  p_pk1 := nextval('course_main_seq');
  INSERT INTO course_main (course_id, course_name, course_desc, uuid, institution_name, buttonstyles_pk1, cartridge_pk1,
                           course_theme_pk1, abs_limit, soft_limit, upload_limit, start_date, end_date, enroll_start_date,
                           enroll_end_date, days_of_use, fee, enroll_access_code, banner_url, locale, is_locale_enforced,
                           textcolor, background_color, collapsible_ind, allow_guest_ind, allow_observer_ind, catalog_ind,
                           lockout_ind, desc_page_ind, available_ind, honor_term_avail_ind, enroll_option, duration, pace,
                           service_level, navigation_style, pk1, batch_uid, data_src_pk1, classifications_pk1, row_status,
                           dtcreated, dtmodified)
  VALUES (p_course_id, p_course_name, p_course_desc, p_uuid, p_institution_name, p_buttonstyles_pk1,
          p_cartridge_pk1, p_course_theme_pk1, p_abs_limit, p_soft_limit, p_upload_limit, p_start_date,
          p_end_date, p_enroll_start_date, p_enroll_end_date, p_days_of_use, p_fee, p_enroll_access_code,
          p_banner_url, p_locale, p_is_locale_enforced, p_textcolor, p_background_color, p_collapsible_ind,
          p_allow_guest_ind, p_allow_observer_ind, p_catalog_ind, p_lockout_ind, p_desc_page_ind,
          p_available_ind, p_honor_term_avail_ind, p_enroll_option, p_duration, p_pace, p_service_level,
          p_navigation_style, p_pk1, p_batch_uid, v_data_src_pk1, v_classifications_pk1,
          COALESCE(p_row_status, 0), localtimestamp, localtimestamp);
END
$$ LANGUAGE plpgsql;

-- Insert procedure of course memberships (AdminInsertProcedureQuery on EnrollmentInsertDbMap, alias cu):
-- the person and the course are named by their batch uids.
CREATE FUNCTION insert_cu_proc(
  p_role VARCHAR,
  p_link_name_1 VARCHAR,
  p_link_url_1 VARCHAR,
  p_link_desc_1 VARCHAR,
  p_link_name_2 VARCHAR,
  p_link_url_2 VARCHAR,
  p_link_desc_2 VARCHAR,
  p_link_name_3 VARCHAR,
  p_link_url_3 VARCHAR,
  p_link_desc_3 VARCHAR,
  p_photo_link VARCHAR,
  p_intro TEXT,
  p_note TEXT,
  p_pinfo TEXT,
  p_cartridge_ind VARCHAR,
  p_available_ind VARCHAR,
  p_receive_email_ind VARCHAR,
  p_roster_ind VARCHAR,
  p_limited_grader_ind VARCHAR,
  p_enrollment_date TIMESTAMP,
  p_last_access_date TIMESTAMP,
  p_user_batch_uid VARCHAR,
  p_course_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR,
  p_row_status INTEGER
) RETURNS VOID AS $$
DECLARE
  v_data_src_pk1 INTEGER;
  v_users_pk1 INTEGER;
  v_crsmain_pk1 INTEGER;
BEGIN
  SELECT pk1 INTO v_data_src_pk1 FROM data_source WHERE batch_uid = COALESCE(p_data_src_batch_uid, 'SYSTEM');
  IF v_data_src_pk1 IS NULL THEN
    RAISE EXCEPTION 'Data source % does not exist', p_data_src_batch_uid;
  END IF;
  SELECT pk1 INTO v_users_pk1 FROM users WHERE batch_uid = p_user_batch_uid;
  IF v_users_pk1 IS NULL THEN
    RAISE EXCEPTION 'Person % does not exist', p_user_batch_uid;
  END IF;
  SELECT pk1 INTO v_crsmain_pk1 FROM course_main WHERE batch_uid = p_course_batch_uid;
  IF v_crsmain_pk1 IS NULL THEN
    RAISE EXCEPTION 'Course % does not exist', p_course_batch_uid;
  END IF;
  INSERT INTO course_users (role, link_name_1, link_url_1, link_desc_1, link_name_2, link_url_2, link_desc_2, link_name_3,
                            link_url_3, link_desc_3, photo_link, intro, note, pinfo, cartridge_ind, available_ind,
                            receive_email_ind, roster_ind, limited_grader_ind, enrollment_date, last_access_date, pk1,
                            users_pk1, crsmain_pk1, data_src_pk1, row_status, dtmodified)
  VALUES (p_role, p_link_name_1, p_link_url_1, p_link_desc_1, p_link_name_2, p_link_url_2, p_link_desc_2,
          p_link_name_3, p_link_url_3, p_link_desc_3, p_photo_link, p_intro, p_note, p_pinfo,
          p_cartridge_ind, p_available_ind, p_receive_email_ind, p_roster_ind, p_limited_grader_ind,
          p_enrollment_date, p_last_access_date, nextval('course_users_seq'), v_users_pk1, v_crsmain_pk1,
          v_data_src_pk1, COALESCE(p_row_status, 0), localtimestamp);
END
$$ LANGUAGE plpgsql;

-- Columns and tables that the admin loaders and persisters name beyond the platform's: the portal role's batch uid
-- (AdminUserRoleSelectQuery), the row status of portal role memberships (PortalRoleMembershipLoaderDbMap), the
-- observer associations (also the platform's BbObserverAssociation) with their data source
-- (ObserverAssociationLoaderDbMap) and the keys ObserverAssociationDbPersister names, the batch uids of observer
-- associations, category memberships and portal role memberships (ObserverAssociationUID, CourseCategoryUID,
-- OrgCategoryUID, UserRoleUID), and the persons' authentication ids (AdminUserSelectQuery; the platform keeps none).
ALTER TABLE institution_roles ADD COLUMN batch_uid VARCHAR(256) UNIQUE;
ALTER TABLE user_roles ADD COLUMN row_status INTEGER DEFAULT 0 NOT NULL;
CREATE SEQUENCE observer_user_seq;
CREATE TABLE observer_user (
  pk1 integer CONSTRAINT observer_user_pk PRIMARY KEY,
  observer_pk1 integer NOT NULL CONSTRAINT observer_user_fk1 REFERENCES users (pk1) ON DELETE CASCADE,
  users_pk1 integer NOT NULL CONSTRAINT observer_user_fk2 REFERENCES users (pk1) ON DELETE CASCADE,
  row_status integer DEFAULT 0 NOT NULL,
  data_src_pk1 integer CONSTRAINT observer_user_fk3 REFERENCES data_source (pk1)
);
CREATE SEQUENCE gcc_uid_seq;
CREATE TABLE gcc_uid (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  gcc_pk1 INTEGER NOT NULL,
  batch_uid VARCHAR(256) NOT NULL
);
CREATE SEQUENCE ccc_uid_seq;
CREATE TABLE ccc_uid (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  ccc_pk1 INTEGER NOT NULL,
  batch_uid VARCHAR(256) NOT NULL
);
CREATE SEQUENCE user_roles_uid_seq;
CREATE TABLE user_roles_uid (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  user_roles_pk1 INTEGER NOT NULL,
  batch_uid VARCHAR(256) NOT NULL
);
CREATE SEQUENCE observer_user_uid_seq;
CREATE TABLE observer_user_uid (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  observer_pk1 INTEGER NOT NULL,
  users_pk1 INTEGER NOT NULL,
  batch_uid VARCHAR(256) NOT NULL
);
CREATE TABLE authentications (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  users_pk1 INTEGER NOT NULL,
  auth_id VARCHAR(256) NOT NULL UNIQUE
);

-- The other procedures of the admin persisters: save_, update_ and delete_<alias>_proc (AdminSaveProcedureQuery,
-- AdminUpdateProcedureQuery, AdminRemoveProcedureQuery), and the other objects' inserts; the queries call
-- them in named notation with the parameters their map registers. Save and update take p_<column> and its flag
-- f_<column> (1 when the attribute was set) for each mapped column not named p_ already, delete one p_<column> per
-- mapping. Rows are found by their batch uids; save inserts a row whose batch uid is new and updates the one that
-- exists; update changes the flagged columns, the batch uid to new_batch_uid when that is flagged. A missing row is
-- refused with "does not exist" and the SQL state no_data_found, which AdminRemoveProcedureQuery reports as
-- KeyNotFoundException.

-- The key of the row of a table (users, course_main, data_source, ...) with the batch uid.
CREATE FUNCTION admin_key(p_table VARCHAR, p_batch_uid VARCHAR) RETURNS INTEGER AS $$
DECLARE
  v_pk1 INTEGER;
BEGIN
  EXECUTE format('SELECT pk1 FROM %I WHERE batch_uid = $1', p_table) INTO v_pk1 USING p_batch_uid;
  IF v_pk1 IS NULL THEN
    RAISE EXCEPTION '% % does not exist', p_table, p_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
  RETURN v_pk1;
END
$$ LANGUAGE plpgsql;

-- Persons (PersonPersisterDbMap, PersonDeleteDbMap). A person is removed with its memberships, portal roles and
-- observer associations.
CREATE FUNCTION update_user_proc(
  p_address_ind VARCHAR, f_address_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_b_fax VARCHAR, f_b_fax INTEGER,
  p_b_phone_1 VARCHAR, f_b_phone_1 INTEGER,
  p_b_phone_2 VARCHAR, f_b_phone_2 INTEGER,
  p_birthdate TIMESTAMP, f_birthdate INTEGER,
  p_cdromdrive_mac VARCHAR, f_cdromdrive_mac INTEGER,
  p_cdromdrive_pc VARCHAR, f_cdromdrive_pc INTEGER,
  p_city VARCHAR, f_city INTEGER,
  p_cld_avatar_url VARCHAR, f_cld_avatar_url INTEGER,
  p_cld_id VARCHAR, f_cld_id INTEGER,
  p_company VARCHAR, f_company INTEGER,
  p_country VARCHAR, f_country INTEGER,
  p_department VARCHAR, f_department INTEGER,
  p_educ_level VARCHAR, f_educ_level INTEGER,
  p_email VARCHAR, f_email INTEGER,
  p_email_ind VARCHAR, f_email_ind INTEGER,
  p_firstname VARCHAR, f_firstname INTEGER,
  p_gender VARCHAR, f_gender INTEGER,
  p_h_fax VARCHAR, f_h_fax INTEGER,
  p_h_phone_1 VARCHAR, f_h_phone_1 INTEGER,
  p_h_phone_2 VARCHAR, f_h_phone_2 INTEGER,
  p_institution_roles_pk1 BIGINT, f_institution_roles_pk1 INTEGER,
  p_job_title VARCHAR, f_job_title INTEGER,
  p_last_login_date TIMESTAMP, f_last_login_date INTEGER,
  p_lastname VARCHAR, f_lastname INTEGER,
  p_locale VARCHAR, f_locale INTEGER,
  p_m_phone VARCHAR, f_m_phone INTEGER,
  p_middlename VARCHAR, f_middlename INTEGER,
  p_othername VARCHAR, f_othername INTEGER,
  p_passwd VARCHAR, f_passwd INTEGER,
  p_phone_ind VARCHAR, f_phone_ind INTEGER,
  p_public_ind VARCHAR, f_public_ind INTEGER,
  p_settings VARCHAR, f_settings INTEGER,
  p_state VARCHAR, f_state INTEGER,
  p_street_1 VARCHAR, f_street_1 INTEGER,
  p_street_2 VARCHAR, f_street_2 INTEGER,
  p_student_id VARCHAR, f_student_id INTEGER,
  p_suffix VARCHAR, f_suffix INTEGER,
  p_system_role VARCHAR, f_system_role INTEGER,
  p_title VARCHAR, f_title INTEGER,
  p_user_id VARCHAR, f_user_id INTEGER,
  p_uuid VARCHAR, f_uuid INTEGER,
  p_webpage VARCHAR, f_webpage INTEGER,
  p_work_ind VARCHAR, f_work_ind INTEGER,
  p_zip_code VARCHAR, f_zip_code INTEGER,
  p_batch_uid VARCHAR,
  p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE users
  SET address_ind = CASE WHEN f_address_ind = 1 THEN p_address_ind ELSE address_ind END,
      available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      b_fax = CASE WHEN f_b_fax = 1 THEN p_b_fax ELSE b_fax END,
      b_phone_1 = CASE WHEN f_b_phone_1 = 1 THEN p_b_phone_1 ELSE b_phone_1 END,
      b_phone_2 = CASE WHEN f_b_phone_2 = 1 THEN p_b_phone_2 ELSE b_phone_2 END,
      birthdate = CASE WHEN f_birthdate = 1 THEN p_birthdate ELSE birthdate END,
      cdromdrive_mac = CASE WHEN f_cdromdrive_mac = 1 THEN p_cdromdrive_mac ELSE cdromdrive_mac END,
      cdromdrive_pc = CASE WHEN f_cdromdrive_pc = 1 THEN p_cdromdrive_pc ELSE cdromdrive_pc END,
      city = CASE WHEN f_city = 1 THEN p_city ELSE city END,
      cld_avatar_url = CASE WHEN f_cld_avatar_url = 1 THEN p_cld_avatar_url ELSE cld_avatar_url END,
      cld_id = CASE WHEN f_cld_id = 1 THEN p_cld_id ELSE cld_id END,
      company = CASE WHEN f_company = 1 THEN p_company ELSE company END,
      country = CASE WHEN f_country = 1 THEN p_country ELSE country END,
      department = CASE WHEN f_department = 1 THEN p_department ELSE department END,
      educ_level = CASE WHEN f_educ_level = 1 THEN p_educ_level ELSE educ_level END,
      email = CASE WHEN f_email = 1 THEN p_email ELSE email END,
      email_ind = CASE WHEN f_email_ind = 1 THEN p_email_ind ELSE email_ind END,
      firstname = CASE WHEN f_firstname = 1 THEN p_firstname ELSE firstname END,
      gender = CASE WHEN f_gender = 1 THEN p_gender ELSE gender END,
      h_fax = CASE WHEN f_h_fax = 1 THEN p_h_fax ELSE h_fax END,
      h_phone_1 = CASE WHEN f_h_phone_1 = 1 THEN p_h_phone_1 ELSE h_phone_1 END,
      h_phone_2 = CASE WHEN f_h_phone_2 = 1 THEN p_h_phone_2 ELSE h_phone_2 END,
      institution_roles_pk1 = CASE WHEN f_institution_roles_pk1 = 1 THEN p_institution_roles_pk1 ELSE institution_roles_pk1 END,
      job_title = CASE WHEN f_job_title = 1 THEN p_job_title ELSE job_title END,
      last_login_date = CASE WHEN f_last_login_date = 1 THEN p_last_login_date ELSE last_login_date END,
      lastname = CASE WHEN f_lastname = 1 THEN p_lastname ELSE lastname END,
      locale = CASE WHEN f_locale = 1 THEN p_locale ELSE locale END,
      m_phone = CASE WHEN f_m_phone = 1 THEN p_m_phone ELSE m_phone END,
      middlename = CASE WHEN f_middlename = 1 THEN p_middlename ELSE middlename END,
      othername = CASE WHEN f_othername = 1 THEN p_othername ELSE othername END,
      passwd = CASE WHEN f_passwd = 1 THEN p_passwd ELSE passwd END,
      phone_ind = CASE WHEN f_phone_ind = 1 THEN p_phone_ind ELSE phone_ind END,
      public_ind = CASE WHEN f_public_ind = 1 THEN p_public_ind ELSE public_ind END,
      settings = CASE WHEN f_settings = 1 THEN p_settings ELSE settings END,
      state = CASE WHEN f_state = 1 THEN p_state ELSE state END,
      street_1 = CASE WHEN f_street_1 = 1 THEN p_street_1 ELSE street_1 END,
      street_2 = CASE WHEN f_street_2 = 1 THEN p_street_2 ELSE street_2 END,
      student_id = CASE WHEN f_student_id = 1 THEN p_student_id ELSE student_id END,
      suffix = CASE WHEN f_suffix = 1 THEN p_suffix ELSE suffix END,
      system_role = CASE WHEN f_system_role = 1 THEN p_system_role ELSE system_role END,
      title = CASE WHEN f_title = 1 THEN p_title ELSE title END,
      user_id = CASE WHEN f_user_id = 1 THEN p_user_id ELSE user_id END,
      uuid = CASE WHEN f_uuid = 1 THEN p_uuid ELSE uuid END,
      webpage = CASE WHEN f_webpage = 1 THEN p_webpage ELSE webpage END,
      work_ind = CASE WHEN f_work_ind = 1 THEN p_work_ind ELSE work_ind END,
      zip_code = CASE WHEN f_zip_code = 1 THEN p_zip_code ELSE zip_code END,
      batch_uid = CASE WHEN f_new_batch_uid = 1 THEN p_new_batch_uid ELSE batch_uid END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END,
      dtmodified = localtimestamp
  WHERE batch_uid = p_batch_uid;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Person % does not exist', p_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_user_proc(
  p_address_ind VARCHAR, f_address_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_b_fax VARCHAR, f_b_fax INTEGER,
  p_b_phone_1 VARCHAR, f_b_phone_1 INTEGER,
  p_b_phone_2 VARCHAR, f_b_phone_2 INTEGER,
  p_birthdate TIMESTAMP, f_birthdate INTEGER,
  p_cdromdrive_mac VARCHAR, f_cdromdrive_mac INTEGER,
  p_cdromdrive_pc VARCHAR, f_cdromdrive_pc INTEGER,
  p_city VARCHAR, f_city INTEGER,
  p_cld_avatar_url VARCHAR, f_cld_avatar_url INTEGER,
  p_cld_id VARCHAR, f_cld_id INTEGER,
  p_company VARCHAR, f_company INTEGER,
  p_country VARCHAR, f_country INTEGER,
  p_department VARCHAR, f_department INTEGER,
  p_educ_level VARCHAR, f_educ_level INTEGER,
  p_email VARCHAR, f_email INTEGER,
  p_email_ind VARCHAR, f_email_ind INTEGER,
  p_firstname VARCHAR, f_firstname INTEGER,
  p_gender VARCHAR, f_gender INTEGER,
  p_h_fax VARCHAR, f_h_fax INTEGER,
  p_h_phone_1 VARCHAR, f_h_phone_1 INTEGER,
  p_h_phone_2 VARCHAR, f_h_phone_2 INTEGER,
  p_institution_roles_pk1 BIGINT, f_institution_roles_pk1 INTEGER,
  p_job_title VARCHAR, f_job_title INTEGER,
  p_last_login_date TIMESTAMP, f_last_login_date INTEGER,
  p_lastname VARCHAR, f_lastname INTEGER,
  p_locale VARCHAR, f_locale INTEGER,
  p_m_phone VARCHAR, f_m_phone INTEGER,
  p_middlename VARCHAR, f_middlename INTEGER,
  p_othername VARCHAR, f_othername INTEGER,
  p_passwd VARCHAR, f_passwd INTEGER,
  p_phone_ind VARCHAR, f_phone_ind INTEGER,
  p_public_ind VARCHAR, f_public_ind INTEGER,
  p_settings VARCHAR, f_settings INTEGER,
  p_state VARCHAR, f_state INTEGER,
  p_street_1 VARCHAR, f_street_1 INTEGER,
  p_street_2 VARCHAR, f_street_2 INTEGER,
  p_student_id VARCHAR, f_student_id INTEGER,
  p_suffix VARCHAR, f_suffix INTEGER,
  p_system_role VARCHAR, f_system_role INTEGER,
  p_title VARCHAR, f_title INTEGER,
  p_user_id VARCHAR, f_user_id INTEGER,
  p_uuid VARCHAR, f_uuid INTEGER,
  p_webpage VARCHAR, f_webpage INTEGER,
  p_work_ind VARCHAR, f_work_ind INTEGER,
  p_zip_code VARCHAR, f_zip_code INTEGER,
  p_batch_uid VARCHAR,
  p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM users WHERE batch_uid = p_batch_uid) THEN
    PERFORM update_user_proc(p_address_ind, f_address_ind, p_available_ind, f_available_ind, p_b_fax, f_b_fax,
              p_b_phone_1, f_b_phone_1, p_b_phone_2, f_b_phone_2, p_birthdate, f_birthdate, p_cdromdrive_mac,
              f_cdromdrive_mac, p_cdromdrive_pc, f_cdromdrive_pc, p_city, f_city, p_cld_avatar_url,
              f_cld_avatar_url, p_cld_id, f_cld_id, p_company, f_company, p_country, f_country, p_department,
              f_department, p_educ_level, f_educ_level, p_email, f_email, p_email_ind, f_email_ind, p_firstname,
              f_firstname, p_gender, f_gender, p_h_fax, f_h_fax, p_h_phone_1, f_h_phone_1, p_h_phone_2,
              f_h_phone_2, p_institution_roles_pk1, f_institution_roles_pk1, p_job_title, f_job_title,
              p_last_login_date, f_last_login_date, p_lastname, f_lastname, p_locale, f_locale, p_m_phone,
              f_m_phone, p_middlename, f_middlename, p_othername, f_othername, p_passwd, f_passwd, p_phone_ind,
              f_phone_ind, p_public_ind, f_public_ind, p_settings, f_settings, p_state, f_state, p_street_1,
              f_street_1, p_street_2, f_street_2, p_student_id, f_student_id, p_suffix, f_suffix, p_system_role,
              f_system_role, p_title, f_title, p_user_id, f_user_id, p_uuid, f_uuid, p_webpage, f_webpage,
              p_work_ind, f_work_ind, p_zip_code, f_zip_code, p_batch_uid, p_new_batch_uid, f_new_batch_uid,
              p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_user_proc(p_address_ind, p_available_ind, p_b_fax, p_b_phone_1, p_b_phone_2, p_birthdate,
              p_cdromdrive_mac, p_cdromdrive_pc, p_city, p_cld_avatar_url, p_cld_id, p_company, p_country,
              p_department, NULL, p_educ_level, p_email, p_email_ind, p_firstname, p_gender, p_h_fax,
              p_h_phone_1, p_h_phone_2, p_institution_roles_pk1, p_job_title, p_last_login_date, p_lastname,
              p_locale, p_m_phone, p_middlename, p_othername, p_passwd, p_phone_ind, p_public_ind, p_settings,
              p_state, p_street_1, p_street_2, p_student_id, p_suffix, p_system_role, p_title, p_user_id, p_uuid,
              p_webpage, p_work_ind, p_zip_code, p_batch_uid, p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_user_proc(p_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR, p_row_status INTEGER,
                                 p_rec_status INTEGER) RETURNS VOID AS $$
DECLARE
  v_pk1 INTEGER := admin_key('users', p_batch_uid);
BEGIN
  DELETE FROM course_users WHERE users_pk1 = v_pk1;
  DELETE FROM user_roles WHERE users_pk1 = v_pk1;
  DELETE FROM observer_user WHERE v_pk1 IN (users_pk1, observer_pk1);
  DELETE FROM observer_user_uid WHERE v_pk1 IN (users_pk1, observer_pk1);
  DELETE FROM users WHERE pk1 = v_pk1;
END
$$ LANGUAGE plpgsql;

-- Courses and organizations (AdminCoursePersisterDbMap, AdminCourseDeleteDbMap); the key is handed back in p_pk1.
-- Save also takes the data source's key (p_data_src_pk1); the data source's batch uid decides, as in the insert. A
-- course is removed with its memberships, category memberships and parent/child links.
CREATE FUNCTION update_course_proc(
  p_course_id VARCHAR, f_course_id INTEGER,
  p_course_name VARCHAR, f_course_name INTEGER,
  p_course_desc VARCHAR, f_course_desc INTEGER,
  p_institution_name VARCHAR, f_institution_name INTEGER,
  p_buttonstyles_pk1 BIGINT, f_buttonstyles_pk1 INTEGER,
  p_cartridge_pk1 BIGINT, f_cartridge_pk1 INTEGER,
  p_classifications_pk1 BIGINT, f_classifications_pk1 INTEGER,
  p_abs_limit BIGINT, f_abs_limit INTEGER,
  p_soft_limit BIGINT, f_soft_limit INTEGER,
  p_upload_limit BIGINT, f_upload_limit INTEGER,
  p_start_date TIMESTAMP, f_start_date INTEGER,
  p_end_date TIMESTAMP, f_end_date INTEGER,
  p_enroll_start_date TIMESTAMP, f_enroll_start_date INTEGER,
  p_enroll_end_date TIMESTAMP, f_enroll_end_date INTEGER,
  p_days_of_use INTEGER, f_days_of_use INTEGER,
  p_fee DOUBLE PRECISION, f_fee INTEGER,
  p_enroll_access_code VARCHAR, f_enroll_access_code INTEGER,
  p_banner_url VARCHAR, f_banner_url INTEGER,
  p_locale VARCHAR, f_locale INTEGER,
  p_is_locale_enforced VARCHAR, f_is_locale_enforced INTEGER,
  p_textcolor VARCHAR, f_textcolor INTEGER,
  p_background_color VARCHAR, f_background_color INTEGER,
  p_collapsible_ind VARCHAR, f_collapsible_ind INTEGER,
  p_allow_guest_ind VARCHAR, f_allow_guest_ind INTEGER,
  p_allow_observer_ind VARCHAR, f_allow_observer_ind INTEGER,
  p_catalog_ind VARCHAR, f_catalog_ind INTEGER,
  p_lockout_ind VARCHAR, f_lockout_ind INTEGER,
  p_desc_page_ind VARCHAR, f_desc_page_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_enroll_option VARCHAR, f_enroll_option INTEGER,
  p_duration VARCHAR, f_duration INTEGER,
  p_pace VARCHAR, f_pace INTEGER,
  p_service_level VARCHAR, f_service_level INTEGER,
  p_navigation_style VARCHAR, f_navigation_style INTEGER,
  p_classify_batch_uid VARCHAR, f_classify_batch_uid INTEGER,
  p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER,
  p_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER,
  OUT p_pk1 BIGINT
) AS $$
BEGIN
  UPDATE course_main
  SET course_id = CASE WHEN f_course_id = 1 THEN p_course_id ELSE course_id END,
      course_name = CASE WHEN f_course_name = 1 THEN p_course_name ELSE course_name END,
      course_desc = CASE WHEN f_course_desc = 1 THEN p_course_desc ELSE course_desc END,
      institution_name = CASE WHEN f_institution_name = 1 THEN p_institution_name ELSE institution_name END,
      buttonstyles_pk1 = CASE WHEN f_buttonstyles_pk1 = 1 THEN p_buttonstyles_pk1 ELSE buttonstyles_pk1 END,
      cartridge_pk1 = CASE WHEN f_cartridge_pk1 = 1 THEN p_cartridge_pk1 ELSE cartridge_pk1 END,
      abs_limit = CASE WHEN f_abs_limit = 1 THEN p_abs_limit ELSE abs_limit END,
      soft_limit = CASE WHEN f_soft_limit = 1 THEN p_soft_limit ELSE soft_limit END,
      upload_limit = CASE WHEN f_upload_limit = 1 THEN p_upload_limit ELSE upload_limit END,
      start_date = CASE WHEN f_start_date = 1 THEN p_start_date ELSE start_date END,
      end_date = CASE WHEN f_end_date = 1 THEN p_end_date ELSE end_date END,
      enroll_start_date = CASE WHEN f_enroll_start_date = 1 THEN p_enroll_start_date ELSE enroll_start_date END,
      enroll_end_date = CASE WHEN f_enroll_end_date = 1 THEN p_enroll_end_date ELSE enroll_end_date END,
      days_of_use = CASE WHEN f_days_of_use = 1 THEN p_days_of_use ELSE days_of_use END,
      fee = CASE WHEN f_fee = 1 THEN p_fee ELSE fee END,
      enroll_access_code = CASE WHEN f_enroll_access_code = 1 THEN p_enroll_access_code ELSE enroll_access_code END,
      banner_url = CASE WHEN f_banner_url = 1 THEN p_banner_url ELSE banner_url END,
      locale = CASE WHEN f_locale = 1 THEN p_locale ELSE locale END,
      is_locale_enforced = CASE WHEN f_is_locale_enforced = 1 THEN p_is_locale_enforced ELSE is_locale_enforced END,
      textcolor = CASE WHEN f_textcolor = 1 THEN p_textcolor ELSE textcolor END,
      background_color = CASE WHEN f_background_color = 1 THEN p_background_color ELSE background_color END,
      collapsible_ind = CASE WHEN f_collapsible_ind = 1 THEN p_collapsible_ind ELSE collapsible_ind END,
      allow_guest_ind = CASE WHEN f_allow_guest_ind = 1 THEN p_allow_guest_ind ELSE allow_guest_ind END,
      allow_observer_ind = CASE WHEN f_allow_observer_ind = 1 THEN p_allow_observer_ind ELSE allow_observer_ind END,
      catalog_ind = CASE WHEN f_catalog_ind = 1 THEN p_catalog_ind ELSE catalog_ind END,
      lockout_ind = CASE WHEN f_lockout_ind = 1 THEN p_lockout_ind ELSE lockout_ind END,
      desc_page_ind = CASE WHEN f_desc_page_ind = 1 THEN p_desc_page_ind ELSE desc_page_ind END,
      available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      enroll_option = CASE WHEN f_enroll_option = 1 THEN p_enroll_option ELSE enroll_option END,
      duration = CASE WHEN f_duration = 1 THEN p_duration ELSE duration END,
      pace = CASE WHEN f_pace = 1 THEN p_pace ELSE pace END,
      service_level = CASE WHEN f_service_level = 1 THEN p_service_level ELSE service_level END,
      navigation_style = CASE WHEN f_navigation_style = 1 THEN p_navigation_style ELSE navigation_style END,
      classifications_pk1 = CASE WHEN f_classify_batch_uid = 1 AND p_classify_batch_uid IS NOT NULL
                            THEN admin_key('classifications', p_classify_batch_uid)
                            WHEN f_classifications_pk1 = 1 THEN p_classifications_pk1 ELSE classifications_pk1 END,
      batch_uid = CASE WHEN f_new_batch_uid = 1 THEN p_new_batch_uid ELSE batch_uid END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END,
      dtmodified = localtimestamp
  WHERE batch_uid = p_batch_uid
  RETURNING pk1 INTO p_pk1;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Course % does not exist', p_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_course_proc(
  p_data_src_pk1 BIGINT, f_data_src_pk1 INTEGER,
  p_course_id VARCHAR, f_course_id INTEGER,
  p_course_name VARCHAR, f_course_name INTEGER,
  p_course_desc VARCHAR, f_course_desc INTEGER,
  p_institution_name VARCHAR, f_institution_name INTEGER,
  p_buttonstyles_pk1 BIGINT, f_buttonstyles_pk1 INTEGER,
  p_cartridge_pk1 BIGINT, f_cartridge_pk1 INTEGER,
  p_classifications_pk1 BIGINT, f_classifications_pk1 INTEGER,
  p_abs_limit BIGINT, f_abs_limit INTEGER,
  p_soft_limit BIGINT, f_soft_limit INTEGER,
  p_upload_limit BIGINT, f_upload_limit INTEGER,
  p_start_date TIMESTAMP, f_start_date INTEGER,
  p_end_date TIMESTAMP, f_end_date INTEGER,
  p_enroll_start_date TIMESTAMP, f_enroll_start_date INTEGER,
  p_enroll_end_date TIMESTAMP, f_enroll_end_date INTEGER,
  p_days_of_use INTEGER, f_days_of_use INTEGER,
  p_fee DOUBLE PRECISION, f_fee INTEGER,
  p_enroll_access_code VARCHAR, f_enroll_access_code INTEGER,
  p_banner_url VARCHAR, f_banner_url INTEGER,
  p_locale VARCHAR, f_locale INTEGER,
  p_is_locale_enforced VARCHAR, f_is_locale_enforced INTEGER,
  p_textcolor VARCHAR, f_textcolor INTEGER,
  p_background_color VARCHAR, f_background_color INTEGER,
  p_collapsible_ind VARCHAR, f_collapsible_ind INTEGER,
  p_allow_guest_ind VARCHAR, f_allow_guest_ind INTEGER,
  p_allow_observer_ind VARCHAR, f_allow_observer_ind INTEGER,
  p_catalog_ind VARCHAR, f_catalog_ind INTEGER,
  p_lockout_ind VARCHAR, f_lockout_ind INTEGER,
  p_desc_page_ind VARCHAR, f_desc_page_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_enroll_option VARCHAR, f_enroll_option INTEGER,
  p_duration VARCHAR, f_duration INTEGER,
  p_pace VARCHAR, f_pace INTEGER,
  p_service_level VARCHAR, f_service_level INTEGER,
  p_navigation_style VARCHAR, f_navigation_style INTEGER,
  p_classify_batch_uid VARCHAR, f_classify_batch_uid INTEGER,
  p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER,
  p_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER,
  OUT p_pk1 BIGINT
) AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM course_main WHERE batch_uid = p_batch_uid) THEN
    p_pk1 := update_course_proc(p_course_id, f_course_id, p_course_name, f_course_name, p_course_desc,
              f_course_desc, p_institution_name, f_institution_name, p_buttonstyles_pk1, f_buttonstyles_pk1,
              p_cartridge_pk1, f_cartridge_pk1, p_classifications_pk1, f_classifications_pk1, p_abs_limit,
              f_abs_limit, p_soft_limit, f_soft_limit, p_upload_limit, f_upload_limit, p_start_date,
              f_start_date, p_end_date, f_end_date, p_enroll_start_date, f_enroll_start_date, p_enroll_end_date,
              f_enroll_end_date, p_days_of_use, f_days_of_use, p_fee, f_fee, p_enroll_access_code,
              f_enroll_access_code, p_banner_url, f_banner_url, p_locale, f_locale, p_is_locale_enforced,
              f_is_locale_enforced, p_textcolor, f_textcolor, p_background_color, f_background_color,
              p_collapsible_ind, f_collapsible_ind, p_allow_guest_ind, f_allow_guest_ind, p_allow_observer_ind,
              f_allow_observer_ind, p_catalog_ind, f_catalog_ind, p_lockout_ind, f_lockout_ind, p_desc_page_ind,
              f_desc_page_ind, p_available_ind, f_available_ind, p_enroll_option, f_enroll_option, p_duration,
              f_duration, p_pace, f_pace, p_service_level, f_service_level, p_navigation_style,
              f_navigation_style, p_classify_batch_uid, f_classify_batch_uid, p_new_batch_uid, f_new_batch_uid,
              p_batch_uid, p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    p_pk1 := insert_course_proc(p_course_id, p_course_name, p_course_desc, NULL, p_institution_name,
              p_buttonstyles_pk1, p_cartridge_pk1, p_classifications_pk1, NULL, p_abs_limit, p_soft_limit,
              p_upload_limit, p_start_date, p_end_date, p_enroll_start_date, p_enroll_end_date, p_days_of_use,
              p_fee, p_enroll_access_code, p_banner_url, p_locale, p_is_locale_enforced, p_textcolor,
              p_background_color, p_collapsible_ind, p_allow_guest_ind, p_allow_observer_ind, p_catalog_ind,
              p_lockout_ind, p_desc_page_ind, p_available_ind, NULL, p_enroll_option, p_duration, p_pace,
              p_service_level, p_navigation_style, p_classify_batch_uid, p_batch_uid, p_data_src_batch_uid,
              p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_course_proc(p_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR, p_row_status INTEGER,
                                   p_rec_status INTEGER) RETURNS VOID AS $$
DECLARE
  v_pk1 INTEGER := admin_key('course_main', p_batch_uid);
BEGIN
  DELETE FROM course_users WHERE crsmain_pk1 = v_pk1;
  DELETE FROM gateway_course_categories WHERE crsmain_pk1 = v_pk1;
  DELETE FROM community_course_categories WHERE crsmain_pk1 = v_pk1;
  DELETE FROM course_course WHERE v_pk1 IN (crsmain_pk1, crsmain_parent_pk1);
  DELETE FROM course_main WHERE pk1 = v_pk1;
END
$$ LANGUAGE plpgsql;

-- Course memberships and staff assignments (EnrollmentDbMap, StaffAssignmentDbMap; alias cu), organization
-- memberships (OrganizationMembershipDbMap, alias ou, the same rows), all removed through MembershipDeleteDbMap
-- (alias cu): the membership of the person in the course, both named by batch uid.
CREATE FUNCTION update_cu_proc(
  p_role VARCHAR, f_role INTEGER,
  p_photo_link VARCHAR, f_photo_link INTEGER,
  p_intro TEXT, f_intro INTEGER,
  p_note TEXT, f_note INTEGER,
  p_pinfo TEXT, f_pinfo INTEGER,
  p_cartridge_ind VARCHAR, f_cartridge_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_receive_email_ind VARCHAR, f_receive_email_ind INTEGER,
  p_roster_ind VARCHAR, f_roster_ind INTEGER,
  p_limited_grader_ind VARCHAR, f_limited_grader_ind INTEGER,
  p_enrollment_date TIMESTAMP, f_enrollment_date INTEGER,
  p_last_access_date TIMESTAMP, f_last_access_date INTEGER,
  p_user_batch_uid VARCHAR,
  p_course_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE course_users
  SET role = CASE WHEN f_role = 1 THEN p_role ELSE role END,
      photo_link = CASE WHEN f_photo_link = 1 THEN p_photo_link ELSE photo_link END,
      intro = CASE WHEN f_intro = 1 THEN p_intro ELSE intro END,
      note = CASE WHEN f_note = 1 THEN p_note ELSE note END,
      pinfo = CASE WHEN f_pinfo = 1 THEN p_pinfo ELSE pinfo END,
      cartridge_ind = CASE WHEN f_cartridge_ind = 1 THEN p_cartridge_ind ELSE cartridge_ind END,
      available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      receive_email_ind = CASE WHEN f_receive_email_ind = 1 THEN p_receive_email_ind ELSE receive_email_ind END,
      roster_ind = CASE WHEN f_roster_ind = 1 THEN p_roster_ind ELSE roster_ind END,
      limited_grader_ind = CASE WHEN f_limited_grader_ind = 1 THEN p_limited_grader_ind ELSE limited_grader_ind END,
      enrollment_date = CASE WHEN f_enrollment_date = 1 THEN p_enrollment_date ELSE enrollment_date END,
      last_access_date = CASE WHEN f_last_access_date = 1 THEN p_last_access_date ELSE last_access_date END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END,
      dtmodified = localtimestamp
  WHERE users_pk1 = admin_key('users', p_user_batch_uid) AND crsmain_pk1 = admin_key('course_main', p_course_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Membership of % in % does not exist', p_user_batch_uid, p_course_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_cu_proc(
  p_role VARCHAR, f_role INTEGER,
  p_photo_link VARCHAR, f_photo_link INTEGER,
  p_intro TEXT, f_intro INTEGER,
  p_note TEXT, f_note INTEGER,
  p_pinfo TEXT, f_pinfo INTEGER,
  p_cartridge_ind VARCHAR, f_cartridge_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_receive_email_ind VARCHAR, f_receive_email_ind INTEGER,
  p_roster_ind VARCHAR, f_roster_ind INTEGER,
  p_limited_grader_ind VARCHAR, f_limited_grader_ind INTEGER,
  p_enrollment_date TIMESTAMP, f_enrollment_date INTEGER,
  p_last_access_date TIMESTAMP, f_last_access_date INTEGER,
  p_user_batch_uid VARCHAR,
  p_course_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM course_users WHERE users_pk1 = (SELECT pk1 FROM users WHERE batch_uid = p_user_batch_uid)
             AND crsmain_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_course_batch_uid)) THEN
    PERFORM update_cu_proc(p_role, f_role, p_photo_link, f_photo_link, p_intro, f_intro, p_note, f_note, p_pinfo, f_pinfo,
                    p_cartridge_ind, f_cartridge_ind, p_available_ind, f_available_ind, p_receive_email_ind,
                    f_receive_email_ind, p_roster_ind, f_roster_ind, p_limited_grader_ind, f_limited_grader_ind,
                    p_enrollment_date, f_enrollment_date, p_last_access_date, f_last_access_date,
                           p_user_batch_uid, p_course_batch_uid, p_data_src_batch_uid, f_data_src_batch_uid,
                           p_row_status, f_row_status);
  ELSE
    PERFORM insert_cu_proc(p_role, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, p_photo_link, p_intro, p_note, p_pinfo,
                    p_cartridge_ind, p_available_ind, p_receive_email_ind, p_roster_ind, p_limited_grader_ind,
                    p_enrollment_date, p_last_access_date,
                           p_user_batch_uid, p_course_batch_uid, p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_cu_proc(p_user_batch_uid VARCHAR, p_course_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR,
                               p_row_status INTEGER, p_rec_status INTEGER) RETURNS VOID AS $$
BEGIN
  DELETE FROM course_users
  WHERE users_pk1 = (SELECT pk1 FROM users WHERE batch_uid = p_user_batch_uid)
    AND crsmain_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_course_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Membership of % in % does not exist', p_user_batch_uid, p_course_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION insert_ou_proc(
  p_role VARCHAR, p_link_name_1 VARCHAR, p_link_url_1 VARCHAR, p_link_desc_1 VARCHAR, p_link_name_2 VARCHAR,
  p_link_url_2 VARCHAR, p_link_desc_2 VARCHAR, p_link_name_3 VARCHAR, p_link_url_3 VARCHAR, p_link_desc_3 VARCHAR,
  p_photo_link VARCHAR, p_intro TEXT, p_note TEXT, p_pinfo TEXT, p_cartridge_ind VARCHAR, p_available_ind VARCHAR,
  p_receive_email_ind VARCHAR, p_roster_ind VARCHAR, p_limited_grader_ind VARCHAR, p_enrollment_date TIMESTAMP,
  p_last_access_date TIMESTAMP, p_user_batch_uid VARCHAR, p_course_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR,
  p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  PERFORM insert_cu_proc(p_role, p_link_name_1, p_link_url_1, p_link_desc_1, p_link_name_2, p_link_url_2,
                         p_link_desc_2, p_link_name_3, p_link_url_3, p_link_desc_3, p_photo_link, p_intro, p_note,
                         p_pinfo, p_cartridge_ind, p_available_ind, p_receive_email_ind, p_roster_ind,
                         p_limited_grader_ind, p_enrollment_date, p_last_access_date, p_user_batch_uid,
                         p_course_batch_uid, p_data_src_batch_uid, p_row_status);
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_ou_proc(
  p_role VARCHAR, f_role INTEGER,
  p_photo_link VARCHAR, f_photo_link INTEGER,
  p_intro TEXT, f_intro INTEGER,
  p_note TEXT, f_note INTEGER,
  p_pinfo TEXT, f_pinfo INTEGER,
  p_cartridge_ind VARCHAR, f_cartridge_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_receive_email_ind VARCHAR, f_receive_email_ind INTEGER,
  p_roster_ind VARCHAR, f_roster_ind INTEGER,
  p_limited_grader_ind VARCHAR, f_limited_grader_ind INTEGER,
  p_enrollment_date TIMESTAMP, f_enrollment_date INTEGER,
  p_last_access_date TIMESTAMP, f_last_access_date INTEGER,
  p_user_batch_uid VARCHAR,
  p_course_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  PERFORM update_cu_proc(p_role, f_role, p_photo_link, f_photo_link, p_intro, f_intro, p_note, f_note, p_pinfo, f_pinfo,
                    p_cartridge_ind, f_cartridge_ind, p_available_ind, f_available_ind, p_receive_email_ind,
                    f_receive_email_ind, p_roster_ind, f_roster_ind, p_limited_grader_ind, f_limited_grader_ind,
                    p_enrollment_date, f_enrollment_date, p_last_access_date, f_last_access_date,
                         p_user_batch_uid, p_course_batch_uid, p_data_src_batch_uid, f_data_src_batch_uid,
                         p_row_status, f_row_status);
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_ou_proc(
  p_role VARCHAR, f_role INTEGER,
  p_photo_link VARCHAR, f_photo_link INTEGER,
  p_intro TEXT, f_intro INTEGER,
  p_note TEXT, f_note INTEGER,
  p_pinfo TEXT, f_pinfo INTEGER,
  p_cartridge_ind VARCHAR, f_cartridge_ind INTEGER,
  p_available_ind VARCHAR, f_available_ind INTEGER,
  p_receive_email_ind VARCHAR, f_receive_email_ind INTEGER,
  p_roster_ind VARCHAR, f_roster_ind INTEGER,
  p_limited_grader_ind VARCHAR, f_limited_grader_ind INTEGER,
  p_enrollment_date TIMESTAMP, f_enrollment_date INTEGER,
  p_last_access_date TIMESTAMP, f_last_access_date INTEGER,
  p_user_batch_uid VARCHAR,
  p_course_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  PERFORM save_cu_proc(p_role, f_role, p_photo_link, f_photo_link, p_intro, f_intro, p_note, f_note, p_pinfo, f_pinfo,
                    p_cartridge_ind, f_cartridge_ind, p_available_ind, f_available_ind, p_receive_email_ind,
                    f_receive_email_ind, p_roster_ind, f_roster_ind, p_limited_grader_ind, f_limited_grader_ind,
                    p_enrollment_date, f_enrollment_date, p_last_access_date, f_last_access_date,
                       p_user_batch_uid, p_course_batch_uid, p_data_src_batch_uid, f_data_src_batch_uid,
                       p_row_status, f_row_status);
END
$$ LANGUAGE plpgsql;

-- Course categories (CourseCategoryPersisterDbMap, CourseCategoryInsertDbMap, CourseCategoryDeleteDbMap; alias gc),
-- named by batch uid, the parent category too. A category is removed with its memberships.
CREATE FUNCTION insert_gc_proc(p_batch_uid VARCHAR, p_title VARCHAR, p_description VARCHAR, p_available_ind VARCHAR,
                               p_frontpage_ind VARCHAR, p_restrict_ind VARCHAR, p_parent_batch_uid VARCHAR,
                               p_data_src_batch_uid VARCHAR, p_row_status INTEGER) RETURNS VOID AS $$
BEGIN
  INSERT INTO gateway_categories (pk1, batch_uid, title, description, available_ind, frontpage_ind, restrict_ind,
                                  gatewaycat_pk1, data_src_pk1, row_status)
  VALUES (nextval('gateway_categories_seq'), p_batch_uid, p_title, p_description, p_available_ind, p_frontpage_ind,
          p_restrict_ind,
          CASE WHEN p_parent_batch_uid IS NOT NULL THEN admin_key('gateway_categories', p_parent_batch_uid) END,
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_gc_proc(
  p_batch_uid VARCHAR, p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER, p_title VARCHAR, f_title INTEGER,
  p_description VARCHAR, f_description INTEGER, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_frontpage_ind VARCHAR, f_frontpage_ind INTEGER, p_restrict_ind VARCHAR, f_restrict_ind INTEGER,
  p_parent_batch_uid VARCHAR, f_parent_batch_uid INTEGER, p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE gateway_categories
  SET batch_uid = CASE WHEN f_new_batch_uid = 1 THEN p_new_batch_uid ELSE batch_uid END,
      title = CASE WHEN f_title = 1 THEN p_title ELSE title END,
      description = CASE WHEN f_description = 1 THEN p_description ELSE description END,
      available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      frontpage_ind = CASE WHEN f_frontpage_ind = 1 THEN p_frontpage_ind ELSE frontpage_ind END,
      restrict_ind = CASE WHEN f_restrict_ind = 1 THEN p_restrict_ind ELSE restrict_ind END,
      gatewaycat_pk1 = CASE WHEN f_parent_batch_uid = 0 THEN gatewaycat_pk1
                       WHEN p_parent_batch_uid IS NOT NULL THEN admin_key('gateway_categories', p_parent_batch_uid) END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END,
      dtmodified = localtimestamp
  WHERE batch_uid = p_batch_uid;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Category % does not exist', p_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_gc_proc(
  p_batch_uid VARCHAR, p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER, p_title VARCHAR, f_title INTEGER,
  p_description VARCHAR, f_description INTEGER, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_frontpage_ind VARCHAR, f_frontpage_ind INTEGER, p_restrict_ind VARCHAR, f_restrict_ind INTEGER,
  p_parent_batch_uid VARCHAR, f_parent_batch_uid INTEGER, p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM gateway_categories WHERE batch_uid = p_batch_uid) THEN
    PERFORM update_gc_proc(p_batch_uid, p_new_batch_uid, f_new_batch_uid, p_title, f_title, p_description,
                           f_description, p_available_ind, f_available_ind, p_frontpage_ind, f_frontpage_ind,
                           p_restrict_ind, f_restrict_ind, p_parent_batch_uid, f_parent_batch_uid,
                           p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_gc_proc(p_batch_uid, p_title, p_description, p_available_ind, p_frontpage_ind, p_restrict_ind,
                           p_parent_batch_uid, p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_gc_proc(p_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR, p_row_status INTEGER,
                               p_rec_status INTEGER) RETURNS VOID AS $$
DECLARE
  v_pk1 INTEGER := admin_key('gateway_categories', p_batch_uid);
BEGIN
  DELETE FROM gateway_course_categories WHERE gatewaycat_pk1 = v_pk1;
  DELETE FROM gateway_categories WHERE pk1 = v_pk1;
END
$$ LANGUAGE plpgsql;

-- Organization categories (OrganizationCategoryPersisterDbMap, ...InsertDbMap, ...DeleteDbMap; alias cc), the same.
CREATE FUNCTION insert_cc_proc(p_batch_uid VARCHAR, p_title VARCHAR, p_description VARCHAR, p_available_ind VARCHAR,
                               p_frontpage_ind VARCHAR, p_restrict_ind VARCHAR, p_parent_batch_uid VARCHAR,
                               p_data_src_batch_uid VARCHAR, p_row_status INTEGER) RETURNS VOID AS $$
BEGIN
  INSERT INTO community_categories (pk1, batch_uid, title, description, available_ind, frontpage_ind, restrict_ind,
                                  commcat_pk1, data_src_pk1, row_status)
  VALUES (nextval('community_categories_seq'), p_batch_uid, p_title, p_description, p_available_ind, p_frontpage_ind,
          p_restrict_ind,
          CASE WHEN p_parent_batch_uid IS NOT NULL THEN admin_key('community_categories', p_parent_batch_uid) END,
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_cc_proc(
  p_batch_uid VARCHAR, p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER, p_title VARCHAR, f_title INTEGER,
  p_description VARCHAR, f_description INTEGER, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_frontpage_ind VARCHAR, f_frontpage_ind INTEGER, p_restrict_ind VARCHAR, f_restrict_ind INTEGER,
  p_parent_batch_uid VARCHAR, f_parent_batch_uid INTEGER, p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE community_categories
  SET batch_uid = CASE WHEN f_new_batch_uid = 1 THEN p_new_batch_uid ELSE batch_uid END,
      title = CASE WHEN f_title = 1 THEN p_title ELSE title END,
      description = CASE WHEN f_description = 1 THEN p_description ELSE description END,
      available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      frontpage_ind = CASE WHEN f_frontpage_ind = 1 THEN p_frontpage_ind ELSE frontpage_ind END,
      restrict_ind = CASE WHEN f_restrict_ind = 1 THEN p_restrict_ind ELSE restrict_ind END,
      commcat_pk1 = CASE WHEN f_parent_batch_uid = 0 THEN commcat_pk1
                       WHEN p_parent_batch_uid IS NOT NULL THEN admin_key('community_categories', p_parent_batch_uid) END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END,
      dtmodified = localtimestamp
  WHERE batch_uid = p_batch_uid;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Category % does not exist', p_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_cc_proc(
  p_batch_uid VARCHAR, p_new_batch_uid VARCHAR, f_new_batch_uid INTEGER, p_title VARCHAR, f_title INTEGER,
  p_description VARCHAR, f_description INTEGER, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_frontpage_ind VARCHAR, f_frontpage_ind INTEGER, p_restrict_ind VARCHAR, f_restrict_ind INTEGER,
  p_parent_batch_uid VARCHAR, f_parent_batch_uid INTEGER, p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER,
  p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM community_categories WHERE batch_uid = p_batch_uid) THEN
    PERFORM update_cc_proc(p_batch_uid, p_new_batch_uid, f_new_batch_uid, p_title, f_title, p_description,
                           f_description, p_available_ind, f_available_ind, p_frontpage_ind, f_frontpage_ind,
                           p_restrict_ind, f_restrict_ind, p_parent_batch_uid, f_parent_batch_uid,
                           p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_cc_proc(p_batch_uid, p_title, p_description, p_available_ind, p_frontpage_ind, p_restrict_ind,
                           p_parent_batch_uid, p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_cc_proc(p_batch_uid VARCHAR, p_data_src_batch_uid VARCHAR, p_row_status INTEGER,
                               p_rec_status INTEGER) RETURNS VOID AS $$
DECLARE
  v_pk1 INTEGER := admin_key('community_categories', p_batch_uid);
BEGIN
  DELETE FROM community_course_categories WHERE commcat_pk1 = v_pk1;
  DELETE FROM community_categories WHERE pk1 = v_pk1;
END
$$ LANGUAGE plpgsql;


-- Links of two objects, each named by batch uid: the row of the pair is the one saved, updated or removed.
-- Course category memberships (CourseCategoryMembershipDbMap, ...DeleteDbMap; alias gcc): category and course.
CREATE FUNCTION insert_gcc_proc(
  p_gatewaycat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  INSERT INTO gateway_course_categories (pk1, gatewaycat_pk1, crsmain_pk1, available_ind, data_src_pk1, row_status)
  VALUES (nextval('gateway_course_categories_seq'), admin_key('gateway_categories', p_gatewaycat_batch_uid),
          admin_key('course_main', p_crsmain_batch_uid), p_available_ind,
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_gcc_proc(
  p_gatewaycat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE gateway_course_categories
  SET available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END
  WHERE gatewaycat_pk1 = admin_key('gateway_categories', p_gatewaycat_batch_uid)
    AND crsmain_pk1 = admin_key('course_main', p_crsmain_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'gateway_course_categories of % and % does not exist',
      p_gatewaycat_batch_uid, p_crsmain_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_gcc_proc(
  p_gatewaycat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM gateway_course_categories x
             JOIN gateway_categories a ON a.pk1 = x.gatewaycat_pk1 JOIN course_main b ON b.pk1 = x.crsmain_pk1
             WHERE a.batch_uid = p_gatewaycat_batch_uid AND b.batch_uid = p_crsmain_batch_uid) THEN
    PERFORM update_gcc_proc(p_gatewaycat_batch_uid, p_crsmain_batch_uid, p_available_ind, f_available_ind,
      p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_gcc_proc(p_gatewaycat_batch_uid, p_crsmain_batch_uid, p_available_ind,
      p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_gcc_proc(
  p_gatewaycat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER, p_rec_status INTEGER
) RETURNS VOID AS $$
BEGIN
  DELETE FROM gateway_course_categories
  WHERE gatewaycat_pk1 = (SELECT pk1 FROM gateway_categories WHERE batch_uid = p_gatewaycat_batch_uid)
    AND crsmain_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_crsmain_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'gateway_course_categories of % and % does not exist',
      p_gatewaycat_batch_uid, p_crsmain_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

-- Organization category memberships (OrganizationCategoryMembershipDbMap, ...DeleteDbMap; alias ccc).
CREATE FUNCTION insert_ccc_proc(
  p_commcat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  INSERT INTO community_course_categories (pk1, commcat_pk1, crsmain_pk1, available_ind, data_src_pk1, row_status)
  VALUES (nextval('community_course_categories_seq'), admin_key('community_categories', p_commcat_batch_uid),
          admin_key('course_main', p_crsmain_batch_uid), p_available_ind,
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_ccc_proc(
  p_commcat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE community_course_categories
  SET available_ind = CASE WHEN f_available_ind = 1 THEN p_available_ind ELSE available_ind END,
      data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END
  WHERE commcat_pk1 = admin_key('community_categories', p_commcat_batch_uid)
    AND crsmain_pk1 = admin_key('course_main', p_crsmain_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'community_course_categories of % and % does not exist',
      p_commcat_batch_uid, p_crsmain_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_ccc_proc(
  p_commcat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR, p_available_ind VARCHAR, f_available_ind INTEGER,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM community_course_categories x
             JOIN community_categories a ON a.pk1 = x.commcat_pk1 JOIN course_main b ON b.pk1 = x.crsmain_pk1
             WHERE a.batch_uid = p_commcat_batch_uid AND b.batch_uid = p_crsmain_batch_uid) THEN
    PERFORM update_ccc_proc(p_commcat_batch_uid, p_crsmain_batch_uid, p_available_ind, f_available_ind,
      p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_ccc_proc(p_commcat_batch_uid, p_crsmain_batch_uid, p_available_ind,
      p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_ccc_proc(
  p_commcat_batch_uid VARCHAR, p_crsmain_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER, p_rec_status INTEGER
) RETURNS VOID AS $$
BEGIN
  DELETE FROM community_course_categories
  WHERE commcat_pk1 = (SELECT pk1 FROM community_categories WHERE batch_uid = p_commcat_batch_uid)
    AND crsmain_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_crsmain_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'community_course_categories of % and % does not exist',
      p_commcat_batch_uid, p_crsmain_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

-- Portal role memberships (PortalRoleMembershipPersisterDbMap, ...DeleteDbMap; alias userrole): person and role, by
-- batch uid or, as a loaded membership has them (AdminUserRoleSelectQuery reads no batch uids), by key.
CREATE FUNCTION insert_userrole_proc(
  p_person_batch_uid VARCHAR, p_portal_role_batch_uid VARCHAR, p_users_pk1 BIGINT, p_institution_roles_pk1 BIGINT,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  INSERT INTO user_roles (pk1, users_pk1, institution_roles_pk1, data_src_pk1, row_status)
  VALUES (nextval('user_roles_seq'), COALESCE(p_users_pk1, admin_key('users', p_person_batch_uid)),
          COALESCE(p_institution_roles_pk1, admin_key('institution_roles', p_portal_role_batch_uid)),
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_userrole_proc(
  p_person_batch_uid VARCHAR, p_portal_role_batch_uid VARCHAR, p_users_pk1 BIGINT, p_institution_roles_pk1 BIGINT,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE user_roles
  SET data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END
  WHERE users_pk1 = COALESCE(p_users_pk1, admin_key('users', p_person_batch_uid))
    AND institution_roles_pk1 = COALESCE(p_institution_roles_pk1, admin_key('institution_roles', p_portal_role_batch_uid));
  IF NOT FOUND THEN
    RAISE EXCEPTION 'user_roles of % and % does not exist',
      p_person_batch_uid, p_portal_role_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_userrole_proc(
  p_person_batch_uid VARCHAR, p_portal_role_batch_uid VARCHAR, p_users_pk1 BIGINT, p_institution_roles_pk1 BIGINT,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM user_roles x
             JOIN users a ON a.pk1 = x.users_pk1 JOIN institution_roles b ON b.pk1 = x.institution_roles_pk1
             WHERE COALESCE(p_users_pk1 = a.pk1, a.batch_uid = p_person_batch_uid)
               AND COALESCE(p_institution_roles_pk1 = b.pk1, b.batch_uid = p_portal_role_batch_uid)) THEN
    PERFORM update_userrole_proc(p_person_batch_uid, p_portal_role_batch_uid, p_users_pk1, p_institution_roles_pk1,
      p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_userrole_proc(p_person_batch_uid, p_portal_role_batch_uid, p_users_pk1, p_institution_roles_pk1,
      p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_userrole_proc(
  p_person_batch_uid VARCHAR, p_portal_role_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER, p_rec_status INTEGER
) RETURNS VOID AS $$
BEGIN
  DELETE FROM user_roles
  WHERE users_pk1 = (SELECT pk1 FROM users WHERE batch_uid = p_person_batch_uid)
    AND institution_roles_pk1 = (SELECT pk1 FROM institution_roles WHERE batch_uid = p_portal_role_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'user_roles of % and % does not exist',
      p_person_batch_uid, p_portal_role_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

-- Observer associations (ObserverAssociationDbMap, ...DeleteDbMap; alias obs_user): observer and observed person.
CREATE FUNCTION insert_obs_user_proc(
  p_observer_batch_uid VARCHAR, p_users_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  INSERT INTO observer_user (pk1, observer_pk1, users_pk1, data_src_pk1, row_status)
  VALUES (nextval('observer_user_seq'), admin_key('users', p_observer_batch_uid),
          admin_key('users', p_users_batch_uid),
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_obs_user_proc(
  p_observer_batch_uid VARCHAR, p_users_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE observer_user
  SET data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END
  WHERE observer_pk1 = admin_key('users', p_observer_batch_uid)
    AND users_pk1 = admin_key('users', p_users_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'observer_user of % and % does not exist',
      p_observer_batch_uid, p_users_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_obs_user_proc(
  p_observer_batch_uid VARCHAR, p_users_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM observer_user x
             JOIN users a ON a.pk1 = x.observer_pk1 JOIN users b ON b.pk1 = x.users_pk1
             WHERE a.batch_uid = p_observer_batch_uid AND b.batch_uid = p_users_batch_uid) THEN
    PERFORM update_obs_user_proc(p_observer_batch_uid, p_users_batch_uid,
      p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_obs_user_proc(p_observer_batch_uid, p_users_batch_uid,
      p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_obs_user_proc(
  p_observer_batch_uid VARCHAR, p_users_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER, p_rec_status INTEGER
) RETURNS VOID AS $$
BEGIN
  DELETE FROM observer_user
  WHERE observer_pk1 = (SELECT pk1 FROM users WHERE batch_uid = p_observer_batch_uid)
    AND users_pk1 = (SELECT pk1 FROM users WHERE batch_uid = p_users_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'observer_user of % and % does not exist',
      p_observer_batch_uid, p_users_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

-- Parent/child courses (AdminCourseCourseDbMap, ...DeleteDbMap; alias course_course).
CREATE FUNCTION insert_course_course_proc(
  p_parent_batch_uid VARCHAR, p_child_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  INSERT INTO course_course (pk1, crsmain_parent_pk1, crsmain_pk1, data_src_pk1, row_status)
  VALUES (nextval('course_course_seq'), admin_key('course_main', p_parent_batch_uid),
          admin_key('course_main', p_child_batch_uid),
          admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')), COALESCE(p_row_status, 0));
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION update_course_course_proc(
  p_parent_batch_uid VARCHAR, p_child_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  UPDATE course_course
  SET data_src_pk1 = CASE WHEN f_data_src_batch_uid = 1
                     THEN admin_key('data_source', COALESCE(p_data_src_batch_uid, 'SYSTEM')) ELSE data_src_pk1 END,
      row_status = CASE WHEN f_row_status = 1 THEN COALESCE(p_row_status, 0) ELSE row_status END
  WHERE crsmain_parent_pk1 = admin_key('course_main', p_parent_batch_uid)
    AND crsmain_pk1 = admin_key('course_main', p_child_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'course_course of % and % does not exist',
      p_parent_batch_uid, p_child_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION save_course_course_proc(
  p_parent_batch_uid VARCHAR, p_child_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, f_data_src_batch_uid INTEGER, p_row_status INTEGER, f_row_status INTEGER
) RETURNS VOID AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM course_course x
             JOIN course_main a ON a.pk1 = x.crsmain_parent_pk1 JOIN course_main b ON b.pk1 = x.crsmain_pk1
             WHERE a.batch_uid = p_parent_batch_uid AND b.batch_uid = p_child_batch_uid) THEN
    PERFORM update_course_course_proc(p_parent_batch_uid, p_child_batch_uid,
      p_data_src_batch_uid, f_data_src_batch_uid, p_row_status, f_row_status);
  ELSE
    PERFORM insert_course_course_proc(p_parent_batch_uid, p_child_batch_uid,
      p_data_src_batch_uid, p_row_status);
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delete_course_course_proc(
  p_parent_batch_uid VARCHAR, p_child_batch_uid VARCHAR,
  p_data_src_batch_uid VARCHAR, p_row_status INTEGER, p_rec_status INTEGER
) RETURNS VOID AS $$
BEGIN
  DELETE FROM course_course
  WHERE crsmain_parent_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_parent_batch_uid)
    AND crsmain_pk1 = (SELECT pk1 FROM course_main WHERE batch_uid = p_child_batch_uid);
  IF NOT FOUND THEN
    RAISE EXCEPTION 'course_course of % and % does not exist',
      p_parent_batch_uid, p_child_batch_uid USING ERRCODE = 'no_data_found';
  END IF;
END
$$ LANGUAGE plpgsql;

