-- The early warning rules of the courses (EwsService). A rule warns about the course's students who have not
-- opened the course for inactive_days days (or never); refreshing it counts them into warned_count.
CREATE SEQUENCE ews_rule_seq;
CREATE TABLE ews_rule (
  pk1 integer PRIMARY KEY,
  dtmodified timestamp DEFAULT now(),
  crsmain_pk1 integer NOT NULL,
  name varchar(333) NOT NULL,
  inactive_days integer NOT NULL,
  warned_count integer DEFAULT 0 NOT NULL,
  last_refresh_date timestamp
);
CREATE INDEX ews_rule_crsmain_idx ON ews_rule (crsmain_pk1);
