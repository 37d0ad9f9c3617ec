/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface CollaborationAdmin. */

package EOM;

public interface CollaborationAdmin extends org.omg.CORBA.Object
{
    Mail send_mail(MessageHeader header, String body, _Object[] attachments)
        throws PermissionDenied, RepositoryError;
}
