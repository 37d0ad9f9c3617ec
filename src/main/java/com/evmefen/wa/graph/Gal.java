package com.evmefen.wa.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertex with its adjacency list: the arcs from this vertex to others.
 */
public class Gal extends Gv {
	final List<Gal> arcs = new ArrayList<Gal>();

	public Gal(Object obj) {
		super(obj);
	}

	/** Adds an arc from this vertex to target; an arc already present is not added again. */
	public void add(Gal target) {
		if(target != null && !arcs.contains(target)) {
			arcs.add(target);
		}
	}
}
