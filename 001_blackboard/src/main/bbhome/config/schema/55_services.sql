-- Tables of platform services that the platform itself provides (PostgreSQL).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- UserMappingManagerImpl: named maps of users to the keys an external system knows them by.
CREATE SEQUENCE user_map_seq;
CREATE TABLE user_map (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  track_changes_ind CHAR(1) DEFAULT 'N' NOT NULL,
  support_extension_point VARCHAR(255) NOT NULL
);
CREATE TABLE user_mapping (
  user_map_pk1 INTEGER NOT NULL REFERENCES user_map (pk1) ON DELETE CASCADE,
  users_pk1 INTEGER NOT NULL,
  mapping_key VARCHAR(255),
  mapping_state VARCHAR(20) NOT NULL,
  synch_status VARCHAR(20) NOT NULL,
  PRIMARY KEY (user_map_pk1, users_pk1)
);
