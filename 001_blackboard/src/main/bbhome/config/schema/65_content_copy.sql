-- Content copy and move (ContentCopier, 002 blackboard.admin.cxutil) on PostgreSQL.

-- The content tree's ancestor/descendant pairs, with the distance between them (1 for a child); an item is not its
-- own descendant (ContentCopier, CourseContentManagerImpl, MetadataDbLoaderImpl).
CREATE VIEW x_course_contents AS
  WITH RECURSIVE x (ancestor_pk1, descendant_pk1, distance) AS (
    SELECT parent_pk1, pk1, 1 FROM course_contents WHERE parent_pk1 IS NOT NULL
    UNION ALL
    SELECT x.ancestor_pk1, c.pk1, x.distance + 1 FROM x JOIN course_contents c ON c.parent_pk1 = x.descendant_pk1
  )
  SELECT ancestor_pk1, descendant_pk1, distance FROM x;

-- The old and new keys of a copy's rows under its session, table names in lower case (LoadIdMappingQuery); the copier
-- removes them when it has read them (RemoveMappingsQuery).
CREATE TABLE tmp_ccc_key_mappings (
  session_guid varchar(256) NOT NULL,
  tabname varchar(64) NOT NULL,
  old_pk1 bigint NOT NULL,
  new_pk1 bigint NOT NULL
);

-- ContentCopier.CopyContentQuery: the item src_cc_pk1 of course src_crsmain_pk1 with what is below it is copied into
-- the folder dst_cc_pk1 of course dst_crsmain_pk1, after the folder's last item, with the items' files (the copies of
-- 60_clone.sql, which work from tmp_key_maps); the keys go to tmp_ccc_key_mappings. A learning unit holds no other
-- (Lesson.acceptsType): into a learning unit or below one, the learning units of the tree are not copied, nor what is
-- below them; output_list names the items not copied (ids, blank-separated; NULL when all were). A move (update_flag 1,
-- the copier deletes the originals afterwards) takes the review marks of the target's members along to the copies.
-- No table of this schema holds alignments, so copy_alignments_flag changes nothing here.
CREATE FUNCTION course_contents_copy(src_crsmain_pk1 BIGINT, src_cc_pk1 BIGINT, dst_crsmain_pk1 BIGINT,
                                     dst_cc_pk1 BIGINT, update_flag INTEGER, copy_alignments_flag INTEGER,
                                     v_session_guid VARCHAR, OUT output_list VARCHAR)
AS $$
DECLARE
  v_in_unit BOOLEAN;
  v_position INTEGER;
BEGIN
  SELECT EXISTS (SELECT 1 FROM course_contents c
                  WHERE c.lesson_ind = 'Y' AND (c.pk1 = dst_cc_pk1 OR c.pk1 IN (SELECT x.ancestor_pk1 FROM x_course_contents x
                                                                                WHERE x.descendant_pk1 = dst_cc_pk1)))
    INTO v_in_unit;
  SELECT COALESCE(MAX(position), -1) + 1 INTO v_position FROM course_contents WHERE parent_pk1 = dst_cc_pk1;
  INSERT INTO tmp_key_maps (session_id, table_name, old_pk1, new_pk1)
  WITH RECURSIVE tree AS (
    SELECT pk1 FROM course_contents
     WHERE pk1 = src_cc_pk1 AND crsmain_pk1 = src_crsmain_pk1 AND (NOT v_in_unit OR lesson_ind IS DISTINCT FROM 'Y')
    UNION ALL
    SELECT c.pk1 FROM course_contents c JOIN tree t ON c.parent_pk1 = t.pk1
     WHERE NOT v_in_unit OR c.lesson_ind IS DISTINCT FROM 'Y'
  )
  SELECT v_session_guid, 'COURSE_CONTENTS', pk1, nextval('course_contents_seq') FROM tree ORDER BY pk1;
  INSERT INTO course_contents (pk1, dtcreated, dtmodified, crsmain_pk1, parent_pk1, title, title_color, main_data,
                               text_format_type, cnthndlr_handle, web_url, link_target_icon_url, offline_name,
                               offline_path, start_date, end_date, position, data_version, available_ind,
                               allow_guest_ind, allow_observer_ind, described_ind, folder_ind, cartridge_ind,
                               group_content_ind, lesson_ind, reviewable_ind, sample_content_ind, sequential_ind,
                               tracking_ind, new_window_ind, extended_data, view_mode, render_type)
  SELECT k.new_pk1, localtimestamp, localtimestamp, dst_crsmain_pk1,
         CASE WHEN s.pk1 = src_cc_pk1 THEN dst_cc_pk1 ELSE clone_new_key(v_session_guid, 'COURSE_CONTENTS', s.parent_pk1) END,
         s.title, s.title_color, s.main_data, s.text_format_type, s.cnthndlr_handle, s.web_url, s.link_target_icon_url,
         s.offline_name, s.offline_path, s.start_date, s.end_date,
         CASE WHEN s.pk1 = src_cc_pk1 THEN v_position ELSE s.position END, s.data_version, s.available_ind,
         s.allow_guest_ind, s.allow_observer_ind, s.described_ind, s.folder_ind, s.cartridge_ind, s.group_content_ind,
         s.lesson_ind, s.reviewable_ind, s.sample_content_ind, s.sequential_ind, s.tracking_ind, s.new_window_ind,
         s.extended_data, s.view_mode, s.render_type
    FROM course_contents s JOIN tmp_key_maps k ON k.session_id = v_session_guid AND k.table_name = 'COURSE_CONTENTS'
                                              AND k.old_pk1 = s.pk1;
  PERFORM files_ccf_cp(src_crsmain_pk1, dst_crsmain_pk1, 1, v_session_guid);
  PERFORM course_contents_files_cp(src_crsmain_pk1, dst_crsmain_pk1, 1, v_session_guid);
  PERFORM files_registries_ccf_cp(src_crsmain_pk1, dst_crsmain_pk1, 1, v_session_guid);
  IF update_flag = 1 THEN
    UPDATE course_contents_reviewed r SET course_contents_pk1 = k.new_pk1
      FROM tmp_key_maps k
     WHERE k.session_id = v_session_guid AND k.table_name = 'COURSE_CONTENTS' AND k.old_pk1 = r.course_contents_pk1
       AND EXISTS (SELECT 1 FROM course_users u WHERE u.crsmain_pk1 = dst_crsmain_pk1 AND u.users_pk1 = r.users_pk1);
  END IF;
  WITH m AS (DELETE FROM tmp_key_maps WHERE session_id = v_session_guid RETURNING table_name, old_pk1, new_pk1)
  INSERT INTO tmp_ccc_key_mappings (session_guid, tabname, old_pk1, new_pk1)
  SELECT v_session_guid, lower(table_name), old_pk1, new_pk1 FROM m;
  SELECT string_agg('_' || t.pk1 || '_1', ' ' ORDER BY t.pk1) INTO output_list
    FROM (SELECT src_cc_pk1 AS pk1 UNION ALL
          SELECT x.descendant_pk1 FROM x_course_contents x WHERE x.ancestor_pk1 = src_cc_pk1) t
   WHERE NOT EXISTS (SELECT 1 FROM tmp_ccc_key_mappings m WHERE m.session_guid = v_session_guid
                        AND m.tabname = 'course_contents' AND m.old_pk1 = t.pk1);
END
$$ LANGUAGE plpgsql;
