/*
 * Loads ContentUser rows through the SimpleDAO support map. It can load one row by membership and
 * content id. It can also load a list of hidden rows for one membership whose content sits under a
 * given parent, which needs a join to the content table.
 */
package blackboard.persist.content;

import blackboard.data.content.ContentUser;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

public class ContentUserDAO extends SimpleDAO<ContentUser>
{
  public ContentUserDAO()
  {
    super(ContentUser.class);
  }

  /**
   * The two where clauses are combined, so only the row for that exact membership and content pair
   * matches.
   */
  public ContentUser loadByMembershipAndContentId(final Id membershipId, final Id contentId)
    throws KeyNotFoundException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("membershipId", membershipId);
    query.addWhere("contentId", contentId);
    return getDAOSupport().load(query);
  }

  /**
   * 
   * @param membershipId courseMembershipId
   * @param parentContentId id of the parent content
   * @return List<ContentUser> where hidden is true and content.parentId = given parentId and
   *         membershipId = given membershipId
   */
  public List<ContentUser> loadHiddenByMembershipIdAndParentContentId(final Id membershipId,
      final Id parentContentId)
  {
    // The ContentUser table gets the alias cu and the content table gets c, joined where c.id
    // equals cu.contentId.
    final SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "cu");
    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id",
        "contentId", false);

    final Criteria c = query.getCriteria();
    // ParentId is resolved against the c alias. membershipId and hidden use the default builder,
    // so they are resolved against the ContentUser map.
    c.add(c.createBuilder("c").equal("ParentId", parentContentId));
    c.add(c.createBuilder().equal("membershipId", membershipId));
    c.add(c.createBuilder().equal("hidden", Boolean.TRUE));

    return getDAOSupport().loadList(query);

  }

}
