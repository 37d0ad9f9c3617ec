/*
 * Holds an automatic page zone's settings; PageXformTag treats maxObjects as a zone-wide cap, with
 * zero meaning none.
 */
package elnetor;

class PageZone
{
    public String name;
    public String metadataPageZonePredicate;
    public int maxObjects;
    public SortKey[] sortKeys;
    public Destination.AutomaticPage page;
    
    public PageZone(Destination.AutomaticPage page)
    {
        this.page = page;
    }

}
