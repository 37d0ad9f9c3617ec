/* Stand-in for the maker's print library: ProductInfo, the product (publication, output channel)
 * an object belongs to. */
package com.evmefen.print;

public interface ProductInfo
{
    /** The product name, or null when the object names none. */
    String getName();
}
