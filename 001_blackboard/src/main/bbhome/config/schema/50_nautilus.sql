-- Notification (nautilus) tables (PostgreSQL), used by NotificationStoreManagerImpl: the notifications
-- (nt_notification_item), their senders and recipients (nt_notification_recipient), the delivery method settings
-- (nt_method_setting) and the general settings (nt_general_setting). Source and parent ids are stored as given
-- ("pk1|data type") and by their pk1 alone.
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

CREATE SEQUENCE nt_notification_item_seq;
CREATE TABLE nt_notification_item (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  source_id VARCHAR(255) NOT NULL,
  source_pk1 VARCHAR(100) NOT NULL,
  parent_id VARCHAR(255),
  parent_pk1 VARCHAR(100),
  source_type VARCHAR(64) NOT NULL,
  event_type VARCHAR(64) NOT NULL,
  crsmain_pk1 INTEGER,
  content_pk1 INTEGER,
  outcome_def_pk1 INTEGER,
  originator_users_pk1 INTEGER,
  course_roles VARCHAR(255),
  title VARCHAR(1000),
  start_date TIMESTAMP,
  end_date TIMESTAMP,
  due_date TIMESTAMP,
  important_ind CHAR(1) DEFAULT 'N' NOT NULL,
  data_pending_ind CHAR(1) DEFAULT 'N' NOT NULL,
  dtcreated TIMESTAMP DEFAULT now(),
  dtmodified TIMESTAMP DEFAULT now()
);
CREATE INDEX nt_notification_item_src_idx ON nt_notification_item (source_type, source_pk1);
CREATE INDEX nt_notification_item_crs_idx ON nt_notification_item (crsmain_pk1);

CREATE SEQUENCE nt_notification_recipient_seq;
CREATE TABLE nt_notification_recipient (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  nt_notification_item_pk1 INTEGER NOT NULL REFERENCES nt_notification_item (pk1) ON DELETE CASCADE,
  users_pk1 INTEGER NOT NULL,
  groups_pk1 INTEGER,
  recipient_type VARCHAR(16) NOT NULL,
  status VARCHAR(16) NOT NULL,
  dtcreated TIMESTAMP DEFAULT now(),
  dtmodified TIMESTAMP DEFAULT now()
);
CREATE INDEX nt_notification_recipient_item_idx ON nt_notification_recipient (nt_notification_item_pk1);
CREATE INDEX nt_notification_recipient_user_idx ON nt_notification_recipient (users_pk1);

CREATE SEQUENCE nt_method_setting_seq;
CREATE TABLE nt_method_setting (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  source_type VARCHAR(64) NOT NULL,
  event_type VARCHAR(64) NOT NULL,
  distributor_key VARCHAR(64) NOT NULL,
  context_type VARCHAR(16) NOT NULL,
  setting_level VARCHAR(16) NOT NULL,
  users_pk1 INTEGER,
  crsmain_pk1 INTEGER,
  enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

CREATE SEQUENCE nt_general_setting_seq;
CREATE TABLE nt_general_setting (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  attribute VARCHAR(64) NOT NULL,
  setting_level VARCHAR(16) NOT NULL,
  context_type VARCHAR(16),
  users_pk1 INTEGER,
  crsmain_pk1 INTEGER,
  attribute_value VARCHAR(255),
  can_user_change_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

-- The administrator's defaults: notifications are e-mailed as a daily digest at 5:00.
INSERT INTO nt_general_setting (pk1, attribute, setting_level, attribute_value, can_user_change_ind)
  VALUES (nextval('nt_general_setting_seq'), 'EMAIL_SETTING', 'ADMIN', 'D', 'Y');
INSERT INTO nt_general_setting (pk1, attribute, setting_level, attribute_value, can_user_change_ind)
  VALUES (nextval('nt_general_setting_seq'), 'DEFAULT_SEND_DIGEST_TIME', 'ADMIN', '5:00', 'Y');
