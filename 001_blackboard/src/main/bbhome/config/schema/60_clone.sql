-- Course copy (CourseSitePersister.clone, 002_admin clone operators) on PostgreSQL.
-- Every copy procedure takes what CloneOperator.CloneQuery.marshallParams passes: the source and the target
-- course (course_main.pk1), the commit frequency and the copy's session id; some take a fifth value (a Y/N flag),
-- the membership ones the data source in third place, course_contents_cp six values (ContentCloneOperator).
-- A function runs inside the caller's transaction, so the commit frequency is taken and the rows are committed
-- when the call returns. Each procedure records the old and new key of every row it copies in tmp_key_maps under
-- the session id and the table's name in capitals (the names AdminCourseCloneOperator.loadMapping reads); later
-- procedures take the new keys of the rows theirs refer to from there. The operators call them in this order
-- (AdminCourseCloneOperator): category memberships, memberships, groups, announcements, calendar, content (with files
-- and groups), staff information, navigation, settings and registry, activity, links, availability rules, course
-- correction, group tools.

-- The copy's session (TemporarySnapshotSessionManagerFactory) and its key mappings.
CREATE TABLE tmp_ss_session (
  session_id varchar(256) PRIMARY KEY,
  dtcreated timestamp DEFAULT now()
);

CREATE TABLE tmp_key_maps (
  session_id varchar(256) NOT NULL,
  table_name varchar(64) NOT NULL,
  old_pk1 bigint NOT NULL,
  new_pk1 bigint NOT NULL
);
CREATE INDEX tmp_key_maps_ie1 ON tmp_key_maps (session_id, table_name, old_pk1);

-- CloneOperator.saveNewKey: one mapping kept by the Java side of an operator.
CREATE FUNCTION save_new_key(p_table_name VARCHAR, p_old_pk1 BIGINT, p_session_id VARCHAR, p_new_pk1 BIGINT)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  VALUES (p_session_id, p_table_name, p_old_pk1, p_new_pk1);
END
$$ LANGUAGE plpgsql;

-- The new key of a copied row (NULL when that row was not copied in this session).
CREATE FUNCTION clone_new_key(p_session_id VARCHAR, p_table_name VARCHAR, p_old_pk1 BIGINT)
RETURNS BIGINT AS $$
  SELECT new_pk1 FROM tmp_key_maps WHERE session_id = p_session_id AND table_name = p_table_name AND old_pk1 = p_old_pk1
$$ LANGUAGE sql STABLE;

-- The learning system integrations and the links of courses to the one each comes from (LmsIntegrationDbMap and the
-- mapping blackboard.platform.integration.CourseLmsIntegration): a copy first looks its source and target up there
-- (CourseIntegrationManager.getCourseIntegration, isCourseOwnedByIntegration). An integration is active unless its
-- removal is pending (integrationActive); a course's link may be a proxy one (isProxyIndicator).
CREATE SEQUENCE IF NOT EXISTS lms_integration_seq;
CREATE TABLE IF NOT EXISTS lms_integration (
  pk1 integer PRIMARY KEY,
  institution_glcid varchar(1000),
  short_name varchar(1000),
  long_name varchar(1000),
  connector_type varchar(1000),
  connector_version integer,
  tab_pk1 integer,
  data_src_pk1 integer,
  delegation_priority integer,
  role_pk1 integer,
  hidden_ind char(1),
  delete_pending_ind char(1),
  can_edit_converted_ind char(1),
  auto_convert_users_ind char(1),
  resolution_use_case varchar(64),
  resolution_string_type varchar(64),
  resolution_string varchar(1000),
  integration_active_ind char(1) GENERATED ALWAYS AS (CASE WHEN delete_pending_ind = 'Y' THEN 'N' ELSE 'Y' END) STORED
);

CREATE SEQUENCE IF NOT EXISTS course_lms_integration_seq;
CREATE TABLE IF NOT EXISTS course_lms_integration (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  lms_integration_pk1 integer,
  sourcedid_source varchar(1000),
  sourcedid_id varchar(1000),
  converted_ind char(1),
  in_conversion_ind char(1),
  is_proxy_ind char(1) DEFAULT 'N'
);

-- Proxy tools (the mapping blackboard.platform.proxytool.dao.ProxyTool), the addresses they register (proxy_links,
-- read by ProxyToolUtil) and the tool a content handler belongs to: the content copy tells each tool of the copied
-- items its handlers made (ContentCloneOperator.handleProxyToolCopies).
CREATE SEQUENCE IF NOT EXISTS proxy_tools_seq;
CREATE TABLE IF NOT EXISTS proxy_tools (
  pk1 integer PRIMARY KEY,
  base_url varchar(1000),
  our_guid varchar(1000),
  bundle text,
  tool_secret varchar(1000),
  ws_client_pk1 integer,
  active_ind char(1),
  available_ind char(1)
);

CREATE SEQUENCE IF NOT EXISTS proxy_links_seq;
CREATE TABLE IF NOT EXISTS proxy_links (
  pk1 integer PRIMARY KEY,
  proxy_tools_pk1 integer,
  content_handlers_pk1 integer,
  link_type varchar(64),
  url varchar(1000)
);

ALTER TABLE content_handlers ADD COLUMN IF NOT EXISTS proxy_tools_pk1 integer;

-- Groups of a course, the tools made available to them and the content items given to groups: the tables of the
-- mappings blackboard.data.course.Group, AvailableGroupTool and blackboard.platform.coursecontent.GroupAssignment
-- (read by GradebookManagerImpl, GroupAssignmentManagerImpl, BlogManagerImpl), which the copies of groups and
-- content work on.
CREATE SEQUENCE IF NOT EXISTS groups_seq;
CREATE TABLE IF NOT EXISTS groups (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  group_name varchar(1000),
  description text,
  description_type char(1),
  available_ind char(1),
  set_ind char(1),
  set_pk1 integer,
  self_enrl_ind char(1),
  signup_only_ind char(1)
);

CREATE SEQUENCE IF NOT EXISTS group_application_seq;
CREATE TABLE IF NOT EXISTS group_application (
  pk1 integer PRIMARY KEY,
  groups_pk1 integer,
  application varchar(1000)
);

CREATE SEQUENCE IF NOT EXISTS course_content_group_seq;
CREATE TABLE IF NOT EXISTS course_content_group (
  pk1 integer PRIMARY KEY,
  groups_pk1 integer,
  course_contents_pk1 integer,
  assigned_ind char(1),
  group_name varchar(1000)
);

-- Memberships (MembershipCloneOperator: source, target, data source, commit frequency, session). The members of the
-- source who are not yet members of the target are added with their role; an existing membership of the same person
-- in the target is kept and mapped. The data source of the copy is the one given, else the source membership's.
-- course_users_cp makes the new memberships available, enrolled now and not yet accessed.
CREATE FUNCTION course_users_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COURSE_USERS', s.pk1, COALESCE(t.pk1, nextval('course_users_seq'))
    FROM course_users s LEFT JOIN course_users t ON t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.users_pk1 = s.users_pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 ORDER BY s.pk1;
  INSERT INTO course_users (pk1, dtmodified, users_pk1, crsmain_pk1, data_src_pk1, role, link_name_1, link_url_1,
                            link_desc_1, link_name_2, link_url_2, link_desc_2, link_name_3, link_url_3, link_desc_3,
                            photo_link, intro, note, pinfo, cartridge_ind, available_ind, receive_email_ind, roster_ind,
                            limited_grader_ind, row_status, enrollment_date, last_access_date)
  SELECT k.new_pk1, localtimestamp, s.users_pk1, p_tgt_crsmain_pk1, COALESCE(p_data_src_pk1, s.data_src_pk1), s.role,
         s.link_name_1, s.link_url_1, s.link_desc_1, s.link_name_2, s.link_url_2, s.link_desc_2, s.link_name_3,
         s.link_url_3, s.link_desc_3, s.photo_link, s.intro, s.note, s.pinfo, s.cartridge_ind, 'Y', s.receive_email_ind,
         s.roster_ind, 'N', 0, localtimestamp, NULL
    FROM course_users s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_USERS'
                                           AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM course_users t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- The exact copy keeps the role, availability, state and dates of each source membership.
CREATE FUNCTION course_users_exact_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                      p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COURSE_USERS', s.pk1, COALESCE(t.pk1, nextval('course_users_seq'))
    FROM course_users s LEFT JOIN course_users t ON t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.users_pk1 = s.users_pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 ORDER BY s.pk1;
  INSERT INTO course_users (pk1, dtmodified, users_pk1, crsmain_pk1, data_src_pk1, role, link_name_1, link_url_1,
                            link_desc_1, link_name_2, link_url_2, link_desc_2, link_name_3, link_url_3, link_desc_3,
                            photo_link, intro, note, pinfo, cartridge_ind, available_ind, receive_email_ind, roster_ind,
                            limited_grader_ind, row_status, enrollment_date, last_access_date)
  SELECT k.new_pk1, localtimestamp, s.users_pk1, p_tgt_crsmain_pk1, COALESCE(p_data_src_pk1, s.data_src_pk1), s.role,
         s.link_name_1, s.link_url_1, s.link_desc_1, s.link_name_2, s.link_url_2, s.link_desc_2, s.link_name_3,
         s.link_url_3, s.link_desc_3, s.photo_link, s.intro, s.note, s.pinfo, s.cartridge_ind, s.available_ind,
         s.receive_email_ind, s.roster_ind, 'N', s.row_status, s.enrollment_date, s.last_access_date
    FROM course_users s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_USERS'
                                           AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM course_users t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- Runs after either membership copy: the limited graders of the source are limited graders in the target.
CREATE FUNCTION limited_grader_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                  p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE course_users t SET limited_grader_ind = s.limited_grader_ind
    FROM course_users s, tmp_key_maps k
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND k.session_id = p_session_id AND k.table_name = 'COURSE_USERS'
     AND k.old_pk1 = s.pk1 AND t.pk1 = k.new_pk1 AND t.crsmain_pk1 = p_tgt_crsmain_pk1
     AND s.limited_grader_ind = 'Y';
END
$$ LANGUAGE plpgsql;

-- Category memberships: the target joins the catalog categories of the source it is not yet in.
CREATE FUNCTION gateway_course_categories_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                             p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gateway_course_categories (pk1, gatewaycat_pk1, crsmain_pk1, data_src_pk1, available_ind, row_status)
  SELECT nextval('gateway_course_categories_seq'), s.gatewaycat_pk1, p_tgt_crsmain_pk1, s.data_src_pk1,
         s.available_ind, s.row_status
    FROM gateway_course_categories s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM gateway_course_categories t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.gatewaycat_pk1 = s.gatewaycat_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION community_course_categories_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                               p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO community_course_categories (pk1, commcat_pk1, crsmain_pk1, data_src_pk1, available_ind, row_status)
  SELECT nextval('community_course_categories_seq'), s.commcat_pk1, p_tgt_crsmain_pk1, s.data_src_pk1,
         s.available_ind, s.row_status
    FROM community_course_categories s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM community_course_categories t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.commcat_pk1 = s.commcat_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Groups (GroupCloneOperator); a group in a set keeps its place in the copied set.
CREATE FUNCTION groups_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GROUPS', pk1, nextval('groups_seq') FROM groups WHERE crsmain_pk1 = p_src_crsmain_pk1
   ORDER BY pk1;
  INSERT INTO groups (pk1, crsmain_pk1, group_name, description, description_type, available_ind, set_ind, set_pk1,
                      self_enrl_ind, signup_only_ind)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, s.group_name, s.description, s.description_type, s.available_ind, s.set_ind,
         clone_new_key(p_session_id, 'GROUPS', s.set_pk1), s.self_enrl_ind, s.signup_only_ind
    FROM groups s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GROUPS' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- The members of the copied groups, as the copied memberships (after the membership copy).
CREATE FUNCTION group_users_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                               p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO group_users (pk1, groups_pk1, course_users_pk1)
  SELECT nextval('group_users_seq'), g.new_pk1, u.new_pk1
    FROM group_users s
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GROUPS' AND g.old_pk1 = s.groups_pk1
    JOIN tmp_key_maps u ON u.session_id = p_session_id AND u.table_name = 'COURSE_USERS' AND u.old_pk1 = s.course_users_pk1
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- The tools of the copied groups (SyncGroupAppsCloneOperator).
CREATE FUNCTION group_tools_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                               p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO group_application (pk1, groups_pk1, application)
  SELECT nextval('group_application_seq'), g.new_pk1, s.application
    FROM group_application s
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GROUPS' AND g.old_pk1 = s.groups_pk1
   WHERE NOT EXISTS (SELECT 1 FROM group_application t WHERE t.groups_pk1 = g.new_pk1 AND t.application = s.application)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Announcements (AnnouncementCloneOperator).
CREATE FUNCTION announcements_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                 p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'ANNOUNCEMENTS', pk1, nextval('announcements_seq') FROM announcements
   WHERE crsmain_pk1 = p_src_crsmain_pk1 ORDER BY pk1;
  INSERT INTO announcements (pk1, dtcreated, dtmodified, crsmain_pk1, users_pk1, subject, subject_color, announcement,
                             format_type, start_date, end_date, position, permanent_ind, show_on_login_ind,
                             show_on_courses_ind, push_notify_ind, announcement_type)
  SELECT k.new_pk1, localtimestamp, localtimestamp, p_tgt_crsmain_pk1, s.users_pk1, s.subject, s.subject_color,
         s.announcement, s.format_type, s.start_date, s.end_date, s.position, s.permanent_ind, s.show_on_login_ind,
         s.show_on_courses_ind, s.push_notify_ind, s.announcement_type
    FROM announcements s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'ANNOUNCEMENTS'
                                            AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- Calendar entries of the course (CalendarCloneOperator).
CREATE FUNCTION calendar_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                            p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'CALENDAR', pk1, nextval('calendar_seq') FROM calendar
   WHERE crsmain_pk1 = p_src_crsmain_pk1 ORDER BY pk1;
  INSERT INTO calendar (pk1, dtcreated, dtmodified, crsmain_pk1, users_pk1, title, description, format_type,
                        start_date, end_date, event_type)
  SELECT k.new_pk1, localtimestamp, localtimestamp, p_tgt_crsmain_pk1, s.users_pk1, s.title, s.description,
         s.format_type, s.start_date, s.end_date, s.event_type
    FROM calendar s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'CALENDAR' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- Content (ContentCloneOperator: source, target, cartridge flag, commit frequency, session, gradebook-excluded flag).
-- Every content item of the source with its place in the tree; with the cartridge flag N the target keeps its own
-- cartridge, so the copies are not marked as cartridge content. No content row of this schema depends on the
-- gradebook, so the sixth value changes nothing here.
CREATE FUNCTION course_contents_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_cartridge_ind VARCHAR,
                                   p_commit_freq INTEGER, p_session_id VARCHAR, p_no_gradebook_ind VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COURSE_CONTENTS', pk1, nextval('course_contents_seq') FROM course_contents
   WHERE crsmain_pk1 = p_src_crsmain_pk1 ORDER BY pk1;
  INSERT INTO course_contents (pk1, dtcreated, dtmodified, crsmain_pk1, parent_pk1, title, title_color, main_data,
                               text_format_type, cnthndlr_handle, web_url, link_target_icon_url, offline_name,
                               offline_path, start_date, end_date, position, data_version, available_ind,
                               allow_guest_ind, allow_observer_ind, described_ind, folder_ind, cartridge_ind,
                               group_content_ind, lesson_ind, reviewable_ind, sample_content_ind, sequential_ind,
                               tracking_ind, new_window_ind, extended_data, view_mode, render_type)
  SELECT k.new_pk1, localtimestamp, localtimestamp, p_tgt_crsmain_pk1,
         clone_new_key(p_session_id, 'COURSE_CONTENTS', s.parent_pk1), s.title, s.title_color, s.main_data,
         s.text_format_type, s.cnthndlr_handle, s.web_url, s.link_target_icon_url, s.offline_name, s.offline_path,
         s.start_date, s.end_date, s.position, s.data_version, s.available_ind, s.allow_guest_ind,
         s.allow_observer_ind, s.described_ind, s.folder_ind,
         CASE WHEN p_cartridge_ind = 'Y' THEN s.cartridge_ind ELSE 'N' END, s.group_content_ind, s.lesson_ind,
         s.reviewable_ind, s.sample_content_ind, s.sequential_ind, s.tracking_ind, s.new_window_ind, s.extended_data,
         s.view_mode, s.render_type
    FROM course_contents s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_CONTENTS'
                                              AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- The files attached to the copied content items.
CREATE FUNCTION files_ccf_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                             p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'FILES', f.pk1, nextval('files_seq')
    FROM files f
   WHERE f.pk1 IN (SELECT ccf.files_pk1 FROM course_contents_files ccf
                     JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                                        AND c.old_pk1 = ccf.course_contents_pk1)
     AND NOT EXISTS (SELECT 1 FROM tmp_key_maps m WHERE m.session_id = p_session_id AND m.table_name = 'FILES'
                                                    AND m.old_pk1 = f.pk1)
   ORDER BY f.pk1;
  INSERT INTO files (pk1, dtmodified, recycled, file_size, file_name, link_name, file_action, storage_type)
  SELECT k.new_pk1, localtimestamp, f.recycled, f.file_size, f.file_name, f.link_name, f.file_action, f.storage_type
    FROM files f JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'FILES' AND k.old_pk1 = f.pk1
   WHERE NOT EXISTS (SELECT 1 FROM files t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- The links of the copied content items to their copied files.
CREATE FUNCTION course_contents_files_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                         p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO course_contents_files (files_pk1, course_contents_pk1)
  SELECT f.new_pk1, c.new_pk1
    FROM course_contents_files s
    JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                       AND c.old_pk1 = s.course_contents_pk1
    JOIN tmp_key_maps f ON f.session_id = p_session_id AND f.table_name = 'FILES' AND f.old_pk1 = s.files_pk1
   WHERE NOT EXISTS (SELECT 1 FROM course_contents_files t WHERE t.files_pk1 = f.new_pk1
                        AND t.course_contents_pk1 = c.new_pk1);
END
$$ LANGUAGE plpgsql;

-- The registry entries of the copied files.
CREATE FUNCTION files_registries_ccf_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                        p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO files_registries (pk1, registry_key, registry_value, files_pk1)
  SELECT nextval('files_registries_seq'), s.registry_key, s.registry_value, f.new_pk1
    FROM files_registries s
    JOIN tmp_key_maps f ON f.session_id = p_session_id AND f.table_name = 'FILES' AND f.old_pk1 = s.files_pk1
   WHERE NOT EXISTS (SELECT 1 FROM files_registries t WHERE t.files_pk1 = f.new_pk1 AND t.registry_key = s.registry_key)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- The groups given the copied content items: the copied group where groups were copied (GROUPS mapped), else the
-- same group (a copy into the course that has it).
CREATE FUNCTION course_content_group_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                        p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO course_content_group (pk1, groups_pk1, course_contents_pk1, assigned_ind, group_name)
  SELECT nextval('course_content_group_seq'), a.groups_pk1, a.course_contents_pk1, a.assigned_ind, a.group_name
    FROM (SELECT s.pk1, COALESCE(clone_new_key(p_session_id, 'GROUPS', s.groups_pk1),
                                 (SELECT g.pk1 FROM groups g WHERE g.pk1 = s.groups_pk1
                                     AND g.crsmain_pk1 = p_tgt_crsmain_pk1)) AS groups_pk1,
                 c.new_pk1 AS course_contents_pk1, s.assigned_ind, s.group_name
            FROM course_content_group s
            JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                               AND c.old_pk1 = s.course_contents_pk1) a
   WHERE a.groups_pk1 IS NOT NULL
     AND NOT EXISTS (SELECT 1 FROM course_content_group t
                      WHERE t.course_contents_pk1 = a.course_contents_pk1 AND t.groups_pk1 = a.groups_pk1)
   ORDER BY a.pk1;
END
$$ LANGUAGE plpgsql;

-- The review marks of the copied content items, of the persons who are members of the target.
CREATE FUNCTION course_contents_reviewed_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                            p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO course_contents_reviewed (pk1, users_pk1, course_contents_pk1, review_date)
  SELECT nextval('course_contents_reviewed_seq'), s.users_pk1, c.new_pk1, s.review_date
    FROM course_contents_reviewed s
    JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                       AND c.old_pk1 = s.course_contents_pk1
   WHERE EXISTS (SELECT 1 FROM course_users u WHERE u.crsmain_pk1 = p_tgt_crsmain_pk1 AND u.users_pk1 = s.users_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Staff information entries and their folders (StaffInformationCloneOperator).
CREATE FUNCTION staff_information_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                     p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'STAFFINFORMATION', pk1, nextval('staff_information_seq') FROM staff_information
   WHERE crsmain_pk1 = p_src_crsmain_pk1 ORDER BY pk1;
  INSERT INTO staff_information (pk1, dtcreated, dtmodified, crsmain_pk1, parent_pk1, title, description,
                                 text_format_type, position, available_ind, folder_ind, bio, bio_format_type, email,
                                 last_name, first_name, formal_name, sex, phone, office_hours, office_address,
                                 homepage_url, image)
  SELECT k.new_pk1, localtimestamp, localtimestamp, p_tgt_crsmain_pk1,
         clone_new_key(p_session_id, 'STAFFINFORMATION', s.parent_pk1), s.title, s.description, s.text_format_type,
         s.position, s.available_ind, s.folder_ind, s.bio, s.bio_format_type, s.email, s.last_name, s.first_name,
         s.formal_name, s.sex, s.phone, s.office_hours, s.office_address, s.homepage_url, s.image
    FROM staff_information s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'STAFFINFORMATION'
                                                AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- Navigation (ContentTocCloneOperator, with content and navigation): the source's navigation entries that open a
-- copied content area, each pointing at its copy.
CREATE FUNCTION course_toc_content_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                      p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COURSE_TOC', s.pk1, nextval('course_toc_seq')
    FROM course_toc s JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                                         AND c.old_pk1 = s.course_contents_pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 ORDER BY s.pk1;
  INSERT INTO course_toc (pk1, crsmain_pk1, course_contents_pk1, label, internal_handle, url, target_type, enabled_ind,
                          entry_ind, launch_in_new_window_ind, allow_guest_ind, allow_observer_ind, position)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'COURSE_CONTENTS', s.course_contents_pk1), s.label,
         s.internal_handle, s.url, s.target_type, s.enabled_ind, s.entry_ind, s.launch_in_new_window_ind,
         s.allow_guest_ind, s.allow_observer_ind,
         COALESCE((SELECT max(position) FROM course_toc t WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1), 0)
           + row_number() OVER (ORDER BY s.position, s.pk1)
    FROM course_toc s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_TOC'
                                         AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.course_contents_pk1 IS NOT NULL;
END
$$ LANGUAGE plpgsql;

-- Navigation areas without the whole content (CourseTocCloneOperator): the content below a source item is copied
-- below a target item, with the items' files; the source item maps to the target item.
CREATE FUNCTION clone_content_tree(p_src_crsmain_pk1 BIGINT, p_src_pk1 BIGINT, p_with_root BOOLEAN,
                                   p_tgt_crsmain_pk1 BIGINT, p_tgt_parent_pk1 BIGINT, p_session_id VARCHAR,
                                   p_cartridge_ind VARCHAR)
RETURNS BIGINT AS $$
BEGIN
  IF NOT p_with_root THEN
    INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
    SELECT p_session_id, 'COURSE_CONTENTS', p_src_pk1, p_tgt_parent_pk1
     WHERE clone_new_key(p_session_id, 'COURSE_CONTENTS', p_src_pk1) IS NULL;
  END IF;
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  WITH RECURSIVE tree AS (
    SELECT pk1 FROM course_contents WHERE pk1 = p_src_pk1 AND crsmain_pk1 = p_src_crsmain_pk1
    UNION ALL
    SELECT c.pk1 FROM course_contents c JOIN tree t ON c.parent_pk1 = t.pk1
  )
  SELECT p_session_id, 'COURSE_CONTENTS', pk1, nextval('course_contents_seq') FROM tree
   WHERE clone_new_key(p_session_id, 'COURSE_CONTENTS', pk1) IS NULL ORDER BY pk1;
  INSERT INTO course_contents (pk1, dtcreated, dtmodified, crsmain_pk1, parent_pk1, title, title_color, main_data,
                               text_format_type, cnthndlr_handle, web_url, link_target_icon_url, offline_name,
                               offline_path, start_date, end_date, position, data_version, available_ind,
                               allow_guest_ind, allow_observer_ind, described_ind, folder_ind, cartridge_ind,
                               group_content_ind, lesson_ind, reviewable_ind, sample_content_ind, sequential_ind,
                               tracking_ind, new_window_ind, extended_data, view_mode, render_type)
  SELECT k.new_pk1, localtimestamp, localtimestamp, p_tgt_crsmain_pk1,
         CASE WHEN s.pk1 = p_src_pk1 THEN p_tgt_parent_pk1
              ELSE clone_new_key(p_session_id, 'COURSE_CONTENTS', s.parent_pk1) END,
         s.title, s.title_color, s.main_data, s.text_format_type, s.cnthndlr_handle, s.web_url, s.link_target_icon_url,
         s.offline_name, s.offline_path, s.start_date, s.end_date, s.position, s.data_version, s.available_ind,
         s.allow_guest_ind, s.allow_observer_ind, s.described_ind, s.folder_ind,
         CASE WHEN p_cartridge_ind = 'Y' THEN s.cartridge_ind ELSE 'N' END, s.group_content_ind, s.lesson_ind,
         s.reviewable_ind, s.sample_content_ind, s.sequential_ind, s.tracking_ind, s.new_window_ind, s.extended_data,
         s.view_mode, s.render_type
    FROM course_contents s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_CONTENTS'
                                              AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND NOT EXISTS (SELECT 1 FROM course_contents t WHERE t.pk1 = k.new_pk1);
  PERFORM files_ccf_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, 1, p_session_id);
  PERFORM course_contents_files_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, 1, p_session_id);
  PERFORM files_registries_ccf_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, 1, p_session_id);
  RETURN clone_new_key(p_session_id, 'COURSE_CONTENTS', p_src_pk1);
END
$$ LANGUAGE plpgsql;

-- A navigation area: the content below the source area's item goes below the target area's item.
CREATE FUNCTION one_course_content_cp(p_src_crsmain_pk1 BIGINT, p_src_content_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                      p_tgt_content_pk1 BIGINT, p_session_id VARCHAR, p_no_gradebook_ind VARCHAR,
                                      p_cartridge_ind VARCHAR)
RETURNS VOID AS $$
BEGIN
  PERFORM clone_content_tree(p_src_crsmain_pk1, p_src_content_pk1, false, p_tgt_crsmain_pk1, p_tgt_content_pk1,
                             p_session_id, p_cartridge_ind);
END
$$ LANGUAGE plpgsql;

-- A navigation entry that opens one content item: the item with what is below it, below the given target item (at
-- the top of the target's content when none); the new item's key is handed back.
CREATE FUNCTION course_contents_copyx(p_src_crsmain_pk1 BIGINT, p_content_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                      p_tgt_parent_pk1 BIGINT, p_commit_freq INTEGER, p_session_id VARCHAR,
                                      p_cartridge_ind VARCHAR, OUT p_new_pk1 VARCHAR)
AS $$
BEGIN
  p_new_pk1 := clone_content_tree(p_src_crsmain_pk1, p_content_pk1, true, p_tgt_crsmain_pk1, p_tgt_parent_pk1,
                                  p_session_id, p_cartridge_ind)::VARCHAR;
END
$$ LANGUAGE plpgsql;

-- Settings (SettingCloneOperator): the course's own settings of navigation items, tools, content types, navigation
-- entries without content and registry take the source's values; an entry the target does not have is added.
CREATE FUNCTION course_navigation_item_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE course_navigation_item t SET enabled_ind = s.enabled_ind
    FROM course_navigation_item s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND t.crsmain_pk1 = p_tgt_crsmain_pk1
     AND t.internal_handle = s.internal_handle;
  INSERT INTO course_navigation_item (pk1, internal_handle, crsmain_pk1, enabled_ind)
  SELECT nextval('course_navigation_item_seq'), s.internal_handle, p_tgt_crsmain_pk1, s.enabled_ind
    FROM course_navigation_item s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM course_navigation_item t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.internal_handle = s.internal_handle)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- The course's settings of tools and of content types are rows of course_navigation_application, by the tool's
-- application or the content handler's handle (ToolSettingsManagerImpl.saveCourseRow).
CREATE FUNCTION clone_course_navigation_applications(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                                     p_content_handlers BOOLEAN)
RETURNS VOID AS $$
BEGIN
  UPDATE course_navigation_application t
     SET label = s.label, enable_ind = s.enable_ind, allow_guest_ind = s.allow_guest_ind,
         allow_observer_ind = s.allow_observer_ind
    FROM course_navigation_application s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.application = s.application
     AND EXISTS (SELECT 1 FROM content_handlers h WHERE h.handle = s.application) = p_content_handlers;
  INSERT INTO course_navigation_application (pk1, crsmain_pk1, application, label, enable_ind, allow_guest_ind,
                                             allow_observer_ind)
  SELECT nextval('course_navigation_application_seq'), p_tgt_crsmain_pk1, s.application, s.label, s.enable_ind,
         s.allow_guest_ind, s.allow_observer_ind
    FROM course_navigation_application s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND EXISTS (SELECT 1 FROM content_handlers h WHERE h.handle = s.application) = p_content_handlers
     AND NOT EXISTS (SELECT 1 FROM course_navigation_application t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.application = s.application)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION course_application_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                      p_session_id VARCHAR)
RETURNS VOID AS $$
  SELECT clone_course_navigation_applications(p_src_crsmain_pk1, p_tgt_crsmain_pk1, false)
$$ LANGUAGE sql;

CREATE FUNCTION course_content_handlers_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                           p_session_id VARCHAR)
RETURNS VOID AS $$
  SELECT clone_course_navigation_applications(p_src_crsmain_pk1, p_tgt_crsmain_pk1, true)
$$ LANGUAGE sql;

-- Navigation entries that open a tool or a link (no content): an entry of the target with the same handle and label
-- takes the source's settings, the others are added after the target's entries.
CREATE FUNCTION course_toc_settings_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                       p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COURSE_TOC', s.pk1,
         COALESCE((SELECT min(t.pk1) FROM course_toc t
                    WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.course_contents_pk1 IS NULL
                      AND t.internal_handle IS NOT DISTINCT FROM s.internal_handle
                      AND t.label IS NOT DISTINCT FROM s.label), nextval('course_toc_seq'))
    FROM course_toc s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.course_contents_pk1 IS NULL ORDER BY s.pk1;
  UPDATE course_toc t
     SET url = s.url, target_type = s.target_type, enabled_ind = s.enabled_ind, entry_ind = s.entry_ind,
         launch_in_new_window_ind = s.launch_in_new_window_ind, allow_guest_ind = s.allow_guest_ind,
         allow_observer_ind = s.allow_observer_ind
    FROM course_toc s, tmp_key_maps k
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND k.session_id = p_session_id AND k.table_name = 'COURSE_TOC'
     AND k.old_pk1 = s.pk1 AND t.pk1 = k.new_pk1;
  INSERT INTO course_toc (pk1, crsmain_pk1, course_contents_pk1, label, internal_handle, url, target_type, enabled_ind,
                          entry_ind, launch_in_new_window_ind, allow_guest_ind, allow_observer_ind, position)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, NULL, s.label, s.internal_handle, s.url, s.target_type, s.enabled_ind,
         s.entry_ind, s.launch_in_new_window_ind, s.allow_guest_ind, s.allow_observer_ind,
         COALESCE((SELECT max(position) FROM course_toc t WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1), 0)
           + row_number() OVER (ORDER BY s.position, s.pk1)
    FROM course_toc s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COURSE_TOC'
                                         AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.course_contents_pk1 IS NULL
     AND NOT EXISTS (SELECT 1 FROM course_toc t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- The course registry: each key of the source replaces the target's value of that key.
CREATE FUNCTION course_registry_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                   p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE course_registry t SET registry_value = s.registry_value, row_status = s.row_status, dtmodified = localtimestamp
    FROM course_registry s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.registry_key = s.registry_key;
  INSERT INTO course_registry (pk1, dtcreated, dtmodified, registry_key, registry_value, crsmain_pk1,
                               crsmain_sos_id_pk2, row_status)
  SELECT nextval('course_registry_seq'), localtimestamp, localtimestamp, s.registry_key, s.registry_value,
         p_tgt_crsmain_pk1, s.crsmain_sos_id_pk2, s.row_status
    FROM course_registry s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM course_registry t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.registry_key = s.registry_key)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Links (LinkCloneOperator) of one kind of referrer: a link of the source whose referrer was copied is copied to the
-- referrer's copy, pointing at the copy of the item it opens (a tool is the installation's and stays the same); a
-- link to an item that was not copied is left out.
CREATE FUNCTION clone_links(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_session_id VARCHAR,
                            p_referrer_table VARCHAR, p_referrer_map VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO links (pk1, crsmain_pk1, title, available_ind, referrer_pk1, referrer_table, link_source_pk1,
                     link_source_table)
  SELECT nextval('links_seq'), p_tgt_crsmain_pk1, s.title, s.available_ind, r.new_pk1, s.referrer_table,
         CASE WHEN s.link_source_table = 'TOOL' THEN s.link_source_pk1
              ELSE clone_new_key(p_session_id, CASE s.link_source_table WHEN 'CONTENT' THEN 'COURSE_CONTENTS'
                                                                         WHEN 'FORUM' THEN 'FORUM_MAIN'
                                                                         WHEN 'GROUP' THEN 'GROUPS'
                                                                         WHEN 'STAFF_INFO' THEN 'STAFFINFORMATION'
                                                                         WHEN 'MODULE_PAGE' THEN 'TAB'
                                                                         WHEN 'BLOG_JOURNAL' THEN 'BLOGS'
                                                                         ELSE s.link_source_table END,
                                 s.link_source_pk1) END,
         s.link_source_table
    FROM links s
    JOIN tmp_key_maps r ON r.session_id = p_session_id AND r.table_name = p_referrer_map AND r.old_pk1 = s.referrer_pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.referrer_table = p_referrer_table
     AND (s.link_source_table = 'TOOL'
          OR clone_new_key(p_session_id, CASE s.link_source_table WHEN 'CONTENT' THEN 'COURSE_CONTENTS'
                                                                   WHEN 'FORUM' THEN 'FORUM_MAIN'
                                                                   WHEN 'GROUP' THEN 'GROUPS'
                                                                   WHEN 'STAFF_INFO' THEN 'STAFFINFORMATION'
                                                                   WHEN 'MODULE_PAGE' THEN 'TAB'
                                                                   WHEN 'BLOG_JOURNAL' THEN 'BLOGS'
                                                                   ELSE s.link_source_table END,
                           s.link_source_pk1) IS NOT NULL)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION link_ct_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                           p_session_id VARCHAR)
RETURNS VOID AS $$
  SELECT clone_links(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_session_id, 'COURSE_TOC', 'COURSE_TOC')
$$ LANGUAGE sql;

CREATE FUNCTION link_a_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                          p_session_id VARCHAR)
RETURNS VOID AS $$
  SELECT clone_links(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_session_id, 'ANNOUNCEMENT', 'ANNOUNCEMENTS')
$$ LANGUAGE sql;

CREATE FUNCTION link_cc_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                           p_session_id VARCHAR)
RETURNS VOID AS $$
  SELECT clone_links(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_session_id, 'CONTENT', 'COURSE_CONTENTS')
$$ LANGUAGE sql;

-- Availability rules of the copied content items (AvailabilityRuleCloneOperator), then their criteria; a criterion
-- on a reviewed item points at its copy, one on a gradebook column keeps the column unless it was copied.
CREATE FUNCTION avail_rule_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                              p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'AVL_RULE', s.pk1, nextval('avl_rule_seq')
    FROM avl_rule s JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COURSE_CONTENTS'
                                       AND c.old_pk1 = s.course_contents_pk1
   ORDER BY s.pk1;
  INSERT INTO avl_rule (pk1, course_contents_pk1, title, rule_type)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'COURSE_CONTENTS', s.course_contents_pk1), s.title, s.rule_type
    FROM avl_rule s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'AVL_RULE' AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION avail_criteria_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                  p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'AVL_CRITERIA', s.pk1, nextval('avl_criteria_seq')
    FROM avl_criteria s JOIN tmp_key_maps r ON r.session_id = p_session_id AND r.table_name = 'AVL_RULE'
                                           AND r.old_pk1 = s.avl_rule_pk1
   ORDER BY s.pk1;
  INSERT INTO avl_criteria (pk1, avl_rule_pk1, start_date, end_date, gradebook_main_pk1, reviewed_content_pk1,
                            criteria_type)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'AVL_RULE', s.avl_rule_pk1), s.start_date, s.end_date,
         COALESCE(clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1), s.gradebook_main_pk1),
         COALESCE(clone_new_key(p_session_id, 'COURSE_CONTENTS', s.reviewed_content_pk1), s.reviewed_content_pk1),
         s.criteria_type
    FROM avl_criteria s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'AVL_CRITERIA'
                                           AND k.old_pk1 = s.pk1;
  -- the members and groups a criterion admits: the copied memberships' persons are the same, groups their copies
  INSERT INTO avl_crit_acl_user (pk1, avl_crit_pk1, users_pk1)
  SELECT nextval('avl_crit_acl_user_seq'), k.new_pk1, s.users_pk1
    FROM avl_crit_acl_user s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'AVL_CRITERIA'
                                                AND k.old_pk1 = s.avl_crit_pk1
   WHERE EXISTS (SELECT 1 FROM course_users u WHERE u.crsmain_pk1 = p_tgt_crsmain_pk1 AND u.users_pk1 = s.users_pk1);
  INSERT INTO avl_crit_acl_group (pk1, avl_crit_pk1, groups_pk1)
  SELECT nextval('avl_crit_acl_group_seq'), k.new_pk1, g.new_pk1
    FROM avl_crit_acl_group s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'AVL_CRITERIA' AND k.old_pk1 = s.avl_crit_pk1
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GROUPS' AND g.old_pk1 = s.groups_pk1;
  INSERT INTO avl_crit_acl_portal_role (pk1, avl_crit_pk1, portal_role_pk1)
  SELECT nextval('avl_crit_acl_portal_role_seq'), k.new_pk1, s.portal_role_pk1
    FROM avl_crit_acl_portal_role s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'AVL_CRITERIA' AND k.old_pk1 = s.avl_crit_pk1;
END
$$ LANGUAGE plpgsql;

-- Course statistics (CourseStatisticsCloneOperator): the source's activity records, on the copied content items
-- and memberships where those were copied.
CREATE FUNCTION activity_accumulator_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                        p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO activity_accumulator (pk1, event_type, status, data, session_id, user_pk1, course_pk1, group_pk1,
                                    content_pk1, timestamp)
  SELECT nextval('activity_accumulator_seq'), s.event_type, s.status, s.data, s.session_id, s.user_pk1,
         p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'GROUPS', s.group_pk1),
         clone_new_key(p_session_id, 'COURSE_CONTENTS', s.content_pk1), s.timestamp
    FROM activity_accumulator s
   WHERE s.course_pk1 = p_src_crsmain_pk1
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Course correction (CourseCorrectionCloneOperator, run on every copy after all areas): the copied navigation
-- entries and content items whose addresses name the source course by its key name the target instead.
CREATE FUNCTION course_correction_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                     p_session_id VARCHAR)
RETURNS VOID AS $$
DECLARE
  v_src VARCHAR := 'course_id=_' || p_src_crsmain_pk1 || '_1';
  v_tgt VARCHAR := 'course_id=_' || p_tgt_crsmain_pk1 || '_1';
BEGIN
  UPDATE course_toc SET url = replace(url, v_src, v_tgt)
   WHERE crsmain_pk1 = p_tgt_crsmain_pk1 AND position(v_src IN url) > 0;
  UPDATE course_contents SET web_url = replace(web_url, v_src, v_tgt)
   WHERE crsmain_pk1 = p_tgt_crsmain_pk1 AND position(v_src IN web_url) > 0;
END
$$ LANGUAGE plpgsql;
