package de.garsazo.db;

import java.util.Iterator;

/**
 * Walks the backing list, or the map's values, and lazy-loads each persistent element before
 * returning it.
 */
public  class PersistentIterator implements Iterator {

	private PersistentList pList;

	private PersistentMap map;
	
	private Iterator iter;
	
	PersistentIterator(PersistentList persistentList){
		this.pList=persistentList;
		iter=this.pList.getObjects().iterator();
	}
	
	PersistentIterator(PersistentMap persistentMap){
		this.map=persistentMap;
		iter=persistentMap.getMap().values().iterator();
	}
	
	
	public boolean hasNext() {
		return iter.hasNext();
	}

	public Object next() {
		// Strings, numbers and nulls are handed out as they are.
		Object o=iter.next();
		if(o instanceof Persistent)PersistentBase.lazyLoad(o);
		return o;
	}

	public void remove() {
		// Removes from the backing collection itself and marks the owning list or map dirty.
		iter.remove();
		if(pList!=null){
			pList.setDirty(true);
		}
		if(map!=null){
			map.setDirty(true);
		}
	}

}
