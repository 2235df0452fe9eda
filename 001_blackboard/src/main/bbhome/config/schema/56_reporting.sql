-- Tables of the reporting services the platform itself provides (PostgreSQL); report definitions are in
-- report_def and their report types in report_def_type (20_platform_services.sql).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- ReportDefinitionManagerImpl: when a definition last ran, the work contexts it is made available to
-- (a definition with none is available everywhere) and its tags (tag).
ALTER TABLE report_def ADD COLUMN last_run_date TIMESTAMP;
ALTER TABLE report_def ADD COLUMN last_run_duration BIGINT;
CREATE TABLE report_def_work_ctx (
  report_def_pk1 INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  work_ctx_pk1 INTEGER NOT NULL,
  PRIMARY KEY (report_def_pk1, work_ctx_pk1)
);
CREATE TABLE report_def_tag (
  report_def_pk1 INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  tag_pk1 INTEGER NOT NULL,
  PRIMARY KEY (report_def_pk1, tag_pk1)
);

-- DataIntegrationHandler, DataIntegrationHandlerLink (@Table): the data integration handlers plug-ins install,
-- removed with the plug-in (PlugInManager.removePlugIn removes its report definitions, then these).
CREATE SEQUENCE data_intgr_hndlr_seq;
CREATE TABLE data_intgr_hndlr (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  type_handle VARCHAR(255),
  create_url VARCHAR(1000),
  edit_url VARCHAR(1000),
  plugins_pk1 INTEGER
);
CREATE SEQUENCE data_intgr_hndlr_links_seq;
CREATE TABLE data_intgr_hndlr_links (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  data_intgr_hndlr_pk1 INTEGER NOT NULL REFERENCES data_intgr_hndlr (pk1) ON DELETE CASCADE,
  name VARCHAR(255),
  action_url VARCHAR(1000),
  display_order INTEGER DEFAULT 0 NOT NULL,
  type VARCHAR(20)
);
