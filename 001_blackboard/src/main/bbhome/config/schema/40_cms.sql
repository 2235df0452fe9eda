-- Content system tables (PostgreSQL). Table and column names from the annotated classes of 003_cms:
-- cms_resource_link (CSResourceLink), cms_metadata_attribute (MetadataAttribute), cms_metadata_picker_pref
-- (MetadataPickerUserPreference), cms_metadata_picker_value (MetadataPickerAttributeValues), lo_item (LOItem),
-- portfolio (Portfolio), portfolio_pass (PortfolioPass).
-- Keys come from the sequence <table>_seq.

CREATE SEQUENCE cms_resource_link_seq;
CREATE TABLE cms_resource_link (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  parent_pk1 INTEGER NOT NULL,
  crsmain_pk1 INTEGER,
  resource_id VARCHAR(100) NOT NULL,
  storage_type VARCHAR(10) NOT NULL
);
CREATE INDEX cms_resource_link_resource_idx ON cms_resource_link (resource_id);
CREATE INDEX cms_resource_link_parent_idx ON cms_resource_link (crsmain_pk1, parent_pk1);

CREATE SEQUENCE cms_metadata_attribute_seq;
CREATE TABLE cms_metadata_attribute (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  resource_path VARCHAR(1000) NOT NULL,
  name VARCHAR(255) NOT NULL,
  value TEXT
);
CREATE INDEX cms_metadata_attribute_path_idx ON cms_metadata_attribute (resource_path);

CREATE SEQUENCE cms_metadata_picker_pref_seq;
CREATE TABLE cms_metadata_picker_pref (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  users_pk1 INTEGER,
  instance_pk1 INTEGER,
  resource_path VARCHAR(1000),
  content_area VARCHAR(2)
);

CREATE SEQUENCE cms_metadata_picker_value_seq;
CREATE TABLE cms_metadata_picker_value (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  picker_pref_pk1 INTEGER NOT NULL,
  name VARCHAR(255),
  value TEXT
);

CREATE SEQUENCE lo_item_seq;
CREATE TABLE lo_item (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  title VARCHAR(333),
  authors VARCHAR(1000),
  description TEXT,
  keywords VARCHAR(1000),
  learning_objectives TEXT,
  file_entry_path VARCHAR(1000),
  category_pk1 INTEGER,
  status CHAR(1)
);

CREATE SEQUENCE portfolio_seq;
CREATE TABLE portfolio (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  title VARCHAR(333),
  description TEXT
);

CREATE SEQUENCE portfolio_pass_seq;
CREATE TABLE portfolio_pass (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  portfolio_pk1 INTEGER
);
