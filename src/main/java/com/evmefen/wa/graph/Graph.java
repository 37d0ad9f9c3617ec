package com.evmefen.wa.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph of vertices named by a key. Arcs go from a vertex to the vertices it depends on
 * (for publication: from a linking object to its link targets), so the post-order of dfs lists
 * the targets before the objects that link to them.
 */
public class Graph {
	final Map<String, Gal> vertices = new LinkedHashMap<String, Gal>();

	public Graph() {
	}

	/**
	 * Returns the vertex for key, creating it with obj on first use. A later call with the same key
	 * returns the same vertex and leaves its object unchanged.
	 */
	public Gal add(String key, Object obj) {
		Gal v = vertices.get(key);
		if(v == null) {
			v = new Gal(obj);
			vertices.put(key, v);
		}
		return v;
	}

	/**
	 * Every vertex once, in depth-first post-order: a vertex comes after all vertices reachable
	 * from it (except along a cycle). Roots are taken in insertion order.
	 */
	public Ll dfs() {
		Ll result = new Ll();
		for(Gal v : vertices.values()) {
			v.visited = false;
		}
		for(Gal root : vertices.values()) {
			if(root.visited) {
				continue;
			}
			// iterative, so deep link chains do not overflow the stack
			Deque<Gal> stack = new ArrayDeque<Gal>();
			Deque<Iterator<Gal>> its = new ArrayDeque<Iterator<Gal>>();
			root.visited = true;
			stack.push(root);
			its.push(root.arcs.iterator());
			while(!stack.isEmpty()) {
				Iterator<Gal> it = its.peek();
				if(it.hasNext()) {
					Gal w = it.next();
					if(!w.visited) {
						w.visited = true;
						stack.push(w);
						its.push(w.arcs.iterator());
					}
				}
				else {
					its.pop();
					result.add(new Ln(stack.pop()));
				}
			}
		}
		return result;
	}

	/**
	 * The strongly connected components (Tarjan), as an Ll whose nodes hold an Ll of Gv each.
	 * Components come in reverse topological order: a component comes after those it reaches.
	 */
	public Ll dfsSCC() {
		Ll result = new Ll();
		for(Gal v : vertices.values()) {
			v.index = -1;
			v.onStack = false;
		}
		int[] counter = new int[1];
		Deque<Gal> sccStack = new ArrayDeque<Gal>();
		for(Gal root : vertices.values()) {
			if(root.index < 0) {
				strongConnect(root, counter, sccStack, result);
			}
		}
		return result;
	}

	private void strongConnect(Gal root, int[] counter, Deque<Gal> sccStack, Ll result) {
		Deque<Gal> callStack = new ArrayDeque<Gal>();
		Deque<Iterator<Gal>> its = new ArrayDeque<Iterator<Gal>>();
		visit(root, counter, sccStack);
		callStack.push(root);
		its.push(root.arcs.iterator());
		while(!callStack.isEmpty()) {
			Gal v = callStack.peek();
			Iterator<Gal> it = its.peek();
			if(it.hasNext()) {
				Gal w = it.next();
				if(w.index < 0) {
					visit(w, counter, sccStack);
					callStack.push(w);
					its.push(w.arcs.iterator());
				}
				else if(w.onStack) {
					v.lowlink = Math.min(v.lowlink, w.index);
				}
			}
			else {
				callStack.pop();
				its.pop();
				if(v.lowlink == v.index) {
					Ll scc = new Ll();
					List<Gal> members = new ArrayList<Gal>();
					Gal w;
					do {
						w = sccStack.pop();
						w.onStack = false;
						members.add(w);
					}
					while(w != v);
					for(int i = members.size() - 1; i >= 0; i--) {
						scc.add(new Ln(members.get(i)));
					}
					result.add(new Ln(scc));
				}
				Gal parent = callStack.peek();
				if(parent != null) {
					parent.lowlink = Math.min(parent.lowlink, v.lowlink);
				}
			}
		}
	}

	private static void visit(Gal v, int[] counter, Deque<Gal> sccStack) {
		v.index = counter[0];
		v.lowlink = counter[0];
		counter[0]++;
		sccStack.push(v);
		v.onStack = true;
	}
}
