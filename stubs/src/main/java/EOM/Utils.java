/* Stand-in for the repository server's CORBA interface (IDL module EOM): Utils, the plain Java path helpers shipped with it. */

package EOM;

import java.util.ArrayList;
import java.util.List;

public final class Utils
{
    private Utils()
    {
    }

    /** The object at absolute path absPath ("/a/b") below root; "/" or "" gives root. */
    public static FileSystemObject getObjectWithPath(Folder root, String absPath)
        throws InvalidPath, PermissionDenied, RepositoryError
    {
        List<String> parts = new ArrayList<String>();
        for (String part : absPath.split("/"))
        {
            if (part.length() > 0)
                parts.add(part);
        }
        if (parts.isEmpty())
            return root;
        return root.get_object_with_path(parts.toArray(new String[parts.size()]));
    }

    /** Components to an absolute path: [] gives "/", ["a","b"] gives "/a/b". */
    public static String pathToString(String[] path)
    {
        if (path == null || path.length == 0)
            return "/";
        StringBuilder sb = new StringBuilder();
        for (String part : path)
            sb.append('/').append(part);
        return sb.toString();
    }
}
