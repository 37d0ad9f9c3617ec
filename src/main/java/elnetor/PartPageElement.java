/*
 * Holds one named element of a part page and its placed objects, whose order PageXformTag uses as
 * placement order.
 */
package elnetor;

class PartPageElement
{
	public String partPageName = null;
	public String name = null;
	public Obj[] objects = null;

	public PartPageElement(String partPageName, String name, String styleTitle)
	{
		this.partPageName = partPageName;
		this.name = name;
	}

	public PartPageElement(String partPageName, String name)
	{
		this.partPageName = partPageName;
		this.name = name;
	}

}
