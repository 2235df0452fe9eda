-- The keys of a session (SessionKey, SessionKeyDAO): name and value, a long value when it is over 2000 characters.
CREATE SEQUENCE session_inds_seq;
CREATE TABLE session_inds (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  ind_name VARCHAR(255),
  ind_value VARCHAR(2000),
  ind_long_value TEXT,
  sesn_session_id INTEGER
);
CREATE INDEX session_inds_session_idx ON session_inds (sesn_session_id);
-- SessionKeyDAO.removeKey / removeAllKeys (logout): the session's key of the name, all its keys when the name is null.
CREATE FUNCTION session_inds_rm(ind_name VARCHAR, sesn_session_id BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM session_inds k WHERE k.sesn_session_id = session_inds_rm.sesn_session_id
    AND (session_inds_rm.ind_name IS NULL OR k.ind_name = session_inds_rm.ind_name);
END;
$$ LANGUAGE plpgsql;
