/* Stand-in for the maker's correlation library: Correlations, which loads the right objects of
 * correlations that name an object of another repository. */
package com.evmefen.correlation;

import org.apache.log4j.Logger;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.LoginContext;
import com.evmefen.wa.util.SessionPool;

public class Correlations
{
    static final Logger log = Logger.getLogger(Correlations.class);

    private Correlations()
    {
    }

    /**
     * For each indirect correlation without a right object, finds the object by uuid through the
     * session pool of its repository in the login context. The pooled session is given back
     * once the object is found; the object keeps using it. A correlation whose repository or
     * object cannot be found keeps a null right object; the last such error is thrown after all
     * others were tried.
     */
    public static void loadIndirectObjects(Correlation[] corrs, LoginContext loginContext) throws Exception
    {
        if (corrs == null)
            return;
        Exception last = null;
        for (Correlation c : corrs)
        {
            if (c == null || c.getRightObject() != null || !c.isIndirect())
                continue;
            try
            {
                if (loginContext == null)
                    throw new Exception("no login context for repository " + c.getIndirectRepositoryId());
                SessionPool pool = loginContext.getSessionPool(c.getIndirectRepositoryId());
                if (pool == null)
                    throw new Exception("no session pool for repository " + c.getIndirectRepositoryId());
                EomDbHelper dbh = pool.acquireEomDbHelper();
                try
                {
                    EomDbObject o = dbh.getEomDb().getEomDbObjectByUuid(c.getIndirectUuid());
                    if (o == null)
                        throw new Exception("object " + c.getIndirectUuid() + " not found in repository "
                                + c.getIndirectRepositoryId());
                    c.setRightObject(o);
                }
                finally
                {
                    pool.releaseEomDbHelper(dbh);
                }
            }
            catch (Exception ex)
            {
                log.error("indirect correlation: " + ex);
                last = ex;
            }
        }
        if (last != null)
            throw last;
    }
}
