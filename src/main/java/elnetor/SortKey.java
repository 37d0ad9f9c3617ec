/*
 * One sort key: a metadata node, a string or integer type, and a direction. It turns raw values
 * into Comparables of that type.
 */
package elnetor;

class SortKey
{
  public String metadataNode;
  public char type='s';
  public boolean ascending=true;

  /**
   * Only the first letter counts, ignoring case: "int" or "Number" give 'i'; null, empty or
   * anything else gives 's'.
   */
  void setType(String s)
  {
    char c='s';
    if(s!=null && s.length()>0)
      c=Character.toLowerCase(s.charAt(0));
    switch(c)
    {
      case 's':
        type='s';
        break;
      case 'i':
      case 'n':
        type='i';
        break;

      default:
        type='s';
    }
  }

  /**
   * Null or empty input gives "". An integer key whose value fails to parse logs the error and
   * falls through to return the raw string.
   */
  Comparable getComparable(String s)
  {
    if(s==null || s.length()==0)
      return "";
    switch(type)
    {
      case 'i':
        try
        {
          return new Integer(s);
        }
        catch(Exception ex)
        {
          Log.logger.error("bad sort integer value: "+s);
        }

      case 's':
      default:
        return s;
    }
  }

  boolean typeIsString()
  { return type=='s'; }

  String getTypeString()
  {
    switch(type)
    {
      case 'i':
        return "integer";
      default:
        return "string";
    }
  }
}
