/* Stand-in for the maker's site-configuration library: SiteConfig, the site configuration file
 * (/SysConfig/siteConfig.cfg by default) as seen by one user. */
package com.evmefen.siteconfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The site configuration:
 * <pre>
 * &lt;siteConfig&gt;
 *   &lt;outputChannels&gt;
 *     &lt;channel name="web"&gt;
 *       &lt;editions&gt;&lt;edition name="A"/&gt;&lt;/editions&gt;
 *       &lt;css href="/SysConfig/css/web.css" title="Web"/&gt;            (any template)
 *       &lt;templates&gt;
 *         &lt;template name="article"&gt;&lt;css href="..." title="..." display="none"/&gt;&lt;/template&gt;
 *       &lt;/templates&gt;
 *     &lt;/channel&gt;
 *   &lt;/outputChannels&gt;
 *   &lt;workFolders&gt; &lt;workFolder name=".." dir=".." pageAccessories=".."&gt;..&lt;/workFolder&gt; &lt;/workFolders&gt;
 *   &lt;users&gt; &lt;user name="bob"&gt;&lt;outputChannels&gt;..&lt;/outputChannels&gt;&lt;/user&gt; &lt;/users&gt;
 * &lt;/siteConfig&gt;
 * </pre>
 * A user element with its own outputChannels replaces the site's channels for that user.
 */
public class SiteConfig
{
    private final Property[] channels;
    private final List<WorkFolder> workFolders = new ArrayList<WorkFolder>();

    public SiteConfig(Property root, String userName)
    {
        Property och = root.getProperty("outputChannels");
        Property users = root.getProperty("users");
        if (users != null && userName != null)
            for (Property u : users.getProperties("user"))
                if (userName.equals(u.getAttribute("name")) && u.getProperty("outputChannels") != null)
                {
                    och = u.getProperty("outputChannels");
                    break;
                }
        channels = och != null ? och.getProperties("channel") : new Property[0];
        Property wfs = root.getProperty("workFolders");
        if (wfs != null)
            addWorkFolders(wfs, null);
    }

    private void addWorkFolders(Property p, WorkFolder parent)
    {
        for (Property c : p.getProperties("workFolder"))
        {
            WorkFolder wf = new WorkFolder(c, parent);
            workFolders.add(wf);
            addWorkFolders(c, wf);
        }
    }

    /** The output channels (channel elements, with a name attribute); never null. */
    public Property[] getOutputChannels()
    {
        return channels.clone();
    }

    /** The channel of that name, or null. */
    public Property getOutputChannel(String name)
    {
        if (name != null)
            for (Property c : channels)
                if (name.equals(c.getAttribute("name")))
                    return c;
        return null;
    }

    /**
     * The template names configured for the channel, in file order; for a null channel those of
     * all channels. Null when there are none.
     */
    public String[] getTemplatesByChannel(String channel)
    {
        Set<String> names = new LinkedHashSet<String>();
        for (Property c : channels)
        {
            if (channel != null && !channel.equals(c.getAttribute("name")))
                continue;
            Property t = c.getProperty("templates");
            if (t != null)
                for (Property tp : t.getProperties("template"))
                    if (tp.getAttribute("name") != null)
                        names.add(tp.getAttribute("name"));
        }
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    /**
     * The stylesheets (css elements with href, title and display) for a channel and template: those
     * of the template when it has any, else the channel's own. Null when there are none.
     */
    public Property[] getCssStylesheets(String channel, String template)
    {
        Property c = getOutputChannel(channel);
        if (c == null)
            return null;
        Property t = c.getProperty("templates");
        if (t != null && template != null)
            for (Property tp : t.getProperties("template"))
                if (template.equals(tp.getAttribute("name")))
                {
                    Property[] css = tp.getProperties("css");
                    if (css.length > 0)
                        return css;
                }
        Property[] css = c.getProperties("css");
        return css.length > 0 ? css : null;
    }

    /** The work folder with that name path ("News/Sport"), or null. */
    public WorkFolder getWorkFolder(String namePath)
    {
        if (namePath == null)
            return null;
        while (namePath.startsWith("/"))
            namePath = namePath.substring(1);
        for (WorkFolder wf : workFolders)
            if (wf.getNamePath().equals(namePath))
                return wf;
        return null;
    }

    /**
     * The work folder whose dir holds the repository path (a file or folder path), the deepest one
     * when several do; null when none does.
     */
    public WorkFolder getWorkFolderFromDir(String repoPath)
    {
        if (repoPath == null)
            return null;
        WorkFolder best = null;
        int bestLen = -1;
        for (WorkFolder wf : workFolders)
        {
            String dir = wf.getDir();
            if (dir == null)
                continue;
            boolean in = dir.equals("/") || repoPath.equals(dir) || repoPath.startsWith(dir + '/');
            if (in && dir.length() > bestLen)
            {
                best = wf;
                bestLen = dir.length();
            }
        }
        return best;
    }
}
