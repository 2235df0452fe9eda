package blackboard.servlet.tags;

/**
 * Interface for ListTag constants
 */
public interface ListTagConstants
{
  /**
   * The request parameter name for # of results per page for collections
   */
  String RESULTS_PER_PARAM = "numResults";
  /**
   * Request parameter name for sort parameter
   */
  String SORT_PARAM = "sortBy";
  /**
   * Request parameter name for page parameter
   */
  String START_IND_PARAM = "startIndex";
  /**
   * Request parameter name for the index of the current row
   */
  String INDEX = "index";
  /**
   * Request parameter name for the collection key used in the user cache
   */
  String COLLECTION_KEY = "collectionKey";
  /**
   * Request parameter name for the indicator to refresh cache again
   */
  String REFRESH_CACHE = "useCache";

  /**
   * Default # of results to display per page (if not specified)
   */
  int DEFAULT_RESULTS_PER_PAGE = 25;
}
