/*
 * Names a part page and looks up its elements; getPartPageElement returns the first element whose
 * name equals the argument, or null when none matches.
 */
package elnetor;

import java.util.ArrayList;

public class PartPage
{
	public String name = null;
	private ArrayList elements = new ArrayList();

	public PartPage(String name)
	{
		this.name = name;
	}

	public PartPageElement getPartPageElement(String name)
	{
		if (elements != null)
		{
			for (int j = 0; j < elements.size(); j++)
			{
				PartPageElement ppe = (PartPageElement)elements.get(j);

				if ((ppe != null) && (ppe.name.equals(name)))
				{
					return ppe;
				}
			}
		}

		return null;
	}

}
