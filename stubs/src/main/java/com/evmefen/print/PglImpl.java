/* Stand-in for the maker's print library: PglImpl, a PGL (page layout) file stored in the
 * repository, and the EOM::PrintPageLinks relations from it to the files its frames show. */
package com.evmefen.print;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import EOM.FileHelper;
import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.RelationshipAdmin;
import EOM.Role;
import EOM._Object;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

/**
 * A PGL file is XML whose <code>content</code> elements (anywhere) are the frames:
 * <code>&lt;content id="c1" href="images/photo.jpg?li=photo1"/&gt;</code>. A frame is keyed by its
 * link name (the href's "li" parameter), else by its id, else by its href. The files are linked from
 * the PGL's role EOM::PrintPageLinks/"Xsmile::Link" to their role EOM::PrintPageLinked named by the
 * link name.
 */
public class PglImpl implements Pgl
{
    public static final String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";

    /** One existing link from a PGL to a file. */
    public static class Link
    {
        /** The linked file. */
        public EomDbObject obj;
        /** The linked file's info. */
        public ObjectInfo info;
        /** The file's end of the link (EOM::PrintPageLinked, named by the link name). */
        public Role objrole;
    }

    private final Map<String, PglContentImpl> contentMap = new LinkedHashMap<String, PglContentImpl>();

    private PglImpl(byte[] xml) throws Exception
    {
        NodeList nl = Property.parse(xml).getElement().getOwnerDocument().getElementsByTagNameNS("*", "content");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element e = (Element)nl.item(i);
            String id = e.hasAttribute("id") ? e.getAttribute("id") : null;
            String href = e.hasAttribute("href") ? e.getAttribute("href") : null;
            PglContentImpl c = new PglContentImpl(href);
            String key = c.getLinkName();
            if (key == null || key.length() == 0)
                key = id != null && id.length() > 0 ? id : href;
            if (key == null)
                key = "content" + (i + 1);
            contentMap.put(key, c);
        }
    }

    /**
     * Parses the content of the PGL object. Only pgl is used: callers pass null for the two middle
     * arguments and false for the last, whose meaning is not known.
     */
    public static Pgl create(EomDb db, _Object pgl, Object unused1, Object unused2, boolean unused3) throws Exception
    {
        return new PglImpl(FileHelper.narrow(pgl).read_all());
    }

    public Map getContentMap()
    {
        return contentMap;
    }

    /** The files linked from the PGL, by link name (values are Link). */
    public static Map getLinks(EomDb db, _Object pgl, Object unused1, Object unused2) throws Exception
    {
        Map<String, Link> links = new LinkedHashMap<String, Link>();
        RelationshipAdmin rela = db.getRelationshipAdmin();
        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
        rela.list_ex(pgl, RT_PRINT_PAGE_LINKS, "*", 0, h, ith);
        try
        {
            if (h.value != null)
                for (ObjectRoleExItem it : h.value)
                {
                    Link l = new Link();
                    l.info = it.object_item.info;
                    l.obj = new EomDbObject(db, it.object_item.reference, it.object_item.info);
                    l.objrole = it.role_item.reference;
                    links.put(it.role_item.name, l);
                }
        }
        finally
        {
            if (ith.value != null)
                ith.value.destroy();
        }
        return links;
    }
}
