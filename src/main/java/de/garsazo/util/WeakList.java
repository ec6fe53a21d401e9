/*
 * Holds each element as a weak reference in an internal ArrayList, so collected elements read back
 * as null. size still counts those slots until trimToSize drops them, and hardList copies only the
 * live elements into a strong list.
 */
package de.garsazo.util;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class WeakList extends AbstractList{

  private ArrayList refs;

  public WeakList() {
    refs = new ArrayList();
  }
  
  private Object deref(Object o){
    if (o != null && o instanceof WeakReference) {
      return ((WeakReference)o).get();
    } else {
      return null;
    }
  }
  

  public  Object get(int index) {
    return deref(refs.get(index));
  }

  public  int size() {
    return refs.size();
  }
  
  public  Object set(int index, Object element) {
    return deref(refs.set(index, new WeakReference(element)));
  }
  
  public  void add(int index, Object element) {
    refs.add(index,new WeakReference(element));
  }
  
  public  Object remove(int index) {
    return deref(refs.remove(index));
  }  
  

  
  public List hardList(){
    List result = new ArrayList();
    for (int i=0;i<size();i++) {
      Object tmp = this.get(i);
      if (tmp != null) {
        result.add(tmp);        
      }
    }
    return result;
  }
  

  
  public void trimToSize() {
    int i=size();
    // Walks from the end so each removal shifts only indices already checked.
    while(i-->0) {
      if (this.get(i)==null) {
        this.remove(i);
      }
    }
  }

}
