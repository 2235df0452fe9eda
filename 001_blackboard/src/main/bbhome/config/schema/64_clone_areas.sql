-- Course copy of the other areas (AdminCourseCloneOperator's blog, journal, chat, file, banner, module page and
-- reconciliation operators, and CopyControlImpl's key lookup), with the conventions of 60_clone.sql: the parameters
-- CloneOperator.CloneQuery.marshallParams passes (source and target course, commit frequency, session id, for the
-- blog ones a fifth Y/N flag: journals instead of blogs) and the old and new key of every copied row in tmp_key_maps
-- under the session and the table's name in capitals (BLOGS, BLOG_ENTRY and TAB are read by loadMapping).

-- Entries, comments and read status of blogs and journals (BlogEntry, BlogEntryComment, BlogEntryUserStatus; the
-- creators and readers are course memberships), and course chat sessions (CollabSessionDbMap).
CREATE SEQUENCE blog_entry_seq;
CREATE TABLE blog_entry (
  pk1 integer PRIMARY KEY,
  blog_pk1 integer NOT NULL,
  title varchar(1000),
  description text,
  creator_user_id integer,
  anonymous_ind char(1),
  status char(1),
  creation_date timestamp,
  update_date timestamp,
  comment_modified_date timestamp,
  comment_added_date timestamp
);

CREATE SEQUENCE blog_comment_seq;
CREATE TABLE blog_comment (
  pk1 integer PRIMARY KEY,
  blog_entry_pk1 integer NOT NULL,
  description text,
  creator_user_id integer,
  anonymous_ind char(1),
  creation_date timestamp
);

CREATE SEQUENCE blog_entry_user_status_seq;
CREATE TABLE blog_entry_user_status (
  pk1 integer PRIMARY KEY,
  blog_entry_pk1 integer NOT NULL,
  course_users_pk1 integer NOT NULL,
  entry_last_seen_date timestamp,
  comment_last_seen_date timestamp
);

-- The files attached to blog and journal entries (BlogEntryFileDbMap; the file itself is a row of files), and
-- BlogEntryFile (@Table blog_entry_files_vw), which BlogEntryFileDAO reads them through with their file's details.
CREATE SEQUENCE blog_entry_files_seq;
CREATE TABLE blog_entry_files (
  pk1 integer PRIMARY KEY,
  blog_entry_pk1 integer NOT NULL,
  files_pk1 integer NOT NULL
);
CREATE VIEW blog_entry_files_vw AS
  SELECT bef.pk1, bef.blog_entry_pk1, bef.files_pk1, f.file_name, f.link_name, f.file_size, f.dtmodified
    FROM blog_entry_files bef JOIN files f ON f.pk1 = bef.files_pk1;

CREATE SEQUENCE collab_session_seq;
CREATE TABLE collab_session (
  pk1 integer PRIMARY KEY,
  title varchar(1000),
  scheduled_start_date timestamp,
  scheduled_end_date timestamp,
  is_available char(1),
  collab_tool_pk1 integer,
  crsmain_pk1 integer,
  groups_pk1 integer,
  vc_server_pk1 integer
);

-- CopyControlImpl.GetNewKeyQuery: the new key of a row the copy mapped (NULL when it was not copied).
CREATE FUNCTION get_new_key(p_table_name VARCHAR, p_old_pk1 BIGINT, p_session_id VARCHAR, OUT p_new_pk1 BIGINT) AS $$
BEGIN
  p_new_pk1 := clone_new_key(p_session_id, p_table_name, p_old_pk1);
END
$$ LANGUAGE plpgsql;

-- Blogs or journals (the flag) of the source; a group's blog only where its group was copied, with the group's copied
-- attempt. The operator then gives the graded ones their grade center columns.
CREATE FUNCTION blog_journal_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                p_session_id VARCHAR, p_journal_ind VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'BLOGS', pk1, nextval('blogs_seq') FROM blogs
   WHERE crsmain_pk1 = p_src_crsmain_pk1 AND COALESCE(journal_ind, 'N') = p_journal_ind
     AND (groups_pk1 IS NULL OR clone_new_key(p_session_id, 'GROUPS', groups_pk1) IS NOT NULL)
   ORDER BY pk1;
  INSERT INTO blogs (pk1, crsmain_pk1, groups_pk1, title, description, type, journal_ind, available_ind,
                     grading_allowed_ind, grade_handler, group_attempt_pk1, last_entry_time_update)
  SELECT k.new_pk1, p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'GROUPS', s.groups_pk1), s.title, s.description,
         s.type, s.journal_ind, s.available_ind, s.grading_allowed_ind, s.grade_handler,
         clone_new_key(p_session_id, 'GROUP_ATTEMPT', s.group_attempt_pk1), s.last_entry_time_update
    FROM blogs s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'BLOGS' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND COALESCE(s.journal_ind, 'N') = p_journal_ind;
END
$$ LANGUAGE plpgsql;

-- The entries of the copied blogs (or journals) with their comments, written by the copied memberships (the
-- operator calls it only with the exact membership copy).
CREATE FUNCTION blog_journal_entry_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                      p_session_id VARCHAR, p_journal_ind VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'BLOG_ENTRY', e.pk1, nextval('blog_entry_seq')
    FROM blog_entry e JOIN blogs b ON b.pk1 = e.blog_pk1
    JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'BLOGS' AND k.old_pk1 = b.pk1
   WHERE b.crsmain_pk1 = p_src_crsmain_pk1 AND COALESCE(b.journal_ind, 'N') = p_journal_ind
   ORDER BY e.pk1;
  INSERT INTO blog_entry (pk1, blog_pk1, title, description, creator_user_id, anonymous_ind, status, creation_date,
                          update_date, comment_modified_date, comment_added_date)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'BLOGS', s.blog_pk1), s.title, s.description,
         clone_new_key(p_session_id, 'COURSE_USERS', s.creator_user_id), s.anonymous_ind, s.status, s.creation_date,
         s.update_date, s.comment_modified_date, s.comment_added_date
    FROM blog_entry s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'BLOG_ENTRY'
                                         AND k.old_pk1 = s.pk1
   WHERE NOT EXISTS (SELECT 1 FROM blog_entry t WHERE t.pk1 = k.new_pk1);
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'BLOG_COMMENT', c.pk1, nextval('blog_comment_seq')
    FROM blog_comment c JOIN tmp_key_maps e ON e.session_id = p_session_id AND e.table_name = 'BLOG_ENTRY'
                                           AND e.old_pk1 = c.blog_entry_pk1
   WHERE NOT EXISTS (SELECT 1 FROM tmp_key_maps m WHERE m.session_id = p_session_id AND m.table_name = 'BLOG_COMMENT'
                                                    AND m.old_pk1 = c.pk1)
   ORDER BY c.pk1;
  INSERT INTO blog_comment (pk1, blog_entry_pk1, description, creator_user_id, anonymous_ind, creation_date)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'BLOG_ENTRY', s.blog_entry_pk1), s.description,
         clone_new_key(p_session_id, 'COURSE_USERS', s.creator_user_id), s.anonymous_ind, s.creation_date
    FROM blog_comment s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'BLOG_COMMENT'
                                           AND k.old_pk1 = s.pk1
   WHERE NOT EXISTS (SELECT 1 FROM blog_comment t WHERE t.pk1 = k.new_pk1);
END
$$ LANGUAGE plpgsql;

-- What the copied members have read of the copied entries.
CREATE FUNCTION blog_entry_user_status_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                          p_session_id VARCHAR, p_journal_ind VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO blog_entry_user_status (pk1, blog_entry_pk1, course_users_pk1, entry_last_seen_date,
                                      comment_last_seen_date)
  SELECT nextval('blog_entry_user_status_seq'), e.new_pk1, u.new_pk1, s.entry_last_seen_date, s.comment_last_seen_date
    FROM blog_entry_user_status s
    JOIN tmp_key_maps e ON e.session_id = p_session_id AND e.table_name = 'BLOG_ENTRY' AND e.old_pk1 = s.blog_entry_pk1
    JOIN tmp_key_maps u ON u.session_id = p_session_id AND u.table_name = 'COURSE_USERS'
                       AND u.old_pk1 = s.course_users_pk1
   WHERE NOT EXISTS (SELECT 1 FROM blog_entry_user_status t WHERE t.blog_entry_pk1 = e.new_pk1
                        AND t.course_users_pk1 = u.new_pk1)
   ORDER BY s.pk1;
END
$$ LANGUAGE plpgsql;

-- Chat sessions of the course, and of its groups where they were copied (ChatSessionCloneOperator).
CREATE FUNCTION collab_session_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                  p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COLLAB_SESSION', pk1, nextval('collab_session_seq') FROM collab_session
   WHERE crsmain_pk1 = p_src_crsmain_pk1
     AND (groups_pk1 IS NULL OR clone_new_key(p_session_id, 'GROUPS', groups_pk1) IS NOT NULL)
   ORDER BY pk1;
  INSERT INTO collab_session (pk1, title, scheduled_start_date, scheduled_end_date, is_available, collab_tool_pk1,
                              crsmain_pk1, groups_pk1, vc_server_pk1)
  SELECT k.new_pk1, s.title, s.scheduled_start_date, s.scheduled_end_date, s.is_available, s.collab_tool_pk1,
         p_tgt_crsmain_pk1, clone_new_key(p_session_id, 'GROUPS', s.groups_pk1), s.vc_server_pk1
    FROM collab_session s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'COLLAB_SESSION'
                                             AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1;
END
$$ LANGUAGE plpgsql;

-- The archives of the copied chat sessions (ChatArchiveCloneOperator; the archives' area includes the sessions').
CREATE FUNCTION collab_archive_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                  p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'COLLAB_ARCHIVE_DESCRIPTOR', a.pk1, nextval('collab_archive_descriptor_seq')
    FROM collab_archive_descriptor a
    JOIN tmp_key_maps c ON c.session_id = p_session_id AND c.table_name = 'COLLAB_SESSION'
                       AND c.old_pk1 = a.collab_session_pk1
   ORDER BY a.pk1;
  INSERT INTO collab_archive_descriptor (pk1, collab_session_pk1, create_date, end_date, title, file_size_bytes,
                                         available_ind)
  SELECT k.new_pk1, clone_new_key(p_session_id, 'COLLAB_SESSION', s.collab_session_pk1), s.create_date, s.end_date,
         s.title, s.file_size_bytes, s.available_ind
    FROM collab_archive_descriptor s JOIN tmp_key_maps k ON k.session_id = p_session_id
                                                        AND k.table_name = 'COLLAB_ARCHIVE_DESCRIPTOR' AND k.old_pk1 = s.pk1;
END
$$ LANGUAGE plpgsql;

-- Course files (FileManagerCloneOperator): a course's file records are those of its content items, so this copies
-- the records of the copied items, their links and registry entries that the content copy has not copied yet.
CREATE FUNCTION files_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                         p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  PERFORM files_ccf_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_commit_freq, p_session_id);
  PERFORM course_contents_files_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_commit_freq, p_session_id);
  PERFORM files_registries_ccf_cp(p_src_crsmain_pk1, p_tgt_crsmain_pk1, p_commit_freq, p_session_id);
END
$$ LANGUAGE plpgsql;

-- The course's banner (PageBannerCloneOperator, with the settings): the target takes the source's banner image.
CREATE FUNCTION course_banner_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                 p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE course_main t SET banner_url = s.banner_url
    FROM course_main s
   WHERE s.pk1 = p_src_crsmain_pk1 AND t.pk1 = p_tgt_crsmain_pk1 AND s.banner_url IS NOT NULL;
END
$$ LANGUAGE plpgsql;

-- Module pages (CourseModulePageManagerImpl: a tab of the course's scope, which a navigation entry's link opens):
-- copied before the navigation entries and links, which find the copies in the TAB map.
CREATE FUNCTION course_module_page_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                      p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  SELECT p_session_id, 'TAB', pk1, nextval('tab_seq') FROM tab
   WHERE crsmain_pk1 = p_src_crsmain_pk1 AND tab_scope = 'COURSE' ORDER BY pk1;
  INSERT INTO tab (pk1, label, links_label, sponsors_label, url, position, tab_scope, tab_type, enabled_ind,
                   navigation_item_handle, ext_ref, crsmain_pk1, short_name, page_header, page_header_type, title_type,
                   search_label, course_search_label, tools_label, allow_delete_ind, allow_disable_ind,
                   search_avail_ind, course_search_avail_ind, links_avail_ind, sponsors_avail_ind, tools_avail_ind,
                   restrict_to_roles_ind)
  SELECT k.new_pk1, s.label, s.links_label, s.sponsors_label, s.url, s.position, s.tab_scope, s.tab_type,
         s.enabled_ind, s.navigation_item_handle, s.ext_ref, p_tgt_crsmain_pk1, s.short_name, s.page_header,
         s.page_header_type, s.title_type, s.search_label, s.course_search_label, s.tools_label, s.allow_delete_ind,
         s.allow_disable_ind, s.search_avail_ind, s.course_search_avail_ind, s.links_avail_ind, s.sponsors_avail_ind,
         s.tools_avail_ind, s.restrict_to_roles_ind
    FROM tab s JOIN tmp_key_maps k ON k.session_id = p_session_id AND k.table_name = 'TAB' AND k.old_pk1 = s.pk1
   WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.tab_scope = 'COURSE';
END
$$ LANGUAGE plpgsql;

-- Reconciliation (ReconciliationCloneOperator: a new copy with the gradebook, before the gradebook's copy): a column
-- of the target for the same item as a column of the source (the same linkrefid, e.g. from an earlier copy) that
-- holds no grades is marked deleted, so the column the copy brings takes its place instead of standing beside it.
CREATE FUNCTION gradebook_reconcile_cp(p_src_crsmain_pk1 BIGINT, p_tgt_crsmain_pk1 BIGINT, p_commit_freq INTEGER,
                                       p_session_id VARCHAR)
RETURNS VOID AS $$
BEGIN
  UPDATE gradebook_main t SET deleted_ind = 'Y', date_modified = localtimestamp
   WHERE t.crsmain_pk1 = p_tgt_crsmain_pk1 AND COALESCE(t.deleted_ind, 'N') = 'N'
     AND EXISTS (SELECT 1 FROM gradebook_main s WHERE s.crsmain_pk1 = p_src_crsmain_pk1 AND s.linkrefid = t.linkrefid)
     AND NOT EXISTS (SELECT 1 FROM gradebook_grade g WHERE g.gradebook_main_pk1 = t.pk1);
END
$$ LANGUAGE plpgsql;
