/*
 * Checked exception with an optional message and no state of its own.
 */
package elnetor;

class QueuedInfoException extends Exception
{
  QueuedInfoException()
  { super(); }

  QueuedInfoException(String s)
  { super(s); }
}
