-- Tables of the reporting services the platform itself provides (PostgreSQL); report definitions are in
-- report_def and their report types in report_def_type (20_platform_services.sql).
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- ReportTypeManagerImpl: the kinds of reports; a type's name is the entitlement needed to run its reports
-- (ReportDefEntitlementResolver), its title a key of the bundle reporting. Every type a definition is of is one
-- of these.
CREATE TABLE report_type (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  title_key VARCHAR(255) NOT NULL,
  outcomes_ind CHAR(1) DEFAULT 'N' NOT NULL
);
INSERT INTO report_type (name, title_key, outcomes_ind) VALUES
  ('system.report.VIEW', 'report.type.system', 'N'),
  ('course.content.report.VIEW', 'report.type.course', 'N');
ALTER TABLE report_def_type ADD FOREIGN KEY (name) REFERENCES report_type (name);

-- ReportProviderServiceImpl: the report engines (providers) the installation runs definitions with, and the
-- formats (ReportProvider.Format names, comma separated) each produces. A definition names one of them.
CREATE TABLE report_provider (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  formats VARCHAR(255) NOT NULL
);
ALTER TABLE report_def ADD FOREIGN KEY (provider) REFERENCES report_provider (name);

-- ReportDefinitionManagerImpl: the work contexts a definition is made available to (a definition with none is
-- available everywhere).
CREATE TABLE report_def_work_ctx (
  report_def_pk1 INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  work_ctx_pk1 INTEGER NOT NULL,
  PRIMARY KEY (report_def_pk1, work_ctx_pk1)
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

-- BundledReportDefinitionManagerImpl: the reports of a report bundle (ReportBundle): the definition, the format
-- (Report.Format) and brand (report_brand) it runs with, and its parameter values by name.
CREATE SEQUENCE report_bundle_def_seq;
CREATE TABLE report_bundle_def (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  report_bundle_pk1 INTEGER NOT NULL,
  report_def_pk1 INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  report_brand_pk1 INTEGER,
  format VARCHAR(10),
  UNIQUE (report_bundle_pk1, report_def_pk1)
);
CREATE TABLE report_bundle_def_param (
  report_bundle_def_pk1 INTEGER NOT NULL REFERENCES report_bundle_def (pk1) ON DELETE CASCADE,
  name VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (report_bundle_def_pk1, name)
);

-- ReportParameterizerImpl: the parameters of a report definition (ParameterInfo), in prompt order. A parameter
-- named as a system parameter (ContextParameterHandler, e.g. param#course#id) gets its value from the context;
-- the others are prompted for: type date with a date picker, type workContext with the work context picker.
CREATE TABLE report_def_param (
  report_def_pk1 INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  name VARCHAR(255) NOT NULL,
  label VARCHAR(255),
  data_type VARCHAR(20) DEFAULT 'date' NOT NULL CHECK (data_type IN ('date', 'workContext')),
  default_value VARCHAR(1000),
  required_ind CHAR(1) DEFAULT 'N' NOT NULL,
  multi_value_ind CHAR(1) DEFAULT 'N' NOT NULL,
  position INTEGER DEFAULT 0 NOT NULL,
  PRIMARY KEY (report_def_pk1, name)
);
