package com.evmefen.wa.graph;

/**
 * A vertex of a Graph. obj is the caller's object.
 */
public class Gv {
	public Object obj;

	// bookkeeping of the depth-first searches
	int index = -1;
	int lowlink;
	boolean onStack;
	boolean visited;

	public Gv(Object obj) {
		this.obj = obj;
	}
}
