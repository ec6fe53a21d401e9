/*
 * A named tree node with a parent link and a child list that is created on first use. Its path
 * joins the leaf names of its ancestors and itself with the delimiter, and it is cached.
 * setParent, which addChild and removeChild call, clears the cache for the whole subtree, so paths
 * stay current after a move. findChild and copy walk the children recursively.
 */
package de.garsazo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Composite implements Cloneable, Serializable {
	private String name;
	private String path;
	private List childs;
	private Composite parent;

	private void init() {
		name = "";
		parent = null;
		path = null;
		childs = null;
	}
	public Composite() {
		init();
	}

	public Composite(String name) {
		init();
		this.name = name;
	}
	/**
	 * For a root a with a child b, the path of b is a/b; subclasses can change the parts through
	 * getLeafName and getPathDelemiter.
	 */
	public String getPath() {
		if (path == null) {
			path = hasParent() ? getParent().getPath() + getPathDelemiter() + getLeafName() : getLeafName();
		}
		return path;
	}

	protected String getLeafName() {
		return getName();
	}

	/**
	 * Counts ancestors, so a root is at level 0.
	 */
	public int getLevel() {
		int count = 0;
		Composite comp = getParent();
		while (comp != null) {
			count++;
			comp = comp.getParent();
		}
		return count;
	}

	public String getPathDelemiter() {
		return "/";
	}

	/**
	 * The clone keeps the original's parent reference but gets a new child list, filled with
	 * recursive copies whose parent is the clone.
	 */
	public Composite copy() {
		Composite clone = null;
		try {
			clone = (Composite) clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone not supported", e);
		}
		clone.childs = new ArrayList();
		Iterator iter = getChildIterator();
		while (iter.hasNext()) {
			Composite childCopy = ((Composite) iter.next()).copy();
			clone.addChild(childCopy);
		}
		return clone;
	}

	public Composite getParent() {
		return parent;
	}

	public void setParent(Composite parent) {
		this.parent = parent;
		resetPath();
	}

	private void resetPath() {
		path = null;
		ListIterator childIterator = getChildIterator();
		while (childIterator.hasNext()) {
			Composite child = (Composite) childIterator.next();
			child.resetPath();
		}
	}

	public boolean hasParent() {
		return parent != null;
	}
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getPath()).append("\n\r");
		Iterator iter = getChildIterator();
		while (iter.hasNext()) {
			buffer.append(iter.next().toString());
		}
		return buffer.toString();
	}
	public ListIterator getChildIterator() {
		return getChildren().listIterator();
	}

	public String getName() {
		return name;
	}

	public void setName(String str) {
		name = str;
	}

	public void addChild(Composite comp) {
		getChildren().add(comp);
		comp.setParent(this);
	}

	/**
	 * Removes comp from its own parent's list, whichever node this is; if comp is not in that
	 * list, indexOf gives -1 and remove throws.
	 */
	public void removeChild(Composite comp) {
		Composite parent = comp.getParent();
		if (parent != null) {
			parent.getChildren().remove(parent.getChildren().indexOf(comp));
		}
		comp.setParent(null);
	}

	public void addChild(Composite comp, int index) {
		getChildren().add(index, comp);
		comp.setParent(this);
	}

	/**
	 * A path starting with the delimiter is taken relative to this node, so /b on node a becomes
	 * a/b. The search is depth-first and returns the first match, or null if none matches.
	 */
	public Composite findChild(String path) {
		if (path.startsWith(getPathDelemiter())) {
			path = getPath() + path;
		}
		if (getPath().equals(path)) {
			return this;
		}
		Iterator iter = getChildIterator();
		while (iter.hasNext()) {
			Composite found = ((Composite) iter.next()).findChild(path);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public int getChildrenSize() {
		return getChildren().size();
	}

	/**
	 * Counts the parent's children that share this node's name, itself included; a root returns 0.
	 */
	public int getSiblingSize() {
		int i = 0;
		if (hasParent()) {
			Iterator iter = getParent().getChildIterator();
			while (iter.hasNext()) {
				if (((Composite) iter.next()).getName().equals(getName())) {
					i++;
				}
			}
		}
		return i;
	}

	public boolean isLeaf() {
		return getChildren().size() == 0;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public Composite getRoot() {
		if (isRoot()) {
			return this;
		}
		else {
			return getParent().getRoot();
		}
	}

	public List getChildren() {
		if (childs == null) {
			childs = new ArrayList();
		}
		return childs;
	}

}
