/*
 * Checked exception with an optional message and no state of its own.
 */
package elnetor;

public class SkipObjectException extends Exception
{
  SkipObjectException()
  { super(); }

  SkipObjectException(String s)
  { super(s); }
}
