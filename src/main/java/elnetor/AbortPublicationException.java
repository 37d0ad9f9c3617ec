/*
 * Unchecked exception, so methods can throw it without declaring it; each constructor passes its
 * message and cause straight to RuntimeException.
 */
package elnetor;

/**
 * Publication cannot be executed.
 */
public class AbortPublicationException extends RuntimeException
{

    public AbortPublicationException() 
    {
    	super();
    }

    public AbortPublicationException(String msg) 
    {
    	super(msg);
    }

	public AbortPublicationException(Throwable cause) 
    {
		super(cause);
    }

	/**
	 * Keeps both a message and the underlying failure, which then appears in the stack trace.
	 */
	public AbortPublicationException(String msg, Throwable cause) 
	{
		super(msg, cause);
	}
}
