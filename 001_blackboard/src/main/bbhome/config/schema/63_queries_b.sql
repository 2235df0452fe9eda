-- Tables and the view that the external query templates of data integration, peer discovery, LMS integrations'
-- users, full-text indexing and the gradebook read, where no other script holds them, from their mappings.

-- DataIntegration (DataIntegrationDAO): the data integrations, slaved to a data source by its batch uid.
CREATE SEQUENCE IF NOT EXISTS data_intgr_seq;
CREATE TABLE IF NOT EXISTS data_intgr (
  pk1 integer PRIMARY KEY,
  guid varchar(255),
  type_handle varchar(255),
  name varchar(1000),
  description varchar(4000),
  data_src_batch_uid varchar(256),
  enabled_ind char(1),
  log_level varchar(64),
  last_activity_date timestamp
);

-- PeerService (PeerServiceDAO): the services the nodes of a cluster announce, with the time each was last seen.
CREATE SEQUENCE IF NOT EXISTS peer_service_seq;
CREATE TABLE IF NOT EXISTS peer_service (
  pk1 integer PRIMARY KEY,
  node_id varchar(255) NOT NULL,
  service_id varchar(32) NOT NULL,
  payload varchar(255) NOT NULL,
  last_seen timestamp
);

-- UserLmsIntegrationDbMap: a user's accounts in the learning systems of the LMS integrations.
CREATE SEQUENCE IF NOT EXISTS user_lms_integration_seq;
CREATE TABLE IF NOT EXISTS user_lms_integration (
  pk1 integer PRIMARY KEY,
  users_pk1 integer,
  lms_integration_pk1 integer,
  lms_username varchar(1000),
  sourcedid_source varchar(1000),
  sourcedid_id varchar(1000)
);

-- FullTextSearchServiceImpl queues index events (task/fulltext/insert_event), TargetedIndexingTask reads and deletes
-- them through an updatable result set (task/fulltext/get_by_document_type_and_id); event_type is I, U or D.
CREATE SEQUENCE IF NOT EXISTS fulltext_index_queue_seq;
CREATE TABLE IF NOT EXISTS fulltext_index_queue (
  pk1 integer PRIMARY KEY DEFAULT nextval('fulltext_index_queue_seq'),
  document_type varchar(255) NOT NULL,
  document_id varchar(255) NOT NULL,
  event_type char(1) NOT NULL,
  date_added timestamp DEFAULT LOCALTIMESTAMP NOT NULL
);

-- CachedItemStat: the cached statistics of a gradebook column, which GradeDetailDAO.updateGrade clears for the
-- column of a grade whose attempts change.
CREATE SEQUENCE IF NOT EXISTS gradebook_sstu_stat_cache_seq;
CREATE TABLE IF NOT EXISTS gradebook_sstu_stat_cache (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  gradebook_main_pk1 integer,
  created timestamp,
  median double precision,
  mean double precision
);

-- GradingSchema reads its row version (RowVersionMapping, never written by an insert or update), which
-- gradebook.get_schemas_with_inuse compares with the book's.
ALTER TABLE gradebook_translator ALTER COLUMN version SET DEFAULT 1;

-- GradeWithAttemptScore: a grade with the attempt that counts for its column's aggregation model (1 last, 2 highest,
-- 3 lowest, 4 first graded attempt, 5 the average of the graded ones with the last graded attempt; the last attempt
-- while none is graded), the status and date of its last attempt and the group attempt of that attempt. book_pk1 is
-- the course; a grade has no version of its own, so the row takes its column's.
CREATE OR REPLACE VIEW gb2_score_and_attempt_vw AS
SELECT g.pk1, gm.crsmain_pk1 AS book_pk1, g.gradebook_main_pk1, gm.gradebook_grading_term_pk1 AS grading_term_pk1,
       g.course_users_pk1, a.pk1 AS attempt_pk1, la.group_attempt_pk1, ga.override_ind, g.status,
       CAST(la.status AS integer) AS attempt_status,
       CASE WHEN gm.aggregation_model = '5' THEN CAST(g.average_score AS double precision) ELSE a.score END
         AS attempt_score,
       a.grade AS attempt_grade, la.attempt_date AS last_attempt_date, ga2.attempt_date AS last_graded_date,
       g.last_override_date, g.manual_score, g.manual_grade, COALESCE(gm.version, 0) AS version, g.comments,
       g.notes_format_type AS g_notes_format_type, a.comment_public_ind AS attempt_feedback_public_ind,
       a.instructor_comments AS attempt_feedback,
       a.comments_format_type AS a_feedback_format_type, a.instructor_notes AS attempt_notes,
       a.notes_format_type AS a_notes_format_type, g.for_student_comments,
       g.feedback_format_type AS g_feedback_format_type, g.exempt_ind, g.excluded_ind, g.exempt_attempt_ind,
       CAST((SELECT count(*) FROM attempt c WHERE c.gradebook_grade_pk1 = g.pk1) AS varchar) AS num_attempts,
       ga.graded_anonymously_ind, a.show_staged_feedback
  FROM gradebook_grade g
  JOIN gradebook_main gm ON gm.pk1 = g.gradebook_main_pk1
  LEFT JOIN attempt a ON a.pk1 = COALESCE(CASE gm.aggregation_model WHEN '2' THEN g.highest_attempt_pk1
                                                                     WHEN '3' THEN g.lowest_attempt_pk1
                                                                     WHEN '4' THEN g.first_graded_attempt_pk1
                                                                     ELSE g.last_graded_attempt_pk1 END,
                                          g.last_attempt_pk1)
  LEFT JOIN attempt la ON la.pk1 = g.last_attempt_pk1
  LEFT JOIN attempt ga2 ON ga2.pk1 = g.last_graded_attempt_pk1
  LEFT JOIN group_attempt ga ON ga.pk1 = la.group_attempt_pk1;

-- CourseUserInformation: a course membership with its user's names as the grade center shows it (the grading tags'
-- student); CourseUserInformationDAO hides and shows it there through gradebook_hidden_ind. child_crsmain_pk1 is the
-- child course a master course membership comes from (GradeDetailDAO.getGradeDetails).
ALTER TABLE course_users ADD COLUMN gradebook_hidden_ind CHAR(1) DEFAULT 'N' NOT NULL;
CREATE VIEW gb2_course_users_vw AS
SELECT cu.pk1, cu.crsmain_pk1, cu.users_pk1, u.user_id, u.student_id, u.firstname, u.lastname, cu.role,
       cu.available_ind, cu.gradebook_hidden_ind, cu.last_access_date, cu.child_crsmain_pk1
  FROM course_users cu
  JOIN users u ON u.pk1 = cu.users_pk1;
