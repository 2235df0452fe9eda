-- Course copy of the gradebook (GradebookCloneOperator, PostGradebookCloneOperator) on PostgreSQL, with the
-- conventions of 60_clone.sql: the parameters CloneOperator.CloneQuery.marshallParams passes (source and target
-- course, commit frequency, session id, for some a fifth Y/N flag), and the old and new key of every copied row in
-- tmp_key_maps under the session and the table's name in capitals (GRADEBOOK_MAIN, GRADEBOOK_GRADE, ATTEMPT,
-- GROUP_ATTEMPT, ATTEMPT_STAGED_GRADING, GROUP_ATTEMPT_STAGED_GRADING are the maps the operator's later Java passes
-- and AdminCourseCloneOperator.loadMapping read). The operator stops at the first failing procedure, so each step it
-- calls is here, in the order it calls them.

-- The gradebook tables the gradebook2 DAOs map (platform.gradebook2: GradebookType, GradingPeriod,
-- GradebookStudentInfoLayout, GradingSchema, GradingSchemaSymbol, CumulativeGradingFormula, ActivityCountColumnDef,
-- ActivityCount, DelegatedGrader with DelegatedGraderDAO's members and groups, GroupAttempt, GradeHistoryEntry,
-- AttemptStagedGrading, GroupAttemptStagedGrading) that no other script holds, from their mappings. The log also
-- has the feedback and notes the copy's embedded-link pass rewrites (GradebookCloneOperator).
CREATE SEQUENCE IF NOT EXISTS gradebook_type_seq;
CREATE TABLE IF NOT EXISTS gradebook_type (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  title varchar(1000),
  description varchar(1000),
  user_defined_ind char(1),
  calculated_ind char(1),
  scorable_ind char(1)
);

CREATE SEQUENCE IF NOT EXISTS gradebook_grading_term_seq;
CREATE TABLE IF NOT EXISTS gradebook_grading_term (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  title varchar(1000),
  description varchar(1000),
  start_date timestamp,
  end_date timestamp,
  position integer
);

CREATE SEQUENCE IF NOT EXISTS gradebook_student_info_layout_seq;
CREATE TABLE IF NOT EXISTS gradebook_student_info_layout (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  attribute_name varchar(1000),
  position integer,
  visible_ind char(1)
);

CREATE SEQUENCE IF NOT EXISTS gradebook_translator_seq;
CREATE TABLE IF NOT EXISTS gradebook_translator (
  pk1 integer PRIMARY KEY,
  title varchar(1000),
  scale_type varchar(64),
  table_ind char(1),
  percentage_ind char(1),
  numeric_ind char(1),
  crsmain_pk1 integer,
  description varchar(1000),
  user_defined char(1),
  version bigint,
  batch_uid varchar(256)
);

CREATE SEQUENCE IF NOT EXISTS gradebook_symbol_seq;
CREATE TABLE IF NOT EXISTS gradebook_symbol (
  pk1 integer PRIMARY KEY,
  gradebook_translator_pk1 integer,
  symbol varchar(1000),
  lower_bound double precision,
  upper_bound double precision,
  absolute_translation double precision
);

CREATE SEQUENCE IF NOT EXISTS gradebook_formula_seq;
CREATE TABLE IF NOT EXISTS gradebook_formula (
  pk1 integer PRIMARY KEY,
  jsonFormula text,
  gradebook_main_pk1 integer,
  version bigint
);

CREATE SEQUENCE IF NOT EXISTS gradebook_activity_col_def_seq;
CREATE TABLE IF NOT EXISTS gradebook_activity_col_def (
  pk1 integer PRIMARY KEY,
  gradebook_main_pk1 integer,
  activity_type varchar(1000),
  title varchar(1000)
);

CREATE SEQUENCE IF NOT EXISTS gradebook_activity_count_seq;
CREATE TABLE IF NOT EXISTS gradebook_activity_count (
  pk1 integer PRIMARY KEY,
  gradebook_activity_col_def_pk1 integer,
  users_pk1 integer,
  activity_count integer,
  last_activity_date timestamp
);

CREATE SEQUENCE IF NOT EXISTS gradebook_delegated_grader_seq;
CREATE TABLE IF NOT EXISTS gradebook_delegated_grader (
  pk1 integer PRIMARY KEY,
  gradebook_main_pk1 integer,
  users_pk1 integer,
  grader_type varchar(64),
  can_view_others_ind char(1),
  random_count integer
);

CREATE TABLE IF NOT EXISTS gradebook_grader_user (
  gradebook_delegated_grader_pk1 integer,
  course_users_pk1 integer,
  append_only_ind char(1)
);

CREATE TABLE IF NOT EXISTS gradebook_grader_group (
  gradebook_delegated_grader_pk1 integer,
  groups_pk1 integer,
  append_only_ind char(1)
);

CREATE SEQUENCE IF NOT EXISTS group_attempt_seq;
CREATE TABLE IF NOT EXISTS group_attempt (
  pk1 integer PRIMARY KEY,
  status varchar(64),
  score double precision,
  grade varchar(1000),
  instructor_comments text,
  comments_format_type char(1),
  instructor_notes text,
  notes_format_type char(1),
  reconciliation_mode varchar(64),
  gradebook_main_pk1 integer,
  groups_pk1 integer,
  group_assignment_pk1 integer,
  users_pk1 integer,
  attempt_date timestamp,
  date_added timestamp,
  date_modified timestamp,
  override_ind char(1),
  graded_anonymously_ind char(1),
  show_staged_feedback varchar(64),
  student_submission text,
  text_format_type char(1),
  student_comments text
);

CREATE SEQUENCE IF NOT EXISTS gradebook_log_seq;
CREATE TABLE IF NOT EXISTS gradebook_log (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  gradebook_main_pk1 integer,
  gradebook_grade_pk1 integer,
  attempt_pk1 integer,
  users_pk1 integer,
  modifier_users_pk1 integer,
  modifier_ip varchar(1000),
  event_key varchar(1000),
  operation_type varchar(64),
  grade varchar(1000),
  score double precision,
  date_logged timestamp,
  instructor_comments text,
  for_student_comments text
);

CREATE SEQUENCE IF NOT EXISTS attempt_staged_grading_seq;
CREATE TABLE IF NOT EXISTS attempt_staged_grading (
  pk1 integer PRIMARY KEY,
  attempt_pk1 integer,
  grader_users_pk1 integer,
  status varchar(64),
  score double precision,
  grade varchar(1000),
  comments text,
  comments_format_type char(1),
  instructor_notes text,
  notes_format_type char(1),
  override_ind char(1),
  pending_anonymous_ind char(1),
  reconciliation_mode varchar(64),
  first_graded_date timestamp,
  last_graded_date timestamp
);

CREATE SEQUENCE IF NOT EXISTS group_attempt_staged_grading_seq;
CREATE TABLE IF NOT EXISTS group_attempt_staged_grading (
  pk1 integer PRIMARY KEY,
  group_attempt_pk1 integer,
  grader_users_pk1 integer,
  status varchar(64),
  score double precision,
  grade varchar(1000),
  comments text,
  comments_format_type char(1),
  instructor_notes text,
  notes_format_type char(1),
  pending_anonymous_ind char(1),
  graded_anonymously_ind char(1),
  first_graded_date timestamp,
  last_graded_date timestamp
);

-- Clearing (CloneConfig.Area.GRADEBOOK_CLEAR, the target course only): the target's gradebook with everything that
-- hangs off its columns, categories, schemas, periods, layout and settings.
CREATE FUNCTION cleanup_dst_gradebook(p_tgt_crsmain_pk1 BIGINT)
RETURNS VOID AS $$
BEGIN
  DELETE FROM attempt_staged_grading WHERE attempt_pk1 IN
    (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                                 JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM group_attempt_staged_grading WHERE group_attempt_pk1 IN
    (SELECT a.pk1 FROM group_attempt a JOIN gradebook_main m ON m.pk1 = a.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM attempt_files WHERE attempt_pk1 IN
    (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                                 JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM attempt WHERE gradebook_grade_pk1 IN
    (SELECT g.pk1 FROM gradebook_grade g JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM group_attempt WHERE gradebook_main_pk1 IN
    (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_log WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_grade WHERE gradebook_main_pk1 IN
    (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_grader_user WHERE gradebook_delegated_grader_pk1 IN
    (SELECT d.pk1 FROM gradebook_delegated_grader d JOIN gradebook_main m ON m.pk1 = d.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_grader_group WHERE gradebook_delegated_grader_pk1 IN
    (SELECT d.pk1 FROM gradebook_delegated_grader d JOIN gradebook_main m ON m.pk1 = d.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_delegated_grader WHERE gradebook_main_pk1 IN
    (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_activity_count WHERE gradebook_activity_col_def_pk1 IN
    (SELECT c.pk1 FROM gradebook_activity_col_def c JOIN gradebook_main m ON m.pk1 = c.gradebook_main_pk1
      WHERE m.crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_activity_col_def WHERE gradebook_main_pk1 IN
    (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_formula WHERE gradebook_main_pk1 IN
    (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_settings WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_main WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_symbol WHERE gradebook_translator_pk1 IN
    (SELECT pk1 FROM gradebook_translator WHERE crsmain_pk1 = p_tgt_crsmain_pk1);
  DELETE FROM gradebook_translator WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_type WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_grading_term WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  DELETE FROM gradebook_student_info_layout WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- Categories: a source category the target has under the same title and kind is mapped to it, the others are added.
CREATE FUNCTION gradebook_type_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                  p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_TYPE', s.pk1,
         COALESCE((SELECT min(t.pk1) FROM gradebook_type t
                    WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.title IS NOT DISTINCT FROM s.title
                      AND t.user_defined_ind IS NOT DISTINCT FROM s.user_defined_ind), nextval('gradebook_type_seq'))
    FROM gradebook_type s WHERE s.crsmain_pk1 = p_src_crsmain_pk1 ORDER BY s.pk1;
  INSERT INTO gradebook_type (pk1, crsmain_pk1, title, description, user_defined_ind, calculated_ind, scorable_ind)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, s.title, s.description, s.user_defined_ind, s.calculated_ind, s.scorable_ind
    FROM gradebook_type s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_TYPE'
                                             AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND NOT EXISTS (SELECT 1 FROM gradebook_type t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- Grading periods, after the target's own.
CREATE FUNCTION gradebook_grading_period_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                            p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_GRADING_TERM', pk1, nextval('gradebook_grading_term_seq')
    FROM gradebook_grading_term WHERE crsmain_pk1 = p_src_crsmain_pk1 ORDER BY pk1;
  INSERT INTO gradebook_grading_term (pk1, crsmain_pk1, title, description, start_date, end_date, position)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, s.title, s.description, s.start_date, s.end_date,
         COALESCE((SELECT max(position) FROM gradebook_grading_term t WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1), 0)
           + row_number() OVER (ORDER BY s.position, s.pk1)
    FROM gradebook_grading_term s JOIN tmp_key_maps k ON k.session_id = p_session_id
                                                     AND k.table_name = 'GRADEBOOK_GRADING_TERM' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- The student information columns of the grade center: the source's place and visibility of each attribute.
CREATE FUNCTION gb_student_info_layout_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_student_info_layout t SET position = s.position, visible_ind = s.visible_ind
    FROM gradebook_student_info_layout s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND t.crsmain_pk1 = p_tgt_crsmain_pk1
     AND t.attribute_name = s.attribute_name;
  INSERT INTO gradebook_student_info_layout (pk1, crsmain_pk1, attribute_name, position, visible_ind)
  SELECT nextval('gradebook_student_info_layout_seq'), p_tgt_crsmain_pk1, s.attribute_name, s.position, s.visible_ind
    FROM gradebook_student_info_layout s
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM gradebook_student_info_layout t
                      WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.attribute_name = s.attribute_name)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Grading schemas: one the target has under the same title and kind is mapped to it, the others are added (with
-- their symbols, gradebook_symbol_cp).
CREATE FUNCTION gradebook_translator_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                        p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_TRANSLATOR', s.pk1,
         COALESCE((SELECT min(t.pk1) FROM gradebook_translator t
                    WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND t.title IS NOT DISTINCT FROM s.title
                      AND t.user_defined IS NOT DISTINCT FROM s.user_defined), nextval('gradebook_translator_seq'))
    FROM gradebook_translator s WHERE s.crsmain_pk1 = p_src_crsmain_pk1 ORDER BY s.pk1;
  INSERT INTO gradebook_translator (pk1, title, scale_type, table_ind, percentage_ind, numeric_ind, crsmain_pk1,
                                    description, user_defined, version)
  SELECT k.new_pk1, s.title, s.scale_type, s.table_ind, s.percentage_ind, s.numeric_ind, p_tgt_crsmain_pk1,
         s.description, s.user_defined, 0
    FROM gradebook_translator s JOIN tmp_key_maps k ON k.session_id = p_session_id
                                                   AND k.table_name = 'GRADEBOOK_TRANSLATOR' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
     AND NOT EXISTS (SELECT 1 FROM gradebook_translator t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- The symbols of the schemas gradebook_translator_cp added (a schema the target had keeps its own).
CREATE FUNCTION gradebook_symbol_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                    p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gradebook_symbol (pk1, gradebook_translator_pk1, symbol, lower_bound, upper_bound, absolute_translation)
  SELECT nextval('gradebook_symbol_seq'), k.new_pk1, s.symbol, s.lower_bound, s.upper_bound, s.absolute_translation
    FROM gradebook_symbol s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_TRANSLATOR'
                       AND k.old_pk1 = s.gradebook_translator_pk1
   WHERE NOT EXISTS (SELECT 1 FROM gradebook_symbol t WHERE t.gradebook_translator_pk1 = k.new_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Columns (fifth value: grades included). Each column takes the copies of its content item, category, schema and
-- grading period (a schema or category of no course stays the same); the columns come after the target's. A deleted
-- column is kept only for the grades and history that refer to it, so it comes along only with the grades.
CREATE FUNCTION gradebook_main_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                  p_session_id VARCHAR, p_include_grades VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_MAIN', pk1, nextval('gradebook_main_seq') FROM gradebook_main
   WHERE crsmain_pk1 = p_src_crsmain_pk1 AND (COALESCE(deleted_ind, 'N') = 'N' OR p_include_grades = 'Y')
   ORDER BY pk1;
  INSERT INTO gradebook_main (pk1, crsmain_pk1, course_contents_pk1, gradebook_type_pk1, title, description,
                              score_provider_handle, linkrefid, possible, weight, position, visible_ind, scorable_ind,
                              calculated_ind, ignore_unscored_ind, display_title, due_date, date_added, date_modified,
                              gradebook_translator_pk1, gradebook_grading_term_pk1, visible_in_book_ind,
                              user_created_ind, anonymous_grading_ind, delegated_grading_ind, limited_attendance_ind,
                              hide_attempt_ind, aggregation_model, deleted_ind, version, auto_reconcile_mode)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'COURSE_CONTENTS', s.course_contents_pk1),
         COALESCE(clone_new_key(p_session_id, 'GRADEBOOK_TYPE', s.gradebook_type_pk1), s.gradebook_type_pk1),
         s.title, s.description, s.score_provider_handle, s.linkrefid, s.possible, s.weight,
         COALESCE((SELECT max(position) FROM gradebook_main t WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1), 0)
           + row_number() OVER (ORDER BY s.position, s.pk1),
         s.visible_ind, s.scorable_ind, s.calculated_ind, s.ignore_unscored_ind, s.display_title, s.due_date,
         localtimestamp, localtimestamp,
         COALESCE(clone_new_key(p_session_id, 'GRADEBOOK_TRANSLATOR', s.gradebook_translator_pk1),
                  s.gradebook_translator_pk1),
         clone_new_key(p_session_id, 'GRADEBOOK_GRADING_TERM', s.gradebook_grading_term_pk1), s.visible_in_book_ind,
         s.user_created_ind, s.anonymous_grading_ind, s.delegated_grading_ind, s.limited_attendance_ind,
         s.hide_attempt_ind, s.aggregation_model, s.deleted_ind, 0, s.auto_reconcile_mode
    FROM gradebook_main s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_MAIN'
                                             AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- The formulas of the copied calculated columns. A formula names the items it uses by aliases, not by keys, so its
-- text is copied as it is; it needs no grades, so the fifth value changes nothing here.
CREATE FUNCTION gradebook_formula_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                     p_session_id VARCHAR, p_include_grades VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gradebook_formula (pk1, jsonFormula, gradebook_main_pk1, version)
  SELECT nextval('gradebook_formula_seq'), s.jsonFormula, k.new_pk1, 0
    FROM gradebook_formula s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_MAIN'
                       AND k.old_pk1 = s.gradebook_main_pk1
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Custom views and the grid's color scheme: no script holds their tables and no code of the project reads or writes
-- them (a course's settings keep no custom view here, gradebook_settings_cp clears that reference; the color scheme
-- manager keeps nothing). The operator calls both steps and stops at the first one missing, so they are here and
-- find nothing to copy.
CREATE FUNCTION gradebook_custom_view_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                         p_session_id VARCHAR, p_include_grades VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

-- The gradebook's settings (fifth value: the target's gradebook was cleared first). Only a cleared target takes the
-- source's settings, with its copied default grading period and public (external grade) column; a target that was
-- not cleared keeps its own.
CREATE FUNCTION gradebook_settings_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                      p_session_id VARCHAR, p_cleared VARCHAR)
RETURNS VOID AS $$
BEGIN
  IF p_cleared <> 'Y' THEN
    RETURN;
  END IF;
  DELETE FROM gradebook_settings WHERE crsmain_pk1 = p_tgt_crsmain_pk1;
  INSERT INTO gradebook_settings (pk1, crsmain_pk1, weighted_by, display_avg_ind, display_comments_ind, first_last_ind,
                                  last_first_ind, student_id_ind, user_id_ind, num_frozen_columns,
                                  default_grading_period_pk1, default_custom_view_pk1, public_item_pk1, upgrade_version)
  SELECT nextval('gradebook_settings_seq'), p_tgt_crsmain_pk1, s.weighted_by, s.display_avg_ind,
         s.display_comments_ind, s.first_last_ind, s.last_first_ind, s.student_id_ind, s.user_id_ind,
         s.num_frozen_columns, clone_new_key(p_session_id, 'GRADEBOOK_GRADING_TERM', s.default_grading_period_pk1),
         NULL, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.public_item_pk1), s.upgrade_version
    FROM gradebook_settings s WHERE s.crsmain_pk1 = p_src_crsmain_pk1
   ORDER BY s.pk1 LIMIT 1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION gradebook_color_scheme_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR, p_cleared VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

-- The definitions of the copied activity-count columns.
CREATE FUNCTION interactive_count_col_def_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                             p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_ACTIVITY_COL_DEF', s.pk1, nextval('gradebook_activity_col_def_seq')
    FROM gradebook_activity_col_def s
    JOIN tmp_key_maps m ON m.session_id = p_session_id AND m.table_name = 'GRADEBOOK_MAIN'
                       AND m.old_pk1 = s.gradebook_main_pk1
   ORDER BY s.pk1;
  INSERT INTO gradebook_activity_col_def (pk1, gradebook_main_pk1, activity_type, title)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1), s.activity_type, s.title
    FROM gradebook_activity_col_def s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_ACTIVITY_COL_DEF'
                       AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- Per-member rows (grades and membership included). Group attempts of the copied columns by the copied groups, on
-- the copy of the group's assignment (course_content_group) where the content was copied.
CREATE FUNCTION group_attempt_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                 p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GROUP_ATTEMPT', s.pk1, nextval('group_attempt_seq')
    FROM group_attempt s
    JOIN tmp_key_maps m ON m.session_id = p_session_id AND m.table_name = 'GRADEBOOK_MAIN'
                       AND m.old_pk1 = s.gradebook_main_pk1
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GROUPS' AND g.old_pk1 = s.groups_pk1
   ORDER BY s.pk1;
  INSERT INTO group_attempt (pk1, status, score, grade, instructor_comments, comments_format_type, instructor_notes,
                             notes_format_type, reconciliation_mode, gradebook_main_pk1, groups_pk1,
                             group_assignment_pk1, users_pk1, attempt_date, date_added, date_modified, override_ind,
                             graded_anonymously_ind, show_staged_feedback, student_submission, text_format_type,
                             student_comments)
  SELECT k.new_pk1, s.status, s.score, s.grade, s.instructor_comments, s.comments_format_type, s.instructor_notes,
         s.notes_format_type, s.reconciliation_mode, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1),
         clone_new_key(p_session_id, 'GROUPS', s.groups_pk1),
         (SELECT min(t.pk1) FROM course_content_group a, course_content_group t
           WHERE a.pk1 = s.group_assignment_pk1 AND t.groups_pk1 = clone_new_key(p_session_id, 'GROUPS', a.groups_pk1)
             AND t.course_contents_pk1 = clone_new_key(p_session_id, 'COURSE_CONTENTS', a.course_contents_pk1)),
         s.users_pk1, s.attempt_date,
         s.date_added, s.date_modified, s.override_ind, s.graded_anonymously_ind, s.show_staged_feedback,
         s.student_submission, s.text_format_type, s.student_comments
    FROM group_attempt s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GROUP_ATTEMPT'
                                            AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- Grades of the copied columns for the copied memberships; their attempt references follow in
-- update_gradebook_grade_cp, once the attempts are copied.
CREATE FUNCTION gradebook_grade_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                   p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_GRADE', s.pk1, nextval('gradebook_grade_seq')
    FROM gradebook_grade s
    JOIN tmp_key_maps m ON m.session_id = p_session_id AND m.table_name = 'GRADEBOOK_MAIN'
                       AND m.old_pk1 = s.gradebook_main_pk1
    JOIN tmp_key_maps u ON u.session_id = p_session_id AND u.table_name = 'COURSE_USERS'
                       AND u.old_pk1 = s.course_users_pk1
   ORDER BY s.pk1;
  INSERT INTO gradebook_grade (pk1, gradebook_main_pk1, course_users_pk1, manual_grade, manual_score, batch_uid,
                               last_override_date, average_score, exempt_attempt_ind, comments, notes_format_type,
                               for_student_comments, feedback_format_type, status, exempt_ind, excluded_ind)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1),
         clone_new_key(p_session_id, 'COURSE_USERS', s.course_users_pk1), s.manual_grade, s.manual_score, NULL,
         s.last_override_date, s.average_score, s.exempt_attempt_ind, s.comments, s.notes_format_type,
         s.for_student_comments, s.feedback_format_type, s.status, s.exempt_ind, s.excluded_ind
    FROM gradebook_grade s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_GRADE'
                                              AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- The grade history of the copied columns (its attempt references follow in update_gradebook_grade_cp).
CREATE FUNCTION gradebook_log_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                 p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_LOG', s.pk1, nextval('gradebook_log_seq')
    FROM gradebook_log s
    JOIN tmp_key_maps m ON m.session_id = p_session_id AND m.table_name = 'GRADEBOOK_MAIN'
                       AND m.old_pk1 = s.gradebook_main_pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1
   ORDER BY s.pk1;
  INSERT INTO gradebook_log (pk1, crsmain_pk1, gradebook_main_pk1, gradebook_grade_pk1, attempt_pk1, users_pk1,
                             modifier_users_pk1, modifier_ip, event_key, operation_type, grade, score, date_logged,
                             instructor_comments, for_student_comments)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1),
         clone_new_key(p_session_id, 'GRADEBOOK_GRADE', s.gradebook_grade_pk1), NULL, s.users_pk1,
         s.modifier_users_pk1, s.modifier_ip, s.event_key, s.operation_type, s.grade, s.score, s.date_logged,
         s.instructor_comments, s.for_student_comments
    FROM gradebook_log s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_LOG'
                                            AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- Course-user extensions of the gradebook and the assessments' result data: no script holds their tables and no code
-- of the project reads or writes them; the operator calls the steps, which find nothing to copy.
CREATE FUNCTION gradebook_courseusers_ext_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                             p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION qti_result_data_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                   p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

-- Attempts of the copied grades, in the copied group attempts.
CREATE FUNCTION attempt_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                           p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'ATTEMPT', s.pk1, nextval('attempt_seq')
    FROM attempt s
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GRADEBOOK_GRADE'
                       AND g.old_pk1 = s.gradebook_grade_pk1
   ORDER BY s.pk1;
  INSERT INTO attempt (pk1, gradebook_grade_pk1, score, grade, attempt_date, instructor_comments, instructor_notes, status,
                       reconciliation_mode, comments_format_type, notes_format_type, comment_public_ind, exempt_ind,
                       group_attempt_pk1, student_comments, override_ind, student_submission, text_format_type,
                       show_staged_feedback)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'GRADEBOOK_GRADE', s.gradebook_grade_pk1), s.score, s.grade,
         s.attempt_date, s.instructor_comments, s.instructor_notes, s.status, s.reconciliation_mode, s.comments_format_type,
         s.notes_format_type, s.comment_public_ind, s.exempt_ind,
         clone_new_key(p_session_id, 'GROUP_ATTEMPT', s.group_attempt_pk1), s.student_comments, s.override_ind,
         s.student_submission, s.text_format_type, s.show_staged_feedback
    FROM attempt s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'ATTEMPT' AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- The copied grades and history entries point at the copies of their attempts.
CREATE FUNCTION update_gradebook_grade_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_grade t
     SET highest_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.highest_attempt_pk1),
         lowest_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.lowest_attempt_pk1),
         last_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.last_attempt_pk1),
         first_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.first_attempt_pk1),
         last_graded_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.last_graded_attempt_pk1),
         first_graded_attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.first_graded_attempt_pk1)
    FROM gradebook_grade s, tmp_key_maps k
   WHERE k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_GRADE' AND k.old_pk1 = s.pk1 AND t.pk1 = k.new_pk1;
  UPDATE gradebook_log t SET attempt_pk1 = clone_new_key(p_session_id, 'ATTEMPT', s.attempt_pk1)
    FROM gradebook_log s, tmp_key_maps k
   WHERE k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_LOG' AND k.old_pk1 = s.pk1 AND t.pk1 = k.new_pk1
     AND s.attempt_pk1 IS NOT NULL;
END
$$ LANGUAGE plpgsql;

-- Files of attempts: an attempt's file is a row of attempt_files itself (AttemptFile's mapping), no row of the table
-- files belongs to an attempt, and group attempts keep no files of their own; so files_af_cp and
-- group_attempt_files_cp find nothing to copy, attempt_files_cp copies the files of the copied attempts (the folders
-- are renamed by the operator's directory pass).
CREATE FUNCTION files_af_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                            p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION attempt_files_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                 p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO attempt_files (pk1, attempt_pk1, file_name, link_name, file_size, recycled, file_type, storage_type)
  SELECT nextval('attempt_files_seq'), a.new_pk1, s.file_name, s.link_name, s.file_size, s.recycled, s.file_type,
         s.storage_type
    FROM attempt_files s
    JOIN tmp_key_maps a ON a.session_id = p_session_id AND a.table_name = 'ATTEMPT' AND a.old_pk1 = s.attempt_pk1
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION group_attempt_files_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                       p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

-- Activity counts of the copied activity columns, for the persons who are members of the target.
CREATE FUNCTION interactive_count_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                     p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gradebook_activity_count (pk1, gradebook_activity_col_def_pk1, users_pk1, activity_count,
                                        last_activity_date)
  SELECT nextval('gradebook_activity_count_seq'), c.new_pk1, s.users_pk1, s.activity_count, s.last_activity_date
    FROM gradebook_activity_count s
    JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'GRADEBOOK_ACTIVITY_COL_DEF'
                       AND c.old_pk1 = s.gradebook_activity_col_def_pk1
   WHERE EXISTS (SELECT 1 FROM course_users u WHERE u.crsmain_pk1 = p_tgt_crsmain_pk1 AND u.users_pk1 = s.users_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Delegated graders of the copied columns who are members of the target, then the members and groups given to each
-- (the copied memberships and groups).
CREATE FUNCTION delegated_grader_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                    p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GRADEBOOK_DELEGATED_GRADER', s.pk1, nextval('gradebook_delegated_grader_seq')
    FROM gradebook_delegated_grader s
    JOIN tmp_key_maps m ON m.session_id = p_session_id AND m.table_name = 'GRADEBOOK_MAIN'
                       AND m.old_pk1 = s.gradebook_main_pk1
   WHERE EXISTS (SELECT 1 FROM course_users u WHERE u.crsmain_pk1 = p_tgt_crsmain_pk1 AND u.users_pk1 = s.users_pk1)
   ORDER BY s.pk1;
  INSERT INTO gradebook_delegated_grader (pk1, gradebook_main_pk1, users_pk1, grader_type, can_view_others_ind,
                                          random_count)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'GRADEBOOK_MAIN', s.gradebook_main_pk1), s.users_pk1, s.grader_type,
         s.can_view_others_ind, s.random_count
    FROM gradebook_delegated_grader s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_DELEGATED_GRADER'
                       AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delegated_grader_user_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                         p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gradebook_grader_user (gradebook_delegated_grader_pk1, course_users_pk1, append_only_ind)
  SELECT d.new_pk1, u.new_pk1, s.append_only_ind
    FROM gradebook_grader_user s
    JOIN tmp_key_maps d ON d.session_id = p_session_id AND d.table_name = 'GRADEBOOK_DELEGATED_GRADER'
                       AND d.old_pk1 = s.gradebook_delegated_grader_pk1
    JOIN tmp_key_maps u ON u.session_id = p_session_id AND u.table_name = 'COURSE_USERS' AND u.old_pk1 = s.course_users_pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION delegated_grader_group_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO gradebook_grader_group (gradebook_delegated_grader_pk1, groups_pk1, append_only_ind)
  SELECT d.new_pk1, g.new_pk1, s.append_only_ind
    FROM gradebook_grader_group s
    JOIN tmp_key_maps d ON d.session_id = p_session_id AND d.table_name = 'GRADEBOOK_DELEGATED_GRADER'
                       AND d.old_pk1 = s.gradebook_delegated_grader_pk1
    JOIN tmp_key_maps g ON g.session_id = p_session_id AND g.table_name = 'GROUPS' AND g.old_pk1 = s.groups_pk1;
END
$$ LANGUAGE plpgsql;

-- Staged grading of the copied attempts and group attempts.
CREATE FUNCTION attempt_staged_grading_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'ATTEMPT_STAGED_GRADING', s.pk1, nextval('attempt_staged_grading_seq')
    FROM attempt_staged_grading s
    JOIN tmp_key_maps a ON a.session_id = p_session_id AND a.table_name = 'ATTEMPT' AND a.old_pk1 = s.attempt_pk1
   ORDER BY s.pk1;
  INSERT INTO attempt_staged_grading (pk1, attempt_pk1, grader_users_pk1, status, score, grade, comments,
                                      comments_format_type, instructor_notes, notes_format_type, override_ind,
                                      pending_anonymous_ind, reconciliation_mode, first_graded_date, last_graded_date)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'ATTEMPT', s.attempt_pk1), s.grader_users_pk1, s.status, s.score,
         s.grade, s.comments, s.comments_format_type, s.instructor_notes, s.notes_format_type, s.override_ind,
         s.pending_anonymous_ind, s.reconciliation_mode, s.first_graded_date, s.last_graded_date
    FROM attempt_staged_grading s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'ATTEMPT_STAGED_GRADING' AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION grp_attempt_staged_grading_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT,
                                              p_commit_freq INTEGER, p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'GROUP_ATTEMPT_STAGED_GRADING', s.pk1, nextval('group_attempt_staged_grading_seq')
    FROM group_attempt_staged_grading s
    JOIN tmp_key_maps a ON a.session_id = p_session_id AND a.table_name = 'GROUP_ATTEMPT'
                       AND a.old_pk1 = s.group_attempt_pk1
   ORDER BY s.pk1;
  INSERT INTO group_attempt_staged_grading (pk1, group_attempt_pk1, grader_users_pk1, status, score, grade, comments,
                                            comments_format_type, instructor_notes, notes_format_type,
                                            pending_anonymous_ind, graded_anonymously_ind, first_graded_date,
                                            last_graded_date)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'GROUP_ATTEMPT', s.group_attempt_pk1), s.grader_users_pk1, s.status,
         s.score, s.grade, s.comments, s.comments_format_type, s.instructor_notes, s.notes_format_type,
         s.pending_anonymous_ind, s.graded_anonymously_ind, s.first_graded_date, s.last_graded_date
    FROM group_attempt_staged_grading s
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'GROUP_ATTEMPT_STAGED_GRADING'
                       AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- Rubric associations of the columns and rubric evaluations of the attempts (area RUBRIC): no script holds the
-- rubric tables and no code of the project reads or writes them; the operator calls the steps when the area is
-- included, and they find nothing to copy.
CREATE FUNCTION rubric_assoc_gb_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                   p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION rubric_eval_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                               p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  NULL;
END
$$ LANGUAGE plpgsql;

-- After every area (PostGradebookCloneOperator): a copied column whose content item was copied only after the
-- gradebook is linked to that copy.
CREATE FUNCTION gradebook_main_link_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                       p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_main t SET course_contents_pk1 = clone_new_key(p_session_id, 'COURSE_CONTENTS', s.course_contents_pk1)
    FROM gradebook_main s, tmp_key_maps k
   WHERE k.session_id = p_session_id AND k.table_name = 'GRADEBOOK_MAIN' AND k.old_pk1 = s.pk1 AND t.pk1 = k.new_pk1
     AND t.course_contents_pk1 IS NULL AND s.course_contents_pk1 IS NOT NULL
     AND clone_new_key(p_session_id, 'COURSE_CONTENTS', s.course_contents_pk1) IS NOT NULL;
END
$$ LANGUAGE plpgsql;
