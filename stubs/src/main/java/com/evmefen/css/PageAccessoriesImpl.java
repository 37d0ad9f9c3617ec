/* Stand-in for the maker's CSS library: PageAccessoriesImpl, the page accessories configuration
 * file read from the repository (/SysConfig/pageAccessories.cfg by default). */
package com.evmefen.css;

import java.util.HashMap;
import java.util.Map;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

/**
 * Page accessories file:
 * <pre>
 * &lt;pageAccessories&gt;
 *   &lt;standardStyles href="/SysConfig/standardStyles.csl"/&gt;
 *   &lt;colors&gt;
 *     &lt;color name="Brand Red" web="#c00000"/&gt;
 *     &lt;color name="Ink Blue" cmyk="100,60,0,10"/&gt;        (percent)
 *   &lt;/colors&gt;
 *   &lt;fonts&gt;&lt;font name="Utopia" family="Georgia, serif"/&gt;&lt;/fonts&gt;
 *   &lt;properties&gt;&lt;property name="-eom-indent" web="text-indent"/&gt;&lt;property name="-eom-hyphenate" web=""/&gt;&lt;/properties&gt;
 * &lt;/pageAccessories&gt;
 * </pre>
 * Colour and font names are matched without regard to case.
 */
public class PageAccessoriesImpl implements PageAccessories
{
    private String standardStylesCsl;
    private final Map<String, String> colors = new HashMap<String, String>();
    private final Map<String, String> fonts = new HashMap<String, String>();
    private final Map<String, String> properties = new HashMap<String, String>();

    public PageAccessoriesImpl()
    {
    }

    /** Loads the file at the repository path; throws when it is missing or not well-formed. */
    public void load(String path, EomDb db) throws Exception
    {
        byte[] buf = db.getContentByPath(path);
        if (buf == null)
            throw new Exception("page accessories not found: " + path);
        Property root = Property.parse(buf);
        Property p = root.getProperty("standardStyles");
        if (p != null && p.getAttribute("href") != null && p.getAttribute("href").trim().length() > 0)
            standardStylesCsl = p.getAttribute("href").trim();
        if ((p = root.getProperty("colors")) != null)
            for (Property c : p.getProperties("color"))
            {
                String name = c.getAttribute("name");
                String web = c.getAttribute("web");
                if (web == null && c.getAttribute("cmyk") != null)
                    web = StyleConverterForWeb.cmykToRgb(c.getAttribute("cmyk"), true);
                if (name != null && web != null)
                    colors.put(name.trim().toLowerCase(), web.trim());
            }
        if ((p = root.getProperty("fonts")) != null)
            for (Property f : p.getProperties("font"))
                if (f.getAttribute("name") != null && f.getAttribute("family") != null)
                    fonts.put(f.getAttribute("name").trim().toLowerCase(), f.getAttribute("family").trim());
        if ((p = root.getProperty("properties")) != null)
            for (Property f : p.getProperties("property"))
                if (f.getAttribute("name") != null)
                {
                    String web = f.getAttribute("web");
                    properties.put(f.getAttribute("name").trim().toLowerCase(), web != null ? web.trim() : "");
                }
    }

    public String getStandardStylesCsl()
    {
        return standardStylesCsl;
    }

    public String getWebColor(String name)
    {
        return name != null ? colors.get(name.trim().toLowerCase()) : null;
    }

    public String getWebFontFamily(String name)
    {
        return name != null ? fonts.get(name.trim().toLowerCase()) : null;
    }

    public String getWebPropertyName(String name)
    {
        return name != null ? properties.get(name.trim().toLowerCase()) : null;
    }
}
