package com.evmefen.wa.graph;

/**
 * A vertex of a Graph. obj is the caller's object, key the name it was added with.
 */
public class Gv {
	public Object obj;
	public String key;

	// bookkeeping of the depth-first searches
	int index = -1;
	int lowlink;
	boolean onStack;
	boolean visited;

	public Gv(String key, Object obj) {
		this.key = key;
		this.obj = obj;
	}
}
