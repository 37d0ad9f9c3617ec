package com.evmefen.wa.graph;

/**
 * A singly linked list of Ln nodes. add appends, so the list keeps the order of insertion.
 */
public class Ll {
	public Ln first;
	Ln last;
	int size;

	public Ll() {
	}

	/** Appends n at the end of the list. */
	public void add(Ln n) {
		n.next = null;
		if(first == null) {
			first = n;
		}
		else {
			if(last == null) {
				last = first;
				while(last.next != null) {
					last = last.next;
				}
			}
			last.next = n;
		}
		last = n;
		size++;
	}

	public int size() {
		return size;
	}
}
