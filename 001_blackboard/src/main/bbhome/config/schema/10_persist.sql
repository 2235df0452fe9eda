-- Tables of the platform's persist area (columns as the *DbMap classes name them).

CREATE SEQUENCE course_main_seq;
CREATE TABLE course_main (
  pk1 integer CONSTRAINT course_main_pk PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  row_status integer,
  batch_uid varchar(1000),
  data_src_pk1 integer,
  course_id varchar(1000),
  course_name varchar(1000),
  course_desc varchar(1000),
  uuid varchar(1000),
  sourcedid_source varchar(1000),
  institution_name varchar(1000),
  buttonstyles_pk1 integer,
  cartridge_pk1 integer,
  classifications_pk1 integer,
  course_theme_pk1 integer,
  import_task_pk1 integer,
  abs_limit bigint,
  soft_limit bigint,
  upload_limit bigint,
  asmt_upgrade_flags bigint,
  asmt_upgrade_version bigint,
  start_date timestamp,
  end_date timestamp,
  enroll_start_date timestamp,
  enroll_end_date timestamp,
  days_of_use integer,
  fee double precision,
  enroll_access_code varchar(1000),
  banner_url varchar(1000),
  locale varchar(1000),
  is_locale_enforced char(1),
  textcolor varchar(1000),
  background_color varchar(1000),
  collapsible_ind char(1),
  allow_guest_ind char(1),
  allow_observer_ind char(1),
  catalog_ind char(1),
  lockout_ind char(1),
  desc_page_ind char(1),
  available_ind char(1),
  honor_term_avail_ind char(1),
  enroll_option varchar(64),
  duration varchar(64),
  pace varchar(64),
  service_level varchar(64),
  navigation_style varchar(64),
  default_content_view varchar(64),
  modifying_user_pk1 integer,
  CONSTRAINT course_main_ak1 UNIQUE (batch_uid),
  CONSTRAINT course_main_ak2 UNIQUE (course_id)
);
-- Course ids that differ only in case (CourseDbPersisterImpl's lower course id key).
CREATE UNIQUE INDEX course_main_ak3 ON course_main (lower(course_id));

CREATE SEQUENCE course_contents_seq;
CREATE TABLE course_contents (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  crsmain_pk1 integer,
  parent_pk1 integer,
  title varchar(1000),
  title_color varchar(1000),
  main_data text,
  text_format_type char(1),
  cnthndlr_handle varchar(1000),
  web_url varchar(1000),
  link_target_icon_url varchar(1000),
  offline_name varchar(1000),
  offline_path varchar(1000),
  start_date timestamp,
  end_date timestamp,
  position integer,
  data_version bigint,
  available_ind char(1),
  allow_guest_ind char(1),
  allow_observer_ind char(1),
  described_ind char(1),
  folder_ind char(1),
  cartridge_ind char(1),
  group_content_ind char(1),
  lesson_ind char(1),
  reviewable_ind char(1),
  sample_content_ind char(1),
  sequential_ind char(1),
  tracking_ind char(1),
  new_window_ind char(1),
  extended_data text,
  view_mode varchar(64),
  render_type varchar(64)
);

CREATE SEQUENCE course_contents_reviewed_seq;
CREATE TABLE course_contents_reviewed (
  pk1 integer PRIMARY KEY,
  users_pk1 integer,
  course_contents_pk1 integer,
  review_date timestamp
);

CREATE SEQUENCE navigation_item_seq;
CREATE TABLE navigation_item (
  pk1 integer PRIMARY KEY,
  internal_handle varchar(1000),
  application varchar(1000),
  label varchar(1000),
  description varchar(1000),
  href varchar(1000),
  src varchar(1000),
  family varchar(1000),
  subgroup varchar(1000),
  entitlement_uid varchar(1000),
  ext_ref varchar(1000),
  module_type_ext_ref varchar(1000),
  visible_ind char(1),
  launch_ind char(1),
  enabled_mask integer,
  navigation_type varchar(64),
  component_type varchar(64)
);
-- The administrator console's own navigation item, its first tab (AdminConsolePageTag); the tabs plug-ins add
-- are of its family.
INSERT INTO navigation_item (pk1, internal_handle, application, label, href, visible_ind, launch_ind, enabled_mask,
                             navigation_type, component_type)
  VALUES (nextval('navigation_item_seq'), 'bb-admin-console', 'admin', 'Administration', '/webapps/blackboard/admin/',
          'Y', 'N', 1, 'SYSTEM', 'ADMIN_ENTRY');

CREATE SEQUENCE announcements_seq;
CREATE TABLE announcements (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  crsmain_pk1 integer,
  users_pk1 integer,
  subject varchar(1000),
  subject_color varchar(1000),
  announcement text,
  format_type char(1),
  start_date timestamp,
  end_date timestamp,
  last_sms_sent_date timestamp,
  last_ttv_sent_date timestamp,
  position integer,
  permanent_ind char(1),
  show_on_login_ind char(1),
  show_on_courses_ind char(1),
  push_notify_ind char(1),
  announcement_type varchar(64)
);

CREATE SEQUENCE course_toc_seq;
CREATE TABLE course_toc (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  course_contents_pk1 integer,
  label varchar(1000),
  internal_handle varchar(1000),
  url varchar(1000),
  target_type varchar(64),
  enabled_ind char(1),
  entry_ind char(1),
  launch_in_new_window_ind char(1),
  allow_guest_ind char(1),
  allow_observer_ind char(1),
  position integer
);

CREATE SEQUENCE navigation_application_seq;
CREATE TABLE navigation_application (
  pk1 integer PRIMARY KEY,
  application varchar(1000),
  label varchar(1000),
  org_label varchar(1000),
  name varchar(1000),
  description varchar(1000),
  small_icon varchar(1000),
  large_icon varchar(1000),
  tree_icon varchar(1000),
  plugins_pk1 integer,
  proxy_tools_pk1 integer,
  blti_placement_pk1 integer,
  system_tool_ind char(1),
  course_tool_ind char(1),
  org_tool_ind char(1),
  group_tool_ind char(1),
  can_allow_guest_ind char(1),
  can_allow_observer_ind char(1),
  use_ssl_ind char(1),
  ext_ref varchar(1000),
  module_type_ext_ref varchar(1000),
  family varchar(1000),
  navigation_type varchar(64),
  component_type varchar(64),
  enabled_mask integer,
  allow_guest_mask integer,
  allow_observer_mask integer,
  course_enabled_state varchar(64),
  org_enabled_state varchar(64)
);

CREATE SEQUENCE course_navigation_application_seq;
CREATE TABLE course_navigation_application (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  application varchar(1000),
  label varchar(1000),
  enable_ind char(1),
  allow_guest_ind char(1),
  allow_observer_ind char(1)
);

CREATE SEQUENCE institution_roles_seq;
CREATE TABLE institution_roles (
  pk1 integer PRIMARY KEY,
  role_id varchar(1000) CONSTRAINT institution_roles_ak1 UNIQUE,
  role_name varchar(1000),
  description varchar(1000),
  data_src_pk1 integer,
  remove_ind char(1),
  self_select_ind char(1),
  guest_ind char(1),
  row_status integer
);

CREATE SEQUENCE links_seq;
-- course_toc_pk1, course_contents_pk1: the referrer of a toc's or a content item's link (LinkDbMap CourseTocId,
-- CourseContentId).
CREATE TABLE links (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  title varchar(1000),
  available_ind char(1),
  referrer_pk1 integer,
  referrer_table varchar(64),
  link_source_pk1 integer,
  link_source_table varchar(64),
  course_toc_pk1 integer GENERATED ALWAYS AS (CASE WHEN referrer_table = 'COURSE_TOC' THEN referrer_pk1 END) STORED,
  course_contents_pk1 integer GENERATED ALWAYS AS (CASE WHEN referrer_table = 'CONTENT' THEN referrer_pk1 END) STORED
);

CREATE SEQUENCE course_users_seq;
CREATE TABLE course_users (
  pk1 integer CONSTRAINT course_users_pk PRIMARY KEY,
  dtmodified timestamp DEFAULT now(),
  users_pk1 integer,
  crsmain_pk1 integer,
  data_src_pk1 integer,
  role varchar(1000),
  link_name_1 varchar(1000),
  link_url_1 varchar(1000),
  link_desc_1 varchar(1000),
  link_name_2 varchar(1000),
  link_url_2 varchar(1000),
  link_desc_2 varchar(1000),
  link_name_3 varchar(1000),
  link_url_3 varchar(1000),
  link_desc_3 varchar(1000),
  photo_link varchar(1000),
  intro text,
  note text,
  pinfo text,
  cartridge_ind char(1),
  available_ind char(1),
  receive_email_ind char(1),
  roster_ind char(1),
  limited_grader_ind char(1),
  row_status integer,
  enrollment_date timestamp,
  last_access_date timestamp,
  child_crsmain_pk1 integer,
  row_status_cache integer DEFAULT 0,
  row_status_crs_disable integer DEFAULT 0,
  CONSTRAINT course_users_ak1 UNIQUE (crsmain_pk1, users_pk1)
);

-- Called by CourseMembershipDbPersisterImpl after each save of a membership (the other two parameters null): the
-- membership's user and course must exist; a membership in a child course of a cross-listing (course_course) is taken
-- over into the master course as the user's master enrollment (child_crsmain_pk1 = the child course), which follows
-- the child enrollment's role, availability and status. Given only a course and/or user, every membership of them is
-- synchronised.
CREATE FUNCTION sync_master_course_user(p_course_users_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_users_pk1 BIGINT)
  RETURNS VOID AS $$
DECLARE
  cu RECORD;
  v_master_pk1 INTEGER;
BEGIN
  FOR cu IN SELECT * FROM course_users
            WHERE (p_course_users_pk1 IS NULL OR pk1 = p_course_users_pk1)
              AND (p_crsmain_pk1 IS NULL OR crsmain_pk1 = p_crsmain_pk1)
              AND (p_users_pk1 IS NULL OR users_pk1 = p_users_pk1) LOOP
    IF NOT EXISTS (SELECT 1 FROM users WHERE pk1 = cu.users_pk1) THEN
      RAISE EXCEPTION 'User % of course membership % does not exist', cu.users_pk1, cu.pk1;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM course_main WHERE pk1 = cu.crsmain_pk1) THEN
      RAISE EXCEPTION 'Course % of course membership % does not exist', cu.crsmain_pk1, cu.pk1;
    END IF;
    IF cu.child_crsmain_pk1 IS NULL THEN
      SELECT crsmain_parent_pk1 INTO v_master_pk1 FROM course_course WHERE crsmain_pk1 = cu.crsmain_pk1;
      IF v_master_pk1 IS NOT NULL THEN
        UPDATE course_users SET role = cu.role, available_ind = cu.available_ind, row_status = cu.row_status,
                                dtmodified = localtimestamp
         WHERE crsmain_pk1 = v_master_pk1 AND users_pk1 = cu.users_pk1 AND child_crsmain_pk1 = cu.crsmain_pk1;
        IF NOT FOUND AND NOT EXISTS (SELECT 1 FROM course_users
                                      WHERE crsmain_pk1 = v_master_pk1 AND users_pk1 = cu.users_pk1) THEN
          INSERT INTO course_users (pk1, users_pk1, crsmain_pk1, child_crsmain_pk1, data_src_pk1, role, available_ind,
                                    receive_email_ind, roster_ind, row_status, enrollment_date)
          VALUES (nextval('course_users_seq'), cu.users_pk1, v_master_pk1, cu.crsmain_pk1, cu.data_src_pk1, cu.role,
                  cu.available_ind, cu.receive_email_ind, cu.roster_ind, cu.row_status, cu.enrollment_date);
        END IF;
      END IF;
    END IF;
  END LOOP;
END
$$ LANGUAGE plpgsql;

-- Content items a course member has collapsed (ContentUserManager): course_users.pk1, course_contents.pk1.
CREATE TABLE course_users_hidden_content (
  course_users_pk1 integer NOT NULL,
  course_contents_pk1 integer NOT NULL,
  PRIMARY KEY (course_users_pk1, course_contents_pk1)
);

CREATE SEQUENCE group_users_seq;
CREATE TABLE group_users (
  pk1 integer PRIMARY KEY,
  groups_pk1 integer,
  course_users_pk1 integer
);

CREATE SEQUENCE course_navigation_item_seq;
CREATE TABLE course_navigation_item (
  pk1 integer PRIMARY KEY,
  internal_handle varchar(1000),
  crsmain_pk1 integer,
  enabled_ind char(1)
);

CREATE SEQUENCE files_seq;
CREATE TABLE files (
  pk1 integer PRIMARY KEY,
  dtmodified timestamp DEFAULT now(),
  recycled char(1),
  file_size bigint,
  file_name varchar(1000),
  link_name varchar(1000),
  file_action varchar(64),
  storage_type varchar(64)
);

CREATE SEQUENCE course_contents_files_seq;
CREATE TABLE course_contents_files (
  files_pk1 integer,
  course_contents_pk1 integer
);
-- ContentFileDbPersisterImpl.SaveJoinQuery: joins a stored file to its content item; the join has no key of its
-- own, so the file's key is handed back.
CREATE FUNCTION course_contents_files_cr(course_contents_pk1 BIGINT, files_pk1 BIGINT, OUT pk1 BIGINT) AS $$
BEGIN
  INSERT INTO course_contents_files (files_pk1, course_contents_pk1)
  VALUES (course_contents_files_cr.files_pk1, course_contents_files_cr.course_contents_pk1);
  pk1 := course_contents_files_cr.files_pk1;
END
$$ LANGUAGE plpgsql;

CREATE SEQUENCE course_registry_seq;
CREATE TABLE course_registry (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  registry_key varchar(1000),
  registry_value varchar(1000),
  crsmain_pk1 integer,
  crsmain_sos_id_pk2 integer,
  row_status integer
);

CREATE SEQUENCE forum_registry_seq;
CREATE TABLE forum_registry (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  registry_key varchar(1000),
  registry_value varchar(1000),
  forummain_pk1 integer
);

CREATE SEQUENCE system_info_registry_seq;
CREATE TABLE system_info_registry (
  pk1 integer PRIMARY KEY,
  dtmodified timestamp DEFAULT now(),
  registry_key varchar(1000),
  registry_value varchar(1000),
  permission char(1)
);

CREATE SEQUENCE user_registry_seq;
CREATE TABLE user_registry (
  pk1 integer PRIMARY KEY,
  registry_key varchar(1000),
  registry_value varchar(1000),
  users_pk1 integer,
  row_status integer
);

CREATE SEQUENCE files_registries_seq;
CREATE TABLE files_registries (
  pk1 integer PRIMARY KEY,
  registry_key varchar(1000),
  registry_value varchar(1000),
  files_pk1 integer
);

CREATE SEQUENCE avl_crit_acl_user_seq;
CREATE TABLE avl_crit_acl_user (
  pk1 integer PRIMARY KEY,
  avl_crit_pk1 integer,
  users_pk1 integer
);

CREATE SEQUENCE avl_crit_acl_group_seq;
CREATE TABLE avl_crit_acl_group (
  pk1 integer PRIMARY KEY,
  avl_crit_pk1 integer,
  groups_pk1 integer
);

CREATE SEQUENCE avl_crit_acl_portal_role_seq;
CREATE TABLE avl_crit_acl_portal_role (
  pk1 integer PRIMARY KEY,
  avl_crit_pk1 integer,
  portal_role_pk1 integer
);

CREATE SEQUENCE community_course_categories_seq;
CREATE TABLE community_course_categories (
  pk1 integer CONSTRAINT community_course_categories_pk PRIMARY KEY,
  commcat_pk1 integer,
  crsmain_pk1 integer,
  data_src_pk1 integer,
  available_ind char(1),
  row_status integer,
  CONSTRAINT community_course_category_ak1 UNIQUE (commcat_pk1, crsmain_pk1)
);

CREATE SEQUENCE task_progress_seq;
CREATE TABLE task_progress (
  pk1 integer PRIMARY KEY,
  tasks_pk1 integer,
  users_pk1 integer,
  priority integer,
  status integer
);

CREATE SEQUENCE course_course_seq;
-- A child course has one parent (sync_master_course_user).
CREATE TABLE course_course (
  pk1 integer CONSTRAINT course_course_pk PRIMARY KEY,
  crsmain_parent_pk1 integer,
  crsmain_pk1 integer CONSTRAINT course_course_ak1 UNIQUE,
  data_src_pk1 integer,
  row_status integer
);

CREATE SEQUENCE design_template_seq;
CREATE TABLE design_template (
  pk1 integer PRIMARY KEY,
  buttonstyles_pk1 integer,
  template_name varchar(1000),
  template_uid varchar(1000),
  property_type varchar(1000),
  template_description varchar(1000),
  enroll_option varchar(64),
  duration varchar(64),
  pace varchar(64),
  abs_limit bigint,
  soft_limit bigint,
  upload_limit bigint,
  start_date timestamp,
  end_date timestamp,
  enroll_start_date timestamp,
  enroll_end_date timestamp,
  days_of_use integer,
  max_content_areas integer,
  max_toc_areas integer,
  fee double precision,
  enroll_access_code varchar(1000),
  banner_url varchar(1000),
  locale varchar(1000),
  is_locale_enforced char(1),
  default_content_view varchar(64),
  navigation_style varchar(64),
  textcolor varchar(1000),
  background_color varchar(1000),
  collapsible_ind char(1),
  allow_guest_ind char(1),
  catalog_ind char(1),
  lockout_ind char(1),
  desc_page_ind char(1),
  available_ind char(1),
  allow_observer_ind char(1),
  default_fcopy_option varchar(64),
  default_farchive_option char(1),
  allow_external_links char(1),
  allow_internal_links char(1)
);

CREATE SEQUENCE forum_main_seq;
CREATE TABLE forum_main (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  confmain_pk1 integer,
  name varchar(1000),
  description text,
  text_format_type char(1),
  available_ind char(1),
  start_date timestamp,
  end_date timestamp,
  position integer
);

CREATE SEQUENCE staff_information_seq;
CREATE TABLE staff_information (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  crsmain_pk1 integer,
  parent_pk1 integer,
  title varchar(1000),
  description text,
  text_format_type char(1),
  position integer,
  available_ind char(1),
  folder_ind char(1),
  bio text,
  bio_format_type char(1),
  email varchar(1000),
  last_name varchar(1000),
  first_name varchar(1000),
  formal_name varchar(1000),
  sex varchar(1000),
  phone varchar(1000),
  office_hours varchar(1000),
  office_address varchar(1000),
  homepage_url varchar(1000),
  image varchar(1000)
);

CREATE SEQUENCE gradebook_main_seq;
CREATE TABLE gradebook_main (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  course_contents_pk1 integer,
  gradebook_type_pk1 integer,
  title varchar(1000),
  description varchar(1000),
  score_provider_handle varchar(1000),
  linkrefid varchar(1000),
  possible double precision,
  weight double precision,
  position integer,
  visible_ind char(1),
  scorable_ind char(1),
  calculated_ind char(1),
  ignore_unscored_ind char(1),
  display_title varchar(1000),
  due_date timestamp,
  date_added timestamp,
  date_modified timestamp,
  gradebook_translator_pk1 integer,
  gradebook_grading_term_pk1 integer,
  visible_in_book_ind char(1),
  user_created_ind char(1),
  anonymous_grading_ind char(1),
  delegated_grading_ind char(1),
  limited_attendance_ind char(1),
  hide_attempt_ind char(1),
  aggregation_model varchar(64),
  deleted_ind char(1),
  version bigint,
  auto_reconcile_mode varchar(64)
);

CREATE SEQUENCE gradebook_grade_seq;
CREATE TABLE gradebook_grade (
  pk1 integer PRIMARY KEY,
  gradebook_main_pk1 integer,
  course_users_pk1 integer,
  manual_grade varchar(1000),
  manual_score double precision,
  batch_uid varchar(1000),
  last_override_date timestamp,
  average_score varchar(1000),
  highest_attempt_pk1 integer,
  lowest_attempt_pk1 integer,
  last_attempt_pk1 integer,
  first_attempt_pk1 integer,
  last_graded_attempt_pk1 integer,
  first_graded_attempt_pk1 integer,
  exempt_attempt_ind char(1),
  comments text,
  notes_format_type char(1),
  for_student_comments text,
  feedback_format_type char(1),
  status integer,
  exempt_ind char(1),
  excluded_ind char(1)
);

CREATE SEQUENCE attempt_seq;
CREATE TABLE attempt (
  pk1 integer PRIMARY KEY,
  gradebook_grade_pk1 integer,
  score double precision,
  grade varchar(1000),
  attempt_date timestamp,
  instructor_comments varchar(1000),
  instructor_notes varchar(1000),
  status varchar(64),
  reconciliation_mode varchar(64),
  comments_format_type char(1),
  notes_format_type char(1),
  comment_public_ind char(1),
  exempt_ind char(1),
  group_attempt_pk1 integer,
  student_comments text,
  override_ind char(1),
  student_submission text,
  text_format_type char(1),
  show_staged_feedback varchar(64)
);

-- Keeps a grade's attempt references and average in step with its attempts (GradeDetailDAO.updateGrade, after an
-- attempt is saved): first and last attempt by date, first and last graded one (status 4, COMPLETED), the highest and
-- lowest scored graded one and the average score of the graded ones. The caller passes the grade by parameter name.
CREATE FUNCTION update_gradebook_grade(gradebook_grade_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_grade g SET
    first_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                          ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                         ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    first_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = '4'
                                 ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = '4'
                                ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    highest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = '4'
                             AND a.score IS NOT NULL ORDER BY a.score DESC, a.attempt_date LIMIT 1),
    lowest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = '4'
                            AND a.score IS NOT NULL ORDER BY a.score, a.attempt_date LIMIT 1),
    average_score = (SELECT avg(a.score)::varchar FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                       AND a.status = '4' AND a.score IS NOT NULL)
  WHERE g.pk1 = $1;
END
$$ LANGUAGE plpgsql;

CREATE SEQUENCE attempt_files_seq;
CREATE TABLE attempt_files (
  pk1 integer PRIMARY KEY,
  attempt_pk1 integer,
  file_name varchar(1000),
  link_name varchar(1000),
  file_size bigint,
  recycled char(1),
  file_type varchar(64),
  storage_type varchar(64)
);

CREATE SEQUENCE gradebook_settings_seq;
CREATE TABLE gradebook_settings (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  weighted_by varchar(1000),
  display_avg_ind char(1),
  display_comments_ind char(1),
  first_last_ind char(1),
  last_first_ind char(1),
  student_id_ind char(1),
  user_id_ind char(1),
  num_frozen_columns integer,
  default_grading_period_pk1 integer,
  default_custom_view_pk1 integer,
  public_item_pk1 integer,
  upgrade_version integer
);

CREATE SEQUENCE gateway_categories_seq;
CREATE TABLE gateway_categories (
  pk1 integer CONSTRAINT gateway_categories_pk PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  batch_uid varchar(1000) CONSTRAINT gateway_categories_ak1 UNIQUE,
  title varchar(1000),
  description varchar(1000),
  available_ind char(1),
  frontpage_ind char(1),
  restrict_ind char(1),
  gatewaycat_pk1 integer,
  data_src_pk1 integer,
  row_status integer
);

CREATE SEQUENCE community_categories_seq;
CREATE TABLE community_categories (
  pk1 integer CONSTRAINT community_categories_pk PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  batch_uid varchar(1000) CONSTRAINT community_categories_ak1 UNIQUE,
  title varchar(1000),
  description varchar(1000),
  available_ind char(1),
  frontpage_ind char(1),
  restrict_ind char(1),
  commcat_pk1 integer,
  data_src_pk1 integer,
  row_status integer
);

CREATE SEQUENCE gateway_course_categories_seq;
CREATE TABLE gateway_course_categories (
  pk1 integer CONSTRAINT gateway_course_categories_pk PRIMARY KEY,
  gatewaycat_pk1 integer,
  crsmain_pk1 integer,
  data_src_pk1 integer,
  available_ind char(1),
  row_status integer,
  CONSTRAINT gateway_course_categories_ak1 UNIQUE (gatewaycat_pk1, crsmain_pk1)
);

CREATE SEQUENCE cartridge_seq;
CREATE TABLE cartridge (
  pk1 integer PRIMARY KEY,
  identifier varchar(1000),
  publisher_name varchar(1000),
  title varchar(1000),
  description varchar(1000),
  license_text varchar(1000),
  request_url varchar(1000),
  secret varchar(1000),
  serial_no varchar(1000),
  inst_id bigint,
  org_id bigint,
  type varchar(64)
);

CREATE SEQUENCE calendar_seq;
CREATE TABLE calendar (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  crsmain_pk1 integer,
  users_pk1 integer,
  title varchar(1000),
  description text,
  format_type char(1),
  start_date timestamp,
  end_date timestamp,
  event_type varchar(64)
);

CREATE SEQUENCE avl_rule_seq;
CREATE TABLE avl_rule (
  pk1 integer PRIMARY KEY,
  course_contents_pk1 integer,
  title varchar(1000),
  rule_type varchar(64)
);

CREATE SEQUENCE avl_criteria_seq;
CREATE TABLE avl_criteria (
  pk1 integer PRIMARY KEY,
  avl_rule_pk1 integer,
  start_date timestamp,
  end_date timestamp,
  gradebook_main_pk1 integer,
  reviewed_content_pk1 integer,
  criteria_type varchar(64)
);

CREATE SEQUENCE conference_main_seq;
CREATE TABLE conference_main (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  groups_pk1 integer,
  conference_owner_pk1 integer,
  name varchar(1000),
  description text,
  text_format_type char(1),
  available_ind char(1),
  position integer
);

CREATE SEQUENCE msg_main_seq;
CREATE TABLE msg_main (
  pk1 integer PRIMARY KEY,
  dtcreated timestamp DEFAULT now(),
  dtmodified timestamp DEFAULT now(),
  forummain_pk1 integer,
  msgmain_pk1 integer,
  thread_pk1 integer,
  users_pk1 integer,
  subject varchar(1000),
  msg_text text,
  text_format_type char(1),
  posted_date timestamp,
  last_edit_date timestamp,
  hit_count integer,
  posted_name varchar(1000),
  calculated_name_ind char(1),
  lifecycle varchar(64),
  deanonymize_ind char(1) DEFAULT 'N'
);

CREATE SEQUENCE msg_attachment_seq;
CREATE TABLE msg_attachment (
  pk1 integer PRIMARY KEY,
  msgmain_pk1 integer,
  file_name varchar(1000),
  file_size bigint
);

CREATE SEQUENCE user_msg_state_seq;
CREATE TABLE user_msg_state (
  pk1 integer PRIMARY KEY,
  msg_main_pk1 integer,
  user_pk1 integer,
  msg_read_count integer,
  read_status char(1),
  flag_status char(1),
  rating integer,
  subscribed_ind varchar(1000)
);

CREATE SEQUENCE msg_main_tag_seq;
CREATE TABLE msg_main_tag (
  pk1 integer PRIMARY KEY,
  msg_main_pk1 integer,
  tag_pk1 integer
);

CREATE SEQUENCE user_forum_settings_seq;
CREATE TABLE user_forum_settings (
  pk1 integer PRIMARY KEY,
  forummain_pk1 integer,
  users_pk1 integer,
  forum_role varchar(64)
);

CREATE SEQUENCE buttonstyles_seq;
CREATE TABLE buttonstyles (
  pk1 integer PRIMARY KEY,
  name varchar(1000),
  description varchar(1000),
  text_color varchar(1000),
  type varchar(64),
  shape varchar(64)
);

CREATE SEQUENCE design_template_course_toc_seq;
CREATE TABLE design_template_course_toc (
  pk1 integer PRIMARY KEY,
  course_contents_pk1 integer,
  label varchar(1000),
  internal_handle varchar(1000),
  url varchar(1000),
  target_type varchar(64),
  enabled_ind char(1),
  entry_ind char(1),
  launch_in_new_window_ind char(1),
  allow_guest_ind char(1),
  allow_observer_ind char(1),
  position integer,
  design_template_pk1 integer
);

CREATE SEQUENCE tag_seq;
CREATE TABLE tag (
  pk1 integer PRIMARY KEY,
  value varchar(1000)
);

CREATE SEQUENCE mi_node_seq;
CREATE TABLE mi_node (
  pk1 integer PRIMARY KEY,
  parent_pk1 integer,
  domain_pk1 integer,
  batch_uid varchar(1000),
  data_src_pk1 integer,
  name varchar(1000),
  description varchar(1000),
  dtcreated timestamp,
  dtmodified timestamp
);

CREATE SEQUENCE mi_node_affiliate_context_seq;
CREATE TABLE mi_node_affiliate_context (
  pk1 integer PRIMARY KEY,
  node_pk1 integer,
  affiliate_group_id varchar(1000),
  affiliate_id varchar(1000),
  associated_object_type varchar(64),
  context_override_pk1 integer,
  node_lock_override_pk1 integer,
  node_locked_ind char(1)
);

-- The secondary portal roles of users (the primary one is users.institution_roles_pk1).
CREATE SEQUENCE user_roles_seq;
CREATE TABLE user_roles (
  pk1 integer CONSTRAINT user_roles_pk PRIMARY KEY,
  users_pk1 integer,
  institution_roles_pk1 integer,
  data_src_pk1 integer,
  dtmodified timestamp DEFAULT now(),
  CONSTRAINT users_inst_roles_uk1 UNIQUE (users_pk1, institution_roles_pk1)
);

-- Name/value properties of discussion board forums (ForumDbLoaderImpl).
CREATE SEQUENCE forum_properties_seq;
CREATE TABLE forum_properties (
  pk1 integer PRIMARY KEY,
  forummain_pk1 integer,
  name varchar(1000),
  value varchar(1000)
);

-- The institutional hierarchy's root node, which the platform loads by its batch uid (tool settings
-- are bound to it).
INSERT INTO mi_node (pk1, batch_uid, name) VALUES (nextval('mi_node_seq'), 'Top', 'Top');
