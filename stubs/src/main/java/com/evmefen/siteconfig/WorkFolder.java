/* Stand-in for the maker's site-configuration library: WorkFolder, one node of the work-folder
 * tree of the site configuration. */
package com.evmefen.siteconfig;

/**
 * A work folder of the site configuration:
 * <pre>
 * &lt;workFolder name="News" dir="/Content/News" pageAccessories="/SysConfig/pageAccessories.cfg"&gt;
 *   &lt;baseFolders&gt;&lt;dir content="text/xml" workStatus="Draft"/&gt;&lt;/baseFolders&gt;
 *   &lt;workFolder name="Sport" dir="/Content/News/Sport"/&gt;
 * &lt;/workFolder&gt;
 * </pre>
 * Child properties and the pageAccessories attribute not set on a folder are inherited from its
 * parents. The name path joins the names from the top folder down with '/': "News/Sport".
 */
public class WorkFolder
{
    private final Property prop;
    private final WorkFolder parent;

    WorkFolder(Property prop, WorkFolder parent)
    {
        this.prop = prop;
        this.parent = parent;
    }

    private String getName()
    {
        String s = prop.getAttribute("name");
        return s != null ? s : "";
    }

    /** The repository folder of this work folder, without a trailing '/', or null. */
    String getDir()
    {
        String s = prop.getAttribute("dir");
        if (s == null || s.length() == 0)
            return null;
        while (s.length() > 1 && s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The names from the top work folder down to this one, joined with '/'. */
    public String getNamePath()
    {
        return parent != null ? parent.getNamePath() + '/' + getName() : getName();
    }

    /** The child property of that name on this folder, or else on the nearest parent that has it. */
    public Property getInheritedProperty(String name)
    {
        for (WorkFolder wf = this; wf != null; wf = wf.parent)
        {
            Property p = wf.prop.getProperty(name);
            if (p != null)
                return p;
        }
        return null;
    }

    /** The attribute on this folder, or else on the nearest parent that has it. */
    private String getInheritedAttribute(String name)
    {
        for (WorkFolder wf = this; wf != null; wf = wf.parent)
        {
            String s = wf.prop.getAttribute(name);
            if (s != null)
                return s;
        }
        return null;
    }

    /** Repository path of the page accessories of this work folder (inherited), or null. */
    public String getPageAccessoriesPath()
    {
        String s = getInheritedAttribute("pageAccessories");
        return s != null && s.trim().length() > 0 ? s.trim() : null;
    }
}
