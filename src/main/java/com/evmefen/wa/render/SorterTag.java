/*
 * Implemented by tags that accept a sort specification string from SortTag.
 */
package com.evmefen.wa.render;

interface SorterTag {
  
  void sort(String sortSpec) throws Exception;
  
}
