package com.evmefen.xsmilelocal;

class Util
{
	/**
	 * Return the path of the containing folder
	 */
	static String getFolderPath(String path)
	{
		int islash = path.lastIndexOf('/');
		if (islash >= 0)
		{
			return path.substring(0, islash);
		}
		else
		{
			return "";
		}

	}

	/**
	 * Return the file name without extension
	 */
	static String getBaseName(String path)
	{
		int islash = path.lastIndexOf('/');
		int idot = path.lastIndexOf('.');
		// A dot right after the last slash starts the name rather than an extension, so ".profile"
		// stays whole.
		if (idot > islash + 1)
		{
			return path.substring(islash + 1, idot);
		}
		else
		{
			return path.substring(islash + 1);
		}
	}

	static String getName(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Get extension from the given name
	 */
	static String getExt(String name)
	{
		int i;
		// A leading or trailing dot yields no extension. "a.JPG" gives ".JPG", keeping its case.
		if ((i = name.lastIndexOf('.')) > 0 && i + 1 < name.length())
		{
			return name.substring(i);
		}
		else
		{
			return "";
		}
	}

	static boolean isPgl(String path)
	{
		String name = getName(path);
		String ext = getExt(name);
		return ext.equalsIgnoreCase(".pgl");
	}

	static boolean isXml(String path)
	{
		String name = getName(path);
		String ext = getExt(name);
		return ext.equalsIgnoreCase(".xml");
	}

	/**
	 * Return true if the difference between the given dates is in the range [-1000, 1000] 
	 */
	static boolean within1000(long a, long b)
	{
		// The difference is kept as a long for the range test.
		long delta = a - b;
		return (delta >= -1000 && delta <= 1000);
	}

}
