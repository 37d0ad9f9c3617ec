package com.evmefen.wa.graph;

/**
 * A node of a singly linked list (Ll).
 */
public class Ln {
	public Ln next;
	public Object obj;

	public Ln(Object obj) {
		this.obj = obj;
	}
}
