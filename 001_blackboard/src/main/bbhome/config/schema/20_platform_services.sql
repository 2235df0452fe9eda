-- Tables of the platform services and of the loaders and persisters of the platform, portal, report,
-- collaboration and deployment areas (PostgreSQL). Table and column names from the *DbMap classes.
-- Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- DomainDbMap
CREATE SEQUENCE domain_seq;
CREATE TABLE domain (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  batch_uid VARCHAR(256),
  description VARCHAR(4000),
  default_ind CHAR(1) DEFAULT 'N' NOT NULL,
  manual_ind CHAR(1) DEFAULT 'N' NOT NULL
);

-- DomainAdminDbMap
CREATE SEQUENCE domain_admin_seq;
CREATE TABLE domain_admin (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  user_pk1 INTEGER NOT NULL,
  domain_pk1 INTEGER NOT NULL,
  system_role VARCHAR(50) NOT NULL
);

-- SystemRoleDbMap (system roles read by the access manager and the domain administrators)
CREATE SEQUENCE system_roles_seq;
CREATE TABLE system_roles (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  system_role VARCHAR(50) NOT NULL UNIQUE,
  name VARCHAR(255),
  description VARCHAR(4000),
  removable_ind CHAR(1) DEFAULT 'Y' NOT NULL
);

-- SystemRoleEntitlementDbMap
CREATE SEQUENCE system_roles_entitlement_seq;
CREATE TABLE system_roles_entitlement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  system_role VARCHAR(50) NOT NULL,
  entitlement_uid VARCHAR(255) NOT NULL
);

-- CourseRoleEntitlementDbMap
CREATE SEQUENCE course_roles_entitlement_seq;
CREATE TABLE course_roles_entitlement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  course_role VARCHAR(50) NOT NULL,
  entitlement_uid VARCHAR(255) NOT NULL
);
