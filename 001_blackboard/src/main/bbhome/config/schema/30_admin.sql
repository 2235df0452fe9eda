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
  p_institution_roles_pk1 INTEGER,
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
