-- The portal tabs (the mapping blackboard.data.navigation.Tab, TabDAO), the tab groups that show them
-- (TabGroup, TabTabGroup, TabGroupInstRoles: a group restricted to roles shows its tabs to those portal
-- roles only, TabDAO.LoadAvailableTabsForUser) and the tabs and modules of the domains (DomainTab,
-- DomainTabColl, the domain_module rows DomainManagerImpl and NodeAssociationManagerImpl read).
CREATE SEQUENCE tab_seq;
CREATE TABLE tab (
  pk1 integer PRIMARY KEY,
  label varchar(333),
  links_label varchar(333),
  sponsors_label varchar(333),
  url varchar(1000),
  position integer DEFAULT 0 NOT NULL,
  tab_scope varchar(32) DEFAULT 'SYSTEM' NOT NULL,
  tab_type varchar(32) DEFAULT 'MODULE' NOT NULL,
  enabled_ind char(1) DEFAULT 'Y' NOT NULL,
  navigation_item_handle varchar(255),
  ext_ref varchar(255),
  crsmain_pk1 integer,
  short_name varchar(333),
  page_header text,
  page_header_type char(1),
  title_type varchar(32),
  search_label varchar(333),
  course_search_label varchar(333),
  tools_label varchar(333),
  allow_delete_ind char(1) DEFAULT 'Y' NOT NULL,
  allow_disable_ind char(1) DEFAULT 'Y' NOT NULL,
  search_avail_ind char(1) DEFAULT 'N' NOT NULL,
  course_search_avail_ind char(1) DEFAULT 'N' NOT NULL,
  links_avail_ind char(1) DEFAULT 'N' NOT NULL,
  sponsors_avail_ind char(1) DEFAULT 'N' NOT NULL,
  tools_avail_ind char(1) DEFAULT 'N' NOT NULL,
  restrict_to_roles_ind char(1) DEFAULT 'N' NOT NULL
);

CREATE SEQUENCE tab_group_seq;
CREATE TABLE tab_group (
  pk1 integer PRIMARY KEY,
  label varchar(333),
  position integer DEFAULT 0 NOT NULL,
  enabled_ind char(1) DEFAULT 'Y' NOT NULL,
  restrict_to_roles char(1) DEFAULT 'N' NOT NULL,
  allow_add_personal_tab_ind char(1) DEFAULT 'N' NOT NULL,
  allow_add_system_tab_ind char(1) DEFAULT 'N' NOT NULL,
  ext_ref varchar(255)
);

CREATE SEQUENCE tab_tab_group_seq;
CREATE TABLE tab_tab_group (
  pk1 integer PRIMARY KEY,
  tab_pk1 integer NOT NULL,
  tab_group_pk1 integer NOT NULL,
  position integer DEFAULT 0 NOT NULL
);
CREATE INDEX tab_tab_group_tab_idx ON tab_tab_group (tab_pk1);
CREATE INDEX tab_tab_group_group_idx ON tab_tab_group (tab_group_pk1);

CREATE SEQUENCE tab_group_inst_roles_seq;
CREATE TABLE tab_group_inst_roles (
  pk1 integer PRIMARY KEY,
  tab_group_pk1 integer NOT NULL,
  institution_roles_pk1 integer NOT NULL
);

-- A domain's members: a row whose parent_domain_pk1 is its domain is a direct association, one without it a
-- member its collection calculates (pop_domain_tab_coll, pop_domain_module_coll) from the collection's list
-- (domain_tab_coll, domain_module_coll).
CREATE SEQUENCE domain_tab_seq;
CREATE TABLE domain_tab (
  pk1 integer PRIMARY KEY,
  domain_pk1 integer NOT NULL,
  parent_domain_pk1 integer,
  tab_pk1 integer NOT NULL,
  primary_ind char(1) DEFAULT 'N' NOT NULL
);
CREATE SEQUENCE domain_tab_coll_seq;
CREATE TABLE domain_tab_coll (
  pk1 integer PRIMARY KEY,
  domain_pk1 integer NOT NULL,
  tab_pk1 integer NOT NULL
);
CREATE SEQUENCE domain_module_seq;
CREATE TABLE domain_module (
  pk1 integer PRIMARY KEY,
  domain_pk1 integer NOT NULL,
  parent_domain_pk1 integer,
  module_pk1 integer NOT NULL,
  primary_ind char(1) DEFAULT 'N' NOT NULL
);
CREATE SEQUENCE domain_module_coll_seq;
CREATE TABLE domain_module_coll (
  pk1 integer PRIMARY KEY,
  domain_pk1 integer NOT NULL,
  module_pk1 integer NOT NULL
);

CREATE FUNCTION pop_domain_tab_coll(domain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_tab d WHERE d.domain_pk1 = $1 AND d.parent_domain_pk1 IS NULL;
  INSERT INTO domain_tab (pk1, domain_pk1, tab_pk1)
  SELECT nextval('domain_tab_seq'), $1, c.tab_pk1 FROM domain_tab_coll c
  WHERE c.domain_pk1 = $1
    AND NOT EXISTS (SELECT 1 FROM domain_tab d WHERE d.domain_pk1 = $1 AND d.tab_pk1 = c.tab_pk1);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION pop_domain_module_coll(domain_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM domain_module d WHERE d.domain_pk1 = $1 AND d.parent_domain_pk1 IS NULL;
  INSERT INTO domain_module (pk1, domain_pk1, module_pk1)
  SELECT nextval('domain_module_seq'), $1, c.module_pk1 FROM domain_module_coll c
  WHERE c.domain_pk1 = $1
    AND NOT EXISTS (SELECT 1 FROM domain_module d WHERE d.domain_pk1 = $1 AND d.module_pk1 = c.module_pk1);
END;
$$ LANGUAGE plpgsql;

-- TabDAO.deleteById: the tab with its group memberships and domain rows.
CREATE FUNCTION tab_rm(p1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_pk1 = p1;
  DELETE FROM domain_tab WHERE tab_pk1 = p1;
  DELETE FROM domain_tab_coll WHERE tab_pk1 = p1;
  DELETE FROM tab WHERE pk1 = p1;
END;
$$ LANGUAGE plpgsql;

-- TabDAO.repositionTab: the tab takes the new position, the tabs between its old and new one move by one.
CREATE FUNCTION reposition_tab(tab_pk1 BIGINT, new_position INTEGER) RETURNS VOID AS $$
DECLARE
  v_old INTEGER;
BEGIN
  SELECT position INTO v_old FROM tab WHERE pk1 = reposition_tab.tab_pk1;
  IF v_old IS NULL OR v_old = new_position THEN
    RETURN;
  END IF;
  IF new_position < v_old THEN
    UPDATE tab SET position = position + 1 WHERE position >= new_position AND position < v_old AND pk1 <> reposition_tab.tab_pk1;
  ELSE
    UPDATE tab SET position = position - 1 WHERE position > v_old AND position <= new_position AND pk1 <> reposition_tab.tab_pk1;
  END IF;
  UPDATE tab SET position = new_position WHERE pk1 = reposition_tab.tab_pk1;
END;
$$ LANGUAGE plpgsql;

-- TabGroupDAO.TabGroupInsertQuery: the new group's key is handed back.
CREATE FUNCTION tab_group_cr(ext_ref VARCHAR, enabled_ind VARCHAR, "position" INTEGER, label VARCHAR,
                             allow_add_personal_tab_ind VARCHAR, allow_add_system_tab_ind VARCHAR,
                             restrict_to_roles VARCHAR, OUT pk1 BIGINT) AS $$
BEGIN
  tab_group_cr.pk1 := nextval('tab_group_seq');
  INSERT INTO tab_group (pk1, ext_ref, enabled_ind, position, label, allow_add_personal_tab_ind,
                         allow_add_system_tab_ind, restrict_to_roles)
  VALUES (tab_group_cr.pk1, tab_group_cr.ext_ref, tab_group_cr.enabled_ind, tab_group_cr.position, tab_group_cr.label,
          tab_group_cr.allow_add_personal_tab_ind, tab_group_cr.allow_add_system_tab_ind, tab_group_cr.restrict_to_roles);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION tab_group_rm(p1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_group_pk1 = p1;
  DELETE FROM tab_group_inst_roles WHERE tab_group_pk1 = p1;
  DELETE FROM tab_group WHERE pk1 = p1;
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION reposition_tab_group(tab_group_pk1 BIGINT, new_position INTEGER) RETURNS VOID AS $$
DECLARE
  v_old INTEGER;
BEGIN
  SELECT position INTO v_old FROM tab_group WHERE pk1 = reposition_tab_group.tab_group_pk1;
  IF v_old IS NULL OR v_old = new_position THEN
    RETURN;
  END IF;
  IF new_position < v_old THEN
    UPDATE tab_group SET position = position + 1
    WHERE position >= new_position AND position < v_old AND pk1 <> reposition_tab_group.tab_group_pk1;
  ELSE
    UPDATE tab_group SET position = position - 1
    WHERE position > v_old AND position <= new_position AND pk1 <> reposition_tab_group.tab_group_pk1;
  END IF;
  UPDATE tab_group SET position = new_position WHERE pk1 = reposition_tab_group.tab_group_pk1;
END;
$$ LANGUAGE plpgsql;

-- TabTabGroupDAO.TabTabGroupInsertQuery: the new membership's key is handed back.
CREATE FUNCTION tab_tab_group_cr(tab_pk1 BIGINT, "position" INTEGER, tab_group_pk1 BIGINT, OUT pk1 BIGINT) AS $$
BEGIN
  tab_tab_group_cr.pk1 := nextval('tab_tab_group_seq');
  INSERT INTO tab_tab_group (pk1, tab_pk1, position, tab_group_pk1)
  VALUES (tab_tab_group_cr.pk1, tab_tab_group_cr.tab_pk1, tab_tab_group_cr.position, tab_tab_group_cr.tab_group_pk1);
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION tab_tab_group_rm(p1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE pk1 = p1;
END;
$$ LANGUAGE plpgsql;

-- TabTabGroupDAO.repositionTabTabGroup: the position of a tab within its group.
CREATE FUNCTION reposition_tab_tab_group(tab_tab_group_pk1 BIGINT, new_position INTEGER) RETURNS VOID AS $$
DECLARE
  v_old INTEGER;
  v_group BIGINT;
BEGIN
  SELECT position, tab_group_pk1 INTO v_old, v_group FROM tab_tab_group WHERE pk1 = reposition_tab_tab_group.tab_tab_group_pk1;
  IF v_old IS NULL OR v_old = new_position THEN
    RETURN;
  END IF;
  IF new_position < v_old THEN
    UPDATE tab_tab_group SET position = position + 1
    WHERE tab_group_pk1 = v_group AND position >= new_position AND position < v_old AND pk1 <> reposition_tab_tab_group.tab_tab_group_pk1;
  ELSE
    UPDATE tab_tab_group SET position = position - 1
    WHERE tab_group_pk1 = v_group AND position > v_old AND position <= new_position AND pk1 <> reposition_tab_tab_group.tab_tab_group_pk1;
  END IF;
  UPDATE tab_tab_group SET position = new_position WHERE pk1 = reposition_tab_tab_group.tab_tab_group_pk1;
END;
$$ LANGUAGE plpgsql;
