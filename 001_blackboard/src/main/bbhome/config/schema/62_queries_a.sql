-- Tables that the external SQL templates of blackboard/persist/sql read (authentication log counts, blogs, course
-- brand, terms; the observers' table is in 30_admin.sql) and that no other script holds, from their mappings:
-- AuthenticationProviderLogCounts, Blog, CourseBrand, Term, CourseTerm; and the Grade Center's custom views
-- (GradebookCustomView), whose map the gradebook manager makes when the content status refreshes calculated grades.
CREATE SEQUENCE IF NOT EXISTS auth_provider_log_counts_seq;
CREATE TABLE IF NOT EXISTS auth_provider_log_counts (
  pk1 integer PRIMARY KEY,
  auth_provider_pk1 integer,
  login_count integer DEFAULT 0,
  failed_password_count integer DEFAULT 0,
  failed_username_count integer DEFAULT 0,
  logout_count integer DEFAULT 0,
  expire_count integer DEFAULT 0,
  error_count integer DEFAULT 0,
  info_count integer DEFAULT 0,
  login_created_count integer DEFAULT 0,
  last_entry timestamp,
  last_clear timestamp
);

CREATE SEQUENCE IF NOT EXISTS blogs_seq;
CREATE TABLE IF NOT EXISTS blogs (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  groups_pk1 integer,
  title varchar(1000),
  description text,
  type char(1),
  journal_ind char(1),
  available_ind char(1),
  grading_allowed_ind char(1),
  grade_handler varchar(1000),
  group_attempt_pk1 integer,
  last_entry_time_update timestamp
);

CREATE SEQUENCE IF NOT EXISTS course_brand_seq;
CREATE TABLE IF NOT EXISTS course_brand (
  pk1 integer PRIMARY KEY,
  banner_image varchar(1000),
  nav_color_bg varchar(64),
  nav_color_fg varchar(64)
);

CREATE SEQUENCE IF NOT EXISTS term_seq;
CREATE TABLE IF NOT EXISTS term (
  pk1 integer PRIMARY KEY,
  name varchar(1000),
  description text,
  description_format_type char(1),
  sourcedid_source varchar(1000),
  sourcedid_id varchar(1000),
  data_src_pk1 integer,
  duration char(1),
  start_date timestamp,
  end_date timestamp,
  days_of_use integer,
  row_status integer DEFAULT 0,
  available_ind char(1),
  dtmodified timestamp DEFAULT now()
);

CREATE SEQUENCE IF NOT EXISTS course_term_seq;
CREATE TABLE IF NOT EXISTS course_term (
  pk1 integer PRIMARY KEY,
  term_pk1 integer NOT NULL,
  crsmain_pk1 integer NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS gradebook_custom_view_seq;
CREATE TABLE IF NOT EXISTS gradebook_custom_view (
  pk1 integer PRIMARY KEY,
  crsmain_pk1 integer,
  title varchar(1000),
  favorite_ind char(1)
);
