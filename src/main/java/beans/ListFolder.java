/*
 * Lists the entries of an EOM folder in pages, optionally sorted, and hands them out as EomObject
 * wrappers. An Items keeps the first segment of entries and the server iterator from one listing.
 * item reads entries by index and ListBlock enumerates a range, and both refill the same shared
 * holder from the iterator. ListFolder owns one Items at a time and destroys the previous iterator
 * before each new listing. getListFolderSis caches ListFolder instances per id in the session
 * data, so repeated page requests reuse one listing.
 */
package beans;

import EOM.Folder;
import EOM.IndexOutOfBounds;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.RepositoryAdmin;
import EOM.RepositoryAdminHelper;
import EOM.Session;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

import web.EomObject;
import web.SessionData;

public class ListFolder
{
	static final boolean TRACE = false;
	static final Logger log = Logger.getLogger("lf");
	/**
	 * Whitelist of accepted sort field names; serialise drops any name not in it.
	 */
	static final Map sortFieldMap = new HashMap();
	/**
	 * Set only by the session constructor. When present, sorted listings are requested through it
	 * by folder URI instead of from the folder.
	 */
	RepositoryAdmin ra;

	static
	{
		sortFieldMap.put("created", "created");
		sortFieldMap.put("modified", "modified");
		sortFieldMap.put("name", "name");
		sortFieldMap.put("type", "type");
	}

	/**
	 * itstart and itend bound the slice currently held in hh: entries itstart up to itend of the
	 * listing sit at hh.value[0] onward, and item reads and refills that slice.
	 */
	public class Items
	{
		final static int seglen = 20;
		ObjectItemsHolder hh = new ObjectItemsHolder();
		ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
		int start, end;
		int itstart, itend;
		int count;
		int size;
		boolean firstTime = true;
		final int firstBlockLen = 20;

		public Items(EomObject o, String sort_info) throws Exception
		{
			String uri = null;
			if (sort_info != null)
			{
				StringBuffer sb = new StringBuffer();
				String path;
				// The sort query is the folder's eomfs URI plus "?sort=", e.g.
				// "*?sort=name+created&descending" when there is no repository admin or the URI is
				// empty.
				if (ra != null && (path = o.folder.get_uri("eomfs")) != null && path.length() > 0)
					sb.append(path);
				else
					sb.append('*');
				sb.append("?sort="); sb.append(sort_info);
				uri = sb.toString();
			}
			if (uri == null)
			{
				o.folder.list(seglen, hh, ith);
			}
			else
			{
				if (ra != null)
					ra.get_objects_with_uri(uri, seglen, hh, ith);
				else
				o.folder.list_with_uri(uri, seglen, hh, ith);
			}
			// The total size comes from the iterator when the server returned one, else from the
			// first segment alone; with neither it stays 0.
			if (ith.value != null)
				size = ith.value.get_size();
			else
			if (hh.value != null)
				size = hh.value.length;
			start = 0;
			itstart = 0;
			if (hh.value != null)
				itend = hh.value.length;
			else
				itend = 0;
			count = size;	
			end = size;
		}
		
		public int getLength()
		{
			// Reads the count of the Items held by the enclosing ListFolder.
			return items.count;
		}

		public EomObject item(int j) throws Exception
		{
			if (j >= itstart && j < itend)
				return new EomObject(items.hh.value[j - itstart]);
			
			// A miss refetches up to 20 entries starting at j. With count 45 and j 40, n is 5 and
			// the window becomes 40 to 45.
			if (j >= 0 && j < count)
			{
				int n = seglen;
				if (n > count - j)
					n = count - j;

				itstart = j;
				itend   = j;
				items.ith.value.set_current(start + itstart);
				items.ith.value.next_n(n, items.hh);
				if (items.hh.value != null)
					itend = itstart + items.hh.value.length;
			}
			
			if (j >= itstart && j < itend)
				return new EomObject(items.hh.value[j - itstart]);
			else
				return null;
		}
	}

	/**
	 * Enumerates up to count entries from offset. offset and reqcount advance as blocks are
	 * fetched, giving the next server position and the entries still owed.
	 */
	static class ListBlock implements Enumeration
	{
		Items items;
		int offset, start, end;
		int reqcount;
		int blocklen = 100;
		boolean moreToCome;

		protected ListBlock(Items items, int offset, int count) throws Exception
		{
			this.items = items;
			this.offset = offset;
			end = 0; start = 0;
			reqcount = count;
			if (blocklen > count)
				blocklen = count;
			moreToCome = items.ith.value != null;
			if (items.hh.value != null)
			{
				// The first block of a listing, or any block when no iterator exists, is served
				// from the segment already held. With 20 held, offset 5 and count 30, entries 5 to
				// 20 are returned now, reqcount drops to 15 and offset moves to 20.
				if (items.firstTime || !moreToCome)
				{
					items.firstTime = false;
					int count_ = items.hh.value.length;
					/*
					   v.--offset              v.--offset+reqcount
					   0         |             |               |count
					   |---c---s->[----i------e)----f---------]
					   |    <= reqcount      >|
					 */
					if (offset < count_)
					{
						start = offset;
						end = start + count;
						if (end > count_)
							end = count_;
						if (moreToCome)
						{
							reqcount -= (end - start);
							this.offset += (end - start);
						}
						else
						{
							reqcount = 0;
						}
					}
				}
			}
			if (start == end && moreToCome)
			{
				items.ith.value.set_current(offset);
				// next_n overwrites the holder that item reads, so item's window is emptied to
				// make it refetch.
				items.itend = items.itstart;
				// The result of next_n decides whether hasMoreElements asks the iterator again.
				moreToCome = items.ith.value.next_n(blocklen, items.hh);
				if (items.hh.value != null)
				{
					start = 0; end = start + items.hh.value.length;
					reqcount -= items.hh.value.length;
					this.offset += items.hh.value.length;
				}
			}
		}

		public boolean hasMoreElements()
		{
			if (start < end)
				return true;
			if (reqcount > 0)
			{
				// Each later fetch asks for no more than the entries still owed, capped at 100 by
				// the constructor.
				if (blocklen > reqcount)
					blocklen = reqcount;
				if (moreToCome)
				{
					// Running past the iterator's end just ends the enumeration; other errors are
					// logged and also end it.
					try {
						items.ith.value.set_current(offset);
						items.itend = items.itstart;
						moreToCome = items.ith.value.next_n(blocklen, items.hh);
						if (items.hh.value != null)
						{
							start = 0;
							end = start + items.hh.value.length;
							reqcount -= items.hh.value.length;
							offset += items.hh.value.length;
						}
					} catch (IndexOutOfBounds ex)
					{ }
					catch (Exception ex)
					{
						log.error("hasMoreElements: " + ex);
					}
				}
			}
			return start < end;
		}

		public Object nextElement() throws NoSuchElementException
		{
			if (start < end)
			{
				return new EomObject(items.hh.value[start++]);
			}
			else
				throw new NoSuchElementException("element: " + start + " not found");
		}
	}

	public EomObject folder;
	String path;
	Folder parentFolder;
	Items items;

	/**
	 * Joins known field names with '+' and adds "&descending" when the last element is Boolean
	 * false after at least one field. For example, {"name","size","created",FALSE} gives
	 * "name+created&descending". Returns null when no known field is present.
	 */
	static String serialise(Object[] sort_info)
	{
		String res = null;
		if (sort_info != null)
		{
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (int j = 0; j < sort_info.length; j++)
			{
				if (sort_info[j] instanceof String)
				{
					String s = (String)sortFieldMap.get(sort_info[j]);
					if (s != null)
					{
						if (first)
							first = false;
						else
							sb.append('+');
						sb.append(s);
					}
				}
				else
				if (!first && j == sort_info.length -1 && sort_info[j] instanceof Boolean)
				{
					if (!((Boolean)sort_info[j]).booleanValue())
					{
						sb.append('&');
						sb.append("descending");
					}
				}
			}
			if (!first)
				res = sb.toString();
		}
		return res;
	}

	public ListFolder()
	{
	}

	public ListFolder(Session ses) throws Exception
	{
		// Looks up the server's RepositoryAdmin through the session's initial references, which
		// enables URI-based sorted listings.
		this.ra = RepositoryAdminHelper.narrow(ses.resolve_initial_references("RepositoryAdmin"));
	}

	public String getFolderPath()
	{
		if (path != null)
			return path;
		else
			return folder.getPath();
	}

	public Items getItems()
	{
		return items;
	}

	public int getLength()
	{
		if (items != null)
			return items.count;
		else
			return 0;
	}


	/**
	 * Destroys the server iterator, logging any failure, and forgets the listing, so each new
	 * listing starts clean.
	 */
	public void close()
	{
		if (items != null && items.ith != null && items.ith.value != null)
		try {
			items.ith.value.destroy();
		} catch (Exception ex)
		{ log.error("iter destroy: " + ex); } 
		folder = null;
		path = null;
		parentFolder = null;
		items = null;
	}

	public Items listFolder(EomObject folder) throws Exception
	{
		return listFolder(folder, null);
	}

	public Items listFolder(EomObject folder, Object sort_info[]) throws Exception
	{
		return listFolderSis(folder, serialise(sort_info));
	}

	public Items listFolderSis(EomObject folder, String sort_info) throws Exception
	{
		close();
		this.folder = folder;
		items = new Items(folder, sort_info);
		return items;
	}

	public Items listFolder(Folder parent_folder, String pathname) throws Exception
	{
		return listFolder(parent_folder, pathname, null);
	}

	public Items listFolder(Folder parent_folder, String pathname, Object sort_info[]) throws Exception
	{
		return listFolderSis(parent_folder, pathname, serialise(sort_info));
	}

	public Items listFolderSis(Folder parent_folder, String pathname, String sort_info) throws Exception
	{
		close();
		EomObject o;
		// When the path does not resolve to a folder, null is returned and the previous listing is
		// already closed.
		if ((o = new EomObject(parent_folder, pathname, true)).folder != null)
		{
			this.parentFolder = parent_folder;
			this.path = pathname;
			folder = o;
			items = new Items(folder, sort_info);
			return items;
		}
		else
			return null;
	}

	public static ListFolder getListFolder(SessionData sdata, String id, Folder parentFolder, String path, boolean force_creation)
		throws Exception
	{
		return getListFolderSis(sdata, id, parentFolder, path, null, force_creation);
	}

	public static ListFolder getListFolder(SessionData sdata, String id, Folder parentFolder, String path, Object sort_info[], boolean force_creation)
		throws Exception
	{
		return getListFolderSis(sdata, id, parentFolder, path, serialise(sort_info), force_creation);
	}

	public static ListFolder getListFolderSis(SessionData sdata, String id, Folder parentFolder, String path, String sort_info, boolean force_creation)
		throws Exception
	{
		// Returns null when there is no session data or no parent folder to start from.
		if (sdata == null || (parentFolder == null && sdata.fsRoot == null))
			return null;

		if (parentFolder == null)
			parentFolder = sdata.fsRoot;

		ListFolder lf = null;
		// Instances are cached as session attributes under "listFolders_" plus the id, e.g.
		// "listFolders_main"; a null id gives a fresh uncached instance on every call.
		if (id != null)
			id = "listFolders_" + id;

		if (id != null)
			lf = (ListFolder)sdata.getAttribute(id);
		if (lf == null)
		{
			lf = new ListFolder(sdata.eomSession);
			if (id != null)
				sdata.setAttribute(id, lf);
		}
		// A cached listing is reused unless forced or unless the path or parent folder changed; a
		// changed sort alone does not relist.
		if (force_creation || lf.path == null ||
		   (!lf.path.equals(path) || lf.parentFolder == null || !EomObject.sameObject(lf.parentFolder, parentFolder)))
			lf.listFolderSis(parentFolder, path, sort_info);
		return lf;
	}

	public Enumeration list(int start, int count) throws Exception
	{
		if (items == null)
			return null;
		try {
			ListBlock lb = new ListBlock(items, start, count);
			// An empty range, including an offset past the end, yields null rather than an empty
			// enumeration.
			if (lb.start >= lb.end)
				return null;
			else
				return lb;
		} catch (IndexOutOfBounds ex)
		{
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return null;
	}

	public boolean eomIteratorIsValid()
	{
		return items != null && items.ith != null && items.ith.value != null;
	}
}
