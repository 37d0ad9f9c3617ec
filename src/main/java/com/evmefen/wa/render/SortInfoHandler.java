/*
 * SAX handler that builds the sortKeys array from a sortKeys document: each sortKey child with a
 * metadataNode, an optional type and an optional descending element becomes one SortKey. sortKeys
 * stays null when the document yields no valid key.
 */
package com.evmefen.wa.render;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SortInfoHandler  extends DefaultHandler  {
  
  // states:
  // 0 document
  // 1 sortKeys
  // 2 sortKey
  // 3 metadataNode/type/descending
  int st = 0;
  
  /**
   * Text collected since the last start tag; each startElement clears it, so a leaf element's text
   * is what remains at its end.
   */
  StringBuffer sb = new StringBuffer();
  ArrayList sortKeysAL = new ArrayList();
  SortKey sortKey = null;
  
  SortKey[] sortKeys = null;
  
  public void characters(char[] ch, int start, int length) {    
    sb.append(ch, start, length);
  }
  
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
    sb.setLength(0);
    if ( st == 0 && qName.equals("sortKeys") ) {
      sortKeysAL.clear();
    }
    else if ( st == 1 && qName.equals("sortKey") ) {
      sortKey = new SortKey();
    }
    // st is the nesting depth, so in endElement the decremented value 2 means a child of sortKey
    // and 1 the sortKey itself.
    st++;
  }

  public void endElement(String namespaceURI, String localName, String qName) {
    String s;
    st--;
    if ( st == 2 && qName.equals("metadataNode") ) {
      s = sb.toString().trim();
      if ( sortKey != null && s.length() > 0 )
        sortKey.metadataNode = sb.toString().trim();
    }
    else if ( st == 2 && qName.equals("type") ) {
      if ( sortKey != null )
        sortKey.setType(sb.toString().trim());
    }
    else if ( st == 2 && qName.equals("descending") ) {
      // Only the element's presence matters; its content is ignored.
      if ( sortKey != null )
        sortKey.ascending = false;
    }
    else if ( st == 1 && qName.equals("sortKey") ) {
      // A sortKey without a non-empty metadataNode is dropped.
      if ( sortKey != null && sortKey.metadataNode != null )
        sortKeysAL.add(sortKey);
      sortKey = null;
    }
    else if ( st == 0 && qName.equals("sortKeys") ) {
      if ( sortKeysAL.size() > 0 ) {
        sortKeys = new SortKey[sortKeysAL.size()]; 
        sortKeysAL.toArray(sortKeys);
      }
    }    
  }
}
