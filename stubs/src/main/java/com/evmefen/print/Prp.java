/* Stand-in for the maker's print library: Prp, a print plan (.prp/.prd file): the product, its
 * page grid and the editions, made of books, made of pages. */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

/**
 * A print plan file:
 * <pre>
 * &lt;prp product="daily" grid="/SysConfig/grids/tabloid.xml"&gt;
 *   &lt;edition id="A"&gt;&lt;book id="1"&gt;&lt;page id="1"/&gt;&lt;page id="2"/&gt;&lt;/book&gt;&lt;/edition&gt;
 * &lt;/prp&gt;
 * </pre>
 * A grid href without a leading '/' is taken relative to the plan's folder.
 */
public class Prp
{
    private final EomDb db;
    private final String gridHref;
    private final ProductInfo productInfo;
    private final PrxEdition[] editions;

    private Prp(EomDb db, String path, byte[] xml) throws Exception
    {
        this.db = db;
        Property root = Property.parse(xml);
        String g = root.getAttribute("grid");
        if (g != null && !g.startsWith("/") && path != null && path.lastIndexOf('/') >= 0)
            g = new java.net.URI("eom", null, path.substring(0, path.lastIndexOf('/') + 1), null)
                    .resolve(new java.net.URI(null, null, g, null)).normalize().getPath();
        gridHref = g;
        productInfo = new ProductInfoImpl(root.getAttribute("product"));
        Property[] eds = root.getProperties("edition");
        editions = new PrxEdition[eds.length];
        for (int i = 0; i < eds.length; i++)
            editions[i] = new PrxEdition(eds[i]);
    }

    /** Reads the plan at a repository path. */
    public static Prp load(EomDb db, String path) throws Exception
    {
        byte[] buf = db.getContentByPath(path);
        if (buf == null)
            throw new Exception("print plan not found: " + path);
        return new Prp(db, path, buf);
    }

    /** Repository path of the page grid file, or null. */
    public String getGridHref()
    {
        return gridHref;
    }

    public EomDb getEomDb()
    {
        return db;
    }

    public ProductInfo getProductInfo()
    {
        return productInfo;
    }

    public PrxEdition[] getEditions()
    {
        return editions.clone();
    }
}
