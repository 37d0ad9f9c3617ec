/* Stand-in for the maker's print library: ProductInfoImpl, the product read from an object's
 * system metadata (productInfo/name). */
package com.evmefen.print;

import org.w3c.dom.Node;

import com.evmefen.wa.util.SystemMetadata;

public class ProductInfoImpl implements ProductInfo
{
    private final String name;

    public ProductInfoImpl(String name)
    {
        this.name = name;
    }

    public ProductInfoImpl(SystemMetadata smeta)
    {
        String n = null;
        if (smeta != null)
        {
            Node pi = smeta.getNode(null, "productInfo", false);
            if (pi != null)
                n = smeta.getProp(pi, "name");
        }
        name = n != null && n.trim().length() > 0 ? n.trim() : null;
    }

    public String getName()
    {
        return name;
    }
}
