-- Collaboration and virtual classroom, portal layouts, channels and brand associations, the gradebook's aliases and
-- default grading schema, and attribute lists: the tables their maps (*DbMap, @Table classes) and queries name.

-- CollabToolDbMap, CollabToolContainerTypeDbMap; CollabToolDbLoaderImpl.loadByContainerId joins a tool to the
-- container types it supports through collab_tool_supported_ctr.
CREATE SEQUENCE collab_tool_seq;
CREATE TABLE collab_tool (
  pk1 integer PRIMARY KEY,
  title varchar(1000),
  icon_url varchar(1000),
  webapp_context_path varchar(1000)
);
CREATE SEQUENCE collab_tool_ctr_type_seq;
CREATE TABLE collab_tool_ctr_type (
  pk1 integer PRIMARY KEY,
  name varchar(255)
);
CREATE SEQUENCE collab_tool_supported_ctr_seq;
CREATE TABLE collab_tool_supported_ctr (
  pk1 integer PRIMARY KEY,
  collab_tool_pk1 integer NOT NULL,
  collab_tool_ctr_type_pk1 integer NOT NULL
);

-- VcServerDbMap; ArchiveEventDbMap (vc_archive_event) makes each event as the class that its type's row
-- (ArchiveEventTypeDbMap) names, the types bound to the keys 1 to 20 in the order of ArchiveEvent.Type.
CREATE SEQUENCE vc_server_seq;
CREATE TABLE vc_server (
  pk1 integer PRIMARY KEY,
  host varchar(255),
  tcp_port integer,
  http_port integer,
  online_ind char(1) DEFAULT 'N' NOT NULL,
  https_ind char(1) DEFAULT 'N' NOT NULL
);
CREATE SEQUENCE vc_archive_event_type_seq START 21;
CREATE TABLE vc_archive_event_type (
  pk1 integer PRIMARY KEY,
  archive_event_class varchar(255)
);
INSERT INTO vc_archive_event_type (pk1, archive_event_class)
SELECT n, 'blackboard.collab.vc.data.ArchiveEvent' FROM generate_series(1, 20) n;
CREATE SEQUENCE vc_archive_event_seq;
CREATE TABLE vc_archive_event (
  pk1 integer PRIMARY KEY,
  collab_archive_descriptor_pk1 integer,
  source_user_pk1 integer,
  event_id integer,
  timestamp timestamp,
  target_user_pk1 integer,
  text_arg text,
  parent_event_id integer,
  vc_archive_event_type_pk1 integer NOT NULL
);
-- CollabSessionDbMap's DateCheck: 'Y' while now lies in a session's scheduled window (no start or end: open).
CREATE FUNCTION is_date_in_range(p_start TIMESTAMPTZ, p_end TIMESTAMPTZ, p_now TIMESTAMPTZ) RETURNS CHAR(1) AS $$
  SELECT CASE WHEN (p_start IS NULL OR p_start < p_now) AND (p_end IS NULL OR p_end > p_now) THEN 'Y' ELSE 'N' END;
$$ LANGUAGE sql STABLE;

-- LayoutFamily (@Table layout_family: the layouts of one tab), LayoutDbMap (a family's default layout has default_ind
-- 'Y', a user's own layout of it 'N'), ModuleLayout (a module's column and position in a layout; the module order
-- persister marks the old rows negative, saves each module through save_module_layout and removes the rest),
-- LayoutFamilyRequiredModuleDbMap.
CREATE SEQUENCE layout_family_seq;
CREATE TABLE layout_family (
  pk1 integer PRIMARY KEY,
  tab_pk1 integer,
  customizable_ind char(1) DEFAULT 'Y' NOT NULL,
  header_width varchar(32),
  footer_width varchar(32),
  layout_family_type varchar(32)
);
CREATE SEQUENCE layout_seq;
CREATE TABLE layout (
  pk1 integer PRIMARY KEY,
  columns integer DEFAULT 0 NOT NULL,
  crsmain_pk1 integer,
  default_ind char(1) DEFAULT 'N' NOT NULL,
  layout_family_pk1 integer,
  ui_style varchar(255),
  users_pk1 integer,
  menu_ui_style varchar(255),
  menu_column_width integer,
  content_column_1 integer,
  content_column_2 integer,
  content_column_3 integer,
  layout_type char(1),
  menu_column_width_type char(1)
);
CREATE SEQUENCE module_layout_seq;
CREATE TABLE module_layout (
  pk1 integer PRIMARY KEY,
  layout_pk1 integer NOT NULL,
  module_pk1 integer NOT NULL,
  column_number integer DEFAULT 0 NOT NULL,
  position integer DEFAULT 0 NOT NULL,
  minimized_ind char(1) DEFAULT 'N' NOT NULL,
  manually_added_ind char(1) DEFAULT 'N' NOT NULL
);
CREATE SEQUENCE layout_family_req_module_seq;
CREATE TABLE layout_family_req_module (
  pk1 integer PRIMARY KEY,
  layout_family_pk1 integer NOT NULL,
  module_pk1 integer NOT NULL
);

-- LayoutDbPersisterImpl.createUserTabLayout: the user's own layout of the tab, a copy of its family's default layout
-- with the default's module places; nothing when the tab has no default layout or the user has a layout of it.
CREATE FUNCTION create_user_tab_layout(users_pk1 BIGINT, tab_pk1 BIGINT) RETURNS VOID AS $$
DECLARE
  v_default layout%ROWTYPE;
  v_new BIGINT;
BEGIN
  SELECT l.* INTO v_default FROM layout l JOIN layout_family f ON f.pk1 = l.layout_family_pk1
  WHERE f.tab_pk1 = create_user_tab_layout.tab_pk1 AND l.default_ind = 'Y' ORDER BY l.pk1 LIMIT 1;
  IF NOT FOUND OR EXISTS (SELECT 1 FROM layout l WHERE l.layout_family_pk1 = v_default.layout_family_pk1
                                                   AND l.users_pk1 = create_user_tab_layout.users_pk1) THEN
    RETURN;
  END IF;
  v_new := nextval('layout_seq');
  INSERT INTO layout (pk1, columns, crsmain_pk1, default_ind, layout_family_pk1, ui_style, users_pk1, menu_ui_style,
                      menu_column_width, content_column_1, content_column_2, content_column_3, layout_type,
                      menu_column_width_type)
  VALUES (v_new, v_default.columns, v_default.crsmain_pk1, 'N', v_default.layout_family_pk1, v_default.ui_style,
          create_user_tab_layout.users_pk1, v_default.menu_ui_style, v_default.menu_column_width,
          v_default.content_column_1, v_default.content_column_2, v_default.content_column_3, v_default.layout_type,
          v_default.menu_column_width_type);
  INSERT INTO module_layout (pk1, layout_pk1, module_pk1, column_number, position, minimized_ind)
  SELECT nextval('module_layout_seq'), v_new, m.module_pk1, m.column_number, m.position, m.minimized_ind
  FROM module_layout m WHERE m.layout_pk1 = v_default.pk1;
END;
$$ LANGUAGE plpgsql;

-- ModuleLayoutOrderDbPersisterImpl: the module's place in the layout, its row kept (no longer marked) or added.
CREATE FUNCTION save_module_layout(layout_pk1 BIGINT, module_pk1 BIGINT, column_number INTEGER, "position" INTEGER)
  RETURNS VOID AS $$
BEGIN
  UPDATE module_layout m SET column_number = save_module_layout.column_number, position = save_module_layout.position
  WHERE m.layout_pk1 = save_module_layout.layout_pk1 AND m.module_pk1 = save_module_layout.module_pk1;
  IF NOT FOUND THEN
    INSERT INTO module_layout (pk1, layout_pk1, module_pk1, column_number, position)
    VALUES (nextval('module_layout_seq'), save_module_layout.layout_pk1, save_module_layout.module_pk1,
            save_module_layout.column_number, save_module_layout.position);
  END IF;
END;
$$ LANGUAGE plpgsql;

-- ChannelDbMap (the RSS channels that ChannelUpdateTask refreshes; their items are channel_item), BrandAssociationDbMap.
CREATE SEQUENCE channel_seq;
CREATE TABLE channel (
  pk1 integer PRIMARY KEY,
  title varchar(1000),
  ext_ref varchar(255),
  data_url varchar(2000),
  channel_url varchar(2000),
  image_url varchar(2000),
  update_frequency integer,
  last_updated timestamp,
  plugins_pk1 integer
);
CREATE SEQUENCE brand_association_seq;
CREATE TABLE brand_association (
  pk1 integer PRIMARY KEY,
  portal_branding_pk1 integer,
  hostname varchar(255),
  institution_roles_pk1 integer
);

-- The aliases by which a custom view or a formula names a category (gradebook_type) or a column (gradebook_main):
-- a category's removal (GradebookTypeDAO) and a column that can no longer be scored (CumulativeGradingFormulaDAO)
-- delete them.
CREATE SEQUENCE gb_custom_view_alias_seq;
CREATE TABLE gb_custom_view_alias (
  pk1 integer PRIMARY KEY,
  gradebook_custom_view_pk1 integer,
  gradebook_type_pk1 integer
);
CREATE SEQUENCE gradebook_formula_alias_seq;
CREATE TABLE gradebook_formula_alias (
  pk1 integer PRIMARY KEY,
  gradebook_formula_pk1 integer,
  gradebook_main_pk1 integer,
  gradebook_type_pk1 integer
);

-- DefaultGradingSchema (@Table gradebook_default_translator, the columns of BaseGradingSchema): the system's default
-- grading schema, a single row that GradingSchemaManagerImpl reads and retitles; its symbols
-- (DefaultGradingSchemaSymbol) are replaced as a whole.
CREATE SEQUENCE gradebook_default_translator_seq START 2;
CREATE TABLE gradebook_default_translator (
  pk1 integer PRIMARY KEY,
  title varchar(1000),
  scale_type varchar(64),
  table_ind char(1),
  percentage_ind char(1),
  numeric_ind char(1)
);
INSERT INTO gradebook_default_translator (pk1, title, scale_type, table_ind, percentage_ind, numeric_ind)
VALUES (1, 'Letter', 'T', 'Y', 'Y', 'N');
CREATE SEQUENCE gradebook_default_symbol_seq;
CREATE TABLE gradebook_default_symbol (
  pk1 integer PRIMARY KEY,
  symbol varchar(1000),
  lower_bound double precision,
  upper_bound double precision,
  absolute_translation double precision
);

-- AttributeListDbMap (a list's column set by handle: its default one and the customized copy), its columns
-- (AttributeListColumnDefinitionDbMap) and the permanent columns of a default set (PermanentColumnDefinitionDbMap).
CREATE SEQUENCE attribute_list_column_set_seq;
CREATE TABLE attribute_list_column_set (
  pk1 integer PRIMARY KEY,
  entity_datatype varchar(255),
  handle varchar(255),
  customizable char(1) DEFAULT 'N' NOT NULL,
  type varchar(32)
);
CREATE SEQUENCE attribute_list_column_seq;
CREATE TABLE attribute_list_column (
  pk1 integer PRIMARY KEY,
  attr_list_col_set_pk1 integer NOT NULL,
  attribute_name varchar(255),
  attribute_datatype varchar(255),
  permanent char(1) DEFAULT 'N' NOT NULL,
  sortable char(1) DEFAULT 'N' NOT NULL,
  initial_sort char(1) DEFAULT 'N' NOT NULL,
  reference char(1) DEFAULT 'N' NOT NULL,
  position integer,
  label varchar(1000),
  lock_type varchar(32)
);
CREATE SEQUENCE attribute_list_perm_column_seq;
CREATE TABLE attribute_list_perm_column (
  pk1 integer PRIMARY KEY,
  attr_list_col_set_pk1 integer NOT NULL,
  attribute_name varchar(255),
  attribute_datatype varchar(255),
  reference char(1) DEFAULT 'N' NOT NULL
);
