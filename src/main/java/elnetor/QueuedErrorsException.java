/*
 * Checked exception with an optional message and no state of its own.
 */
package elnetor;

class QueuedErrorsException extends Exception
{
  QueuedErrorsException()
  { super(); }

  QueuedErrorsException(String s)
  { super(s); }
}
