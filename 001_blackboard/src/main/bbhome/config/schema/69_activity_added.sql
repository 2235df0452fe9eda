-- The activity purge (PurgeAccumulatorUtil, command purge-live on the main database; purge-stats takes a cut-off
-- date instead of a day count). daily_system_tracking copies the activity_accumulator rows not yet copied into
-- system_tracking, which keeps them after purge_accumulator has removed them from the accumulator.
CREATE TABLE system_tracking (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  event_type VARCHAR(50) NOT NULL,
  status VARCHAR(20),
  data VARCHAR(4000),
  session_id BIGINT,
  user_pk1 INTEGER,
  course_pk1 INTEGER,
  group_pk1 INTEGER,
  content_pk1 INTEGER,
  timestamp TIMESTAMP NOT NULL
);
CREATE INDEX system_tracking_timestamp_idx ON system_tracking (timestamp);

CREATE FUNCTION daily_system_tracking() RETURNS void AS $$
  INSERT INTO system_tracking (pk1, event_type, status, data, session_id, user_pk1, course_pk1, group_pk1,
                               content_pk1, timestamp)
  SELECT a.pk1, a.event_type, a.status, a.data, a.session_id, a.user_pk1, a.course_pk1, a.group_pk1,
         a.content_pk1, a.timestamp
    FROM activity_accumulator a
   WHERE NOT EXISTS (SELECT 1 FROM system_tracking s WHERE s.pk1 = a.pk1);
$$ LANGUAGE sql;

-- Removes the activity older than days_to_keep days (purge-live) or than before_date (purge-stats).
CREATE FUNCTION purge_accumulator(days_to_keep BIGINT) RETURNS void AS $$
  DELETE FROM activity_accumulator a WHERE a.timestamp < localtimestamp - days_to_keep * INTERVAL '1 day';
$$ LANGUAGE sql;

CREATE FUNCTION purge_accumulator(before_date VARCHAR) RETURNS void AS $$
  DELETE FROM activity_accumulator a WHERE a.timestamp < CAST(before_date AS TIMESTAMP);
$$ LANGUAGE sql;

-- No code of the project writes statistics tables, so the statistics purge removes nothing.
CREATE FUNCTION purge_statistics(days_to_keep BIGINT) RETURNS void AS $$ SELECT $$ LANGUAGE sql;
CREATE FUNCTION purge_statistics(before_date VARCHAR) RETURNS void AS $$ SELECT $$ LANGUAGE sql;
