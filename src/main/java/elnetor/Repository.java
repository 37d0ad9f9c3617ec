/*
 * Represents one named repository. It holds the session pool parameters, builds the SessionPool in
 * init and destroys it in destroy, and lends EomDbHelper instances from that pool. Repository and
 * database IDs are fetched lazily through an ORB from the pool's ORB pool and then cached. URIs
 * are rewritten by the first matching prefix map.
 */
package elnetor;

import EOM.RepositoryHelper;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.OrbPool;
import com.evmefen.wa.util.SessionPool;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

public class Repository
{
  public static final class PrefixMap
  {
    /**
     * A URI starting with in gets that prefix replaced by out.
     */
    final String in,out;

    public PrefixMap(String in,String out)
    { this.in=in; this.out=out; }
  }

  static final Logger log=Logger.getLogger(Repository.class);

  private String name;

  boolean useFormatsLocationURI;
  PrefixMap[] prefixMaps;

  /**
   * Must be filled in before init, which builds the pool from these parameters.
   */
  SessionPool.Params params=new SessionPool.Params();
  
  private SessionPool sessionPool;

  private String databaseId;
  private String repositoryId;

  public Repository(String name)
  { this.name=name; }

  public String getName()
  { return name; }

  public String getDatabaseId() throws Exception
  {
    if(databaseId==null)
      fillEomIds();
    return databaseId;
  }

  public String getRepositoryId() throws Exception
  {
    if(repositoryId==null)
      fillEomIds();
    return repositoryId;
  }

  /**
   * Needs init to have run; the ORB is released even when the lookup fails. Both IDs are assigned
   * only after both reads succeed, so a failure leaves them null and the next getter tries again.
   */
  private void fillEomIds() throws Exception
  {
    OrbPool op=sessionPool.getOrbPool();
    ORB orb=op.acquireORB();
    try
    {
      OrbHelper orbh=new OrbHelper(orb);
      EOM.Repository rep=RepositoryHelper.narrow(orbh.resolveNamingPath(params.repositoryBindingPath));
      repositoryId=rep.get_property("System/RepositoryId");
      databaseId=rep.get_property("System/DatabaseId");
    }
    finally
    {
      op.releaseORB(orb);
    }
  }

  SessionPool getSessionPool()
  { return sessionPool; }

  void init()
  { sessionPool=new SessionPool(params); sessionPool.setApplicationName("elnetor"); }

  /**
   * The field is cleared, so a second call does nothing.
   */
  void destroy()
  {
    if(sessionPool!=null)
    {
      log.debug("session pool destroy...");
      sessionPool.destroy();
    }
    sessionPool=null;
  }

  /**
   * Needs init; each acquired helper is handed back through releaseEomDbHelper.
   */
  public EomDbHelper acquireEomDbHelper()
  { return sessionPool.acquireEomDbHelper(); }

  public void releaseEomDbHelper(EomDbHelper dbh)
  { sessionPool.releaseEomDbHelper(dbh); }

  /**
   * Maps are tried in array order and the first match wins. With ("eom:/a","x") before
   * ("eom:/a/b","y"), "eom:/a/b/c" becomes "x/b/c".
   */
  public String mapURI(String uri)
  {
    if(prefixMaps!=null)
      for(int j=0;j<prefixMaps.length;j++)
      {
        PrefixMap m=prefixMaps[j];
        if(uri.startsWith(m.in))
          return m.out+uri.substring(m.in.length());
      }
    return uri;
  }

  public boolean getUseFormatsLocationURI()
  { return useFormatsLocationURI; }
}
