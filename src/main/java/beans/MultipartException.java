package beans;

/**
 * A multipart body that does not follow its boundary.
 */
public class MultipartException extends Exception
{
	public MultipartException(String msg)
	{
		super(msg);
	}
}
