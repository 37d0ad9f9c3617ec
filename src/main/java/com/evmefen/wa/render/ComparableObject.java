/*
 * Pairs one query result item with the Comparable values it is compared by.
 */
package com.evmefen.wa.render;

import EOM.ResultSetItem;

class ComparableObject {
	ResultSetItem  resultItem;
	Comparable[]   comparables;
}
