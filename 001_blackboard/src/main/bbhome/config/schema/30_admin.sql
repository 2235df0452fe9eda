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
-- exist is refused with "does not exist", the text the admin persisters take as a missing key.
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
