/*
 * Holds a search query plus a chosen value and a cached last id and query, and tests chat names
 * against the query; setValue resets the cache, and matches only searches when isEmpty finds
 * something set.
 */
package unnamed;

public final class AccountSearch
{
  public Object value = null;
  private long lastId = -1L;
  private String lastQuery = null;
  public String query = null;

  public void setValue(Object obj)
  {
    this.lastQuery = null;
    this.lastId = -1L;
    this.value = obj;
  }

  public static boolean isEmpty(AccountSearch accountsearch)
  {
    // A null search or one with all four fields unset counts as empty.
    if ((accountsearch == null) || ((TextUtil.isEmpty(accountsearch.query)) && (accountsearch.value == null) && (accountsearch.lastId == -1L)
      && (TextUtil.isEmpty(accountsearch.lastQuery)))
    		)
    {
      return true;
    }
    return false;
  }
  

  public static boolean matches(AccountSearch accountsearch, String chatname, boolean flag)
  {
    // An empty search matches every name.
    if (isEmpty(accountsearch))
      return true;
    int j = -1;
    String query = accountsearch.query;

    do
    {
      // Each pass searches from just after the previous hit, e.g. query "an" in "Joan Anne" with
      // flag set: the hit at 2 follows 'o' so it is skipped, and the hit at 5 follows a space so
      // it matches.
      if ((j = TextUtil.indexOfIgnoreCase(chatname, query, j + 1)) < 0)
      {
        return false;
      }
      if (j == 0)
      {
        return true;
      }

      // with word matching, only accept hits at the start of a word
      int k = j - 1;
      if ((!flag) || (query.startsWith(" ")) || (chatname.charAt(k) == ' '))
      {
        return true;
      }
    } while (j >= 0);
    return false;
  }
}
