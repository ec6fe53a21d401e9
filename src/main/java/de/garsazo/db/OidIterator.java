/*
 * Holds a list of Proxy entries and walks them with a cursor. When next meets an entry whose
 * object is not yet present, it asks the current thread's session to fetch a block starting at
 * that entry. It then registers the returned object with the session to be saved.
 */
package de.garsazo.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OidIterator implements Iterator{

	List<Proxy> items=new ArrayList<Proxy>();
	int cursor=0;

	public void remove() {
		throw new DBException("OidIterator.remove is not supported");
	}

	public boolean hasNext() {
		return cursor<items.size();	
	}

	public Object next() {
		Proxy proxy=nextItem();
		if(proxy.po==null){
			//we have to bulk load
			int end=cursor+99;
			if(end>items.size())end=items.size();
			DB.session().fetchNextOidIteratorBlock(items.subList(cursor-1, end));
		}
		Persistent ret=proxy.po;
		DB.session().registerToBeSaved(ret);
		return ret;
	}

	public List<String> toOidStrings() {
		ArrayList<String> ret=new ArrayList<String>(items.size());
		for(int i=0;i<items.size();i++){
			Proxy proxy=items.get(i);
			ret.add(proxy.getOidString());
		}
		return ret;
	}
	
	public long size(){
		return items.size();
	}
	
	public Object get(int index){
		Proxy proxy=items.get(index);
		Persistent po=proxy.getPersistent();
		return po;
	}
	
	public List asList(){
		List ret=new ArrayList();
		while(hasNext()){
			ret.add(next());
		}
		return ret;
	}
	
	Proxy nextItem(){
		return items.get(cursor++);
	}
	
	void add(Class target,long oid){
		Proxy proxy=new Proxy(target, oid);
		items.add(proxy);
	}
	
	void add(Persistent po){
		Proxy proxy=new Proxy(po);
		items.add(proxy);
	}
	
	void add(Proxy proxy){
		items.add(proxy);
	}
	
	void addAll(OidIterator oidIterator){
		this.items.addAll(oidIterator.items);
	}
}
