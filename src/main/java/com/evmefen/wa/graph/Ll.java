package com.evmefen.wa.graph;

/**
 * A singly linked list of Ln nodes. add appends, so the list keeps the order of insertion.
 */
public class Ll {
	public Ln first;
	Ln last;

	public Ll() {
	}

	/** Appends n at the end of the list. */
	public void add(Ln n) {
		n.next = null;
		if(first == null) {
			first = n;
		}
		else {
			last.next = n;
		}
		last = n;
	}
}
