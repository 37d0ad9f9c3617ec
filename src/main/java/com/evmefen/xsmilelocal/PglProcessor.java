package com.evmefen.xsmilelocal;

import EOM.DuplicatedName;
import EOM.File;
import EOM.FileSystemAdmin;
import EOM.FileVersion;
import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.RelationshipAdmin;
import EOM._Object;

import com.evmefen.print.PglContentImpl;
import com.evmefen.print.PglImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Process a pgl file, creating and linking the files it references
 */
class PglProcessor
{

	public static final Logger log = Logger.getLogger("pglProcessor");



	EomDb db;
	_Object pglobj;
	String pglpath;
	
	StringBuffer sb;
	FileSystemAdmin fsa;
	RelationshipAdmin rela;

	String path;

	PglProcessor(EomDb db, _Object pglobj, String pglpath, StringBuffer sb) throws Exception
	{
		this.db = db;
		this.pglobj = pglobj;
		this.pglpath = pglpath;
		this.sb = sb;
	}

	/**
	 * Create a file for the given href, using a name not yet taken in its folder, and link it to the pgl
	 */
	void createObject(String href) throws Exception
	{
		fsa = db.getFileSystemAdmin();
		rela = db.getRelationshipAdmin();

		// Get the "li" link name parameter
		URI uri = new URI(href);
		String linkName = uri.getQueryParam("li");

		// Build a usable path
		path = uri.getPath();
		if (path.length() > 0)
		{
			String basename = Util.getBaseName(Util.getName(path));
			String ext = Util.getExt(Util.getName(path));

			// Initial file name
			String filename = basename + ext;

			// Get the folder path
			String folderpath = Util.getFolderPath(path);

			// Try to get the folder
			Folder folder;
			try
			{
				folder = FolderHelper.narrow(fsa.get_object_with_uri(folderpath));
			}
			catch (Exception ex)
			{
				// Any lookup failure falls back to the folder beside the pgl.
				folder = null;
			}

			// No folder then use the default folder next to the pgl
			if (folder == null)
			{
				folderpath = pglpath + ".files";
				folder = FolderHelper.narrow(fsa.obtain_object_with_uri(folderpath + "?type=EOM::Folder"));
			}

			// Create the file
			File file = null;
			// Retry until the folder accepts a name. Each clash replaces the whole name with the
			// base name, a dash and two random capitals, so "photo.jpg" becomes for example
			// "photo-QK.jpg".
			for (;;)
			{
				try 
				{
					file = folder.create_file(filename, null);
					break;
				}
				catch (DuplicatedName ex) 
				{
					// This local buffer shadows the output field sb, so renaming never writes into
					// the export.
					StringBuffer sb = new StringBuffer();
					sb.append(basename);
					sb.append('-');
					for (int i = 0; i < 2; i++) 
					{
						sb.append((char)('A' + Checkin.random.nextInt(26)));
					}
					sb.append(ext);
					filename = sb.toString();
				}
			}

			// Success: we have a local filename
			this.path = folderpath + '/' + filename;

			// Create a relation from the pgl to the new file
			rela.link(pglobj, "EOM::PrintPageLinks", "Xsmile::Link", true, file, "EOM::PrintPageLinked", linkName, true);
		}
	}

	void process() throws Exception
	{
		// Get the original xml
		PglImpl pgl = (PglImpl)PglImpl.create(db, pglobj, null, null, false);
		Map contents = pgl.getContentMap();

		// Get all current links
		Map links = PglImpl.getLinks(db, pglobj, null, null);

		// Write the main pgl record
		sb.append("<f main='P");
		Xml.appendXmlAttributeValue(sb, pglpath, '\'');
		sb.append("'/>");

		// Process all xml entries
		Iterator it = contents.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			String key = (String)e.getKey();
			PglContentImpl c = (PglContentImpl)e.getValue();

			// Try to get an existing link info
			PglImpl.Link link = (PglImpl.Link)links.remove(key);

			// Get the link last version
			int lastvModified = 0;
			String href = c.getHref();
			// An empty href counts as none, so no file is created and no record is written.
			if (href != null && href.length() == 0)
			{
				href = null;
			}

			// Link entry exists
			if (link != null)
			{
				FileVersion lastv = FileVersionHelper.narrow(link.obj.getFile().get_last_version());
				lastvModified = lastv.get_creation_time();
				// An existing link reuses the linked object's path, and no new file is created.
				path = link.obj.getPath();
			}

			// href exists and there is no link file
			else if (href != null)
			{
				createObject(href);
			}

			// Export entry record
			if (href != null)
			{
				URI uri = new URI(href);
				String remotePath = uri.getPath();
				String name = Util.getName(path);
				String folderPath = Util.getFolderPath(path);
				sb.append("<f path='");
				Xml.appendXmlAttributeValue(sb, remotePath, '\'');
				sb.append("' dbfolder='");
				Xml.appendXmlAttributeValue(sb, folderPath, '\'');
				sb.append("' dbname='");
				Xml.appendXmlAttributeValue(sb, name, '\'');
				// The ts attribute is written only for an existing link whose info reports a
				// nonzero size.
				if (lastvModified > 0 && link != null && link.info != null && link.info.size > 0)
				{
					sb.append("' ts='");
					sb.append(lastvModified);
				}
				sb.append("'/>");
			}
		}

		// Remove orphan links
		it = links.entrySet().iterator(); 
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			PglImpl.Link link = (PglImpl.Link)e.getValue();
			if (link != null && link.objrole != null)
			{
				link.objrole.destroy();
			}
		}
	}

}
