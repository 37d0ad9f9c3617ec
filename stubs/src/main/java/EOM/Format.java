/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Format. */

package EOM;

public interface Format extends ReadFormat, WriteFormat
{
}
