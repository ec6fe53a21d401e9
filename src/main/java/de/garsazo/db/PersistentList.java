/*
 * A List that is itself a persistent object, holding Strings, boxed primitives, BigDecimal,
 * Character, null or other persistent objects, and optionally typed. Items are read lazily through
 * getObjects, and changing calls mark the list dirty. Before a save, lists below SMALL_BOUND items
 * are encoded into oids_TEXT; larger ones are written by onAfterSave as one row per item in
 * persistent_list_items. onAfterLoad decodes either source, turning stored references into proxies
 * that are bulk-loaded and then swapped for the real objects.
 */
package de.garsazo.db;

import com.mysql.jdbc.PreparedStatement;

import de.garsazo.util.UniversalIterator;
import de.garsazo.util.Util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * PersistentLists hold a list of Objects. This list is refered by a Persistent Object.
 * The Objects are either DBObjects or Strings of type only.
 * The type field defines the type of the objects in the list.
 * 
 * Lists with less than SMALL_BOUND items are stored inline in oids_TEXT,
 * larger lists are stored in the table persistent_list_items (sort_index, listval, owner).
 */
public class PersistentList extends PersistentBase implements List {

	/**
	 * Null means untyped; otherwise String or a Persistent class, checked by add, add(index) and
	 * set.
	 */
	private Class<String> type;
	
	private String ownerOid;
	
	/**
	 * Lists with fewer items than this are saved inline; 200 or more go to the item table.
	 */
	private static int SMALL_BOUND=200;
	
	/**
	 * A non-empty value holds the encoded items of a small list; onBeforeSave sets it to null for
	 * large lists.
	 */
	private String oids_TEXT="";
	
	private static String DELIM="]*[";
	
	/**
	 * The items of this list, filled lazily on load.
	 */
	private transient List _objects;
	
	/**
	 * Set when items were read from or written to the table, so the next save deletes those rows
	 * before inserting.
	 */
	private transient boolean hasItems;

	/**
	 * Overrides the base null so ownerOid gets a BTREE index.
	 */
	public String[] getIndexes() {
		return new String[]{"ownerOid:BTREE"};
	}
	
	/**
	 * The first call on a stored list triggers lazyLoad, which may fill _objects; if it is still
	 * null an empty ArrayList is used.
	 */
	protected List getObjects(){
		if(this._objects==null){
			//check if lazy load is needed
			PersistentBase.lazyLoad(this);
		} 
		if(this._objects==null){
			this._objects=new ArrayList(); 
		}
		return this._objects;
	}

	public PersistentList(){
		setType(null);
	}
	
	public PersistentList(Class<String> type){
		setType(type);
	}
	
	
	public String getOwnerOid() {
		return ownerOid;
	}

	public void setOwnerOid(String ownerOid) {
		this.ownerOid = ownerOid;
	}


	public boolean isSmall() {
		return Util.isNotEmpty(oids_TEXT);
	}


	public void add(int index, Object element) {
		checkClass(element);
		getObjects().add(index, element);
		setDirty(true);
	}

	public boolean addAll(int index, Collection c) {
		// The dirty flag is set to whether the inner list changed.
		setDirty(getObjects().addAll(index, c));
		return this.isDirty();
	}

	public Object get(int index) {
		Object o= getObjects().get(index);
		return o;
		
	}

	public int indexOf(Object o) {
		return getObjects().indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return getObjects().lastIndexOf(o);
	}

	public ListIterator listIterator() {
		throw new RuntimeException("PersistentList does not support listIterator but iterator !");
	}

	public ListIterator listIterator(int index) {
		throw new RuntimeException("PersistentList does not support listIterator but iterator !");
	}

	public Object remove(int index) {
		setDirty(true);
		return getObjects().remove(index);
	}

	public Object set(int index, Object o) {
		checkClass(o);
		setDirty(true);
		return getObjects().set(index,o);
	}

	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("PersistentList does not support subList !");
	}

	public boolean add(Object o) {
		checkClass(o);
		setDirty(getObjects().add(o));
		return this.isDirty();
	}

	/**
	 * Adds one element at a time so each passes checkClass.
	 */
	public boolean addAll(Collection c) {
		for(Iterator iter=c.iterator();iter.hasNext();){
			this.add(iter.next());
		}
		return this.isDirty();
	}

	/**
	 * Clearing an already empty list leaves the dirty flag untouched.
	 */
	public void clear() {
		if(this.size()>0){
			getObjects().clear();
			setDirty(true);
		}
	}

	public boolean contains(Object o) {
		return getObjects().contains(o);
	}

	public boolean containsAll(Collection c) {
		return getObjects().containsAll(c);
	}

	public boolean isEmpty() {
		return this.size()==0;
	}

	/**
	 * The returned iterator lazy-loads persistent elements and marks the list dirty on remove.
	 */
	public Iterator iterator() {
		return new PersistentIterator(this);
	}

	/**
	 * Dirty is set to whether anything was removed; the return value is isDirty(), which is also
	 * true for an unsaved object with version 0 or less.
	 */
	public boolean remove(Object o) {
		setDirty(getObjects().remove(o));
		return this.isDirty();
	}

	public boolean removeAll(Collection c) {
		setDirty(getObjects().removeAll(c));
		return this.isDirty();
	}

	public boolean retainAll(Collection c) {
		setDirty(getObjects().retainAll(c));
		return this.isDirty();
	}

	public int size() {
		return getObjects().size();
	}

	public Object[] toArray() {
		return getObjects().toArray();
	}

	public Object[] toArray(Object[] a) {
		return getObjects().toArray(a);
	}
	
	private void checkClass(Object o)throws IllegalArgumentException{
		if(o==null)return;
		checkClass(o.getClass());
	}
		
	/**
	 * A null type accepts every class; otherwise the class must be the type or a subtype, else
	 * IllegalArgumentException.
	 */
	private  void checkClass(Class c)throws IllegalArgumentException{
		if(type==null)return;
		if(!type.isAssignableFrom(c)){
			throw new IllegalArgumentException("this PersistentList is typed for "+type.getName());
		}
	}
	

	/**
	 * Table rows are keyed by the list's own oid, not by ownerOid.
	 */
	private long getOwnerId() {
		return this.getOid();
	}

	/**
	 * oids_TEXT contains the items of a small list.
	 * 
	 * Otherwise reads from the database the table holding the items to rebuild the list
	 */
	public void onAfterLoad() {
		// An unsaved list, with oid 0 or less, has nothing stored to read.
		if(this.getOid()<=0)return;
		try{
			OidIterator loader=new OidIterator();
			
			getObjects().clear();
			if(this.isSmall()){
				// Splits oids_TEXT on DELIM; for example "S]}a]*[I]}5" yields "a" and 5.
				UniversalIterator ui=new UniversalIterator(oids_TEXT,DELIM);
				while(ui.hasNext()){
					String str=(String)ui.next();
					Object o=getObjectFromDbString(str);
					getObjects().add(o);
					if(o instanceof Proxy){
						Proxy proxy=(Proxy)o;
						loader.add(proxy);
					}
				}
			}else{
				//read the items			
				Statement statement=DB.session().getConnection().createStatement();
				// Rows come back in sort_index order, the positions written by onAfterSave.
				ResultSet result=statement.executeQuery("SELECT listval"+this.getSegmentClause()+" ORDER BY sort_index");
				while(result.next()){
					Object o=getObjectFromDbString(result.getString(1));
					getObjects().add(o);
					if(o instanceof Proxy){
						Proxy proxy=(Proxy)o;
						loader.add(proxy);
					}
				}
				result.close();
				statement.close();
				// Records that rows exist so the next save deletes them before reinserting.
				this.hasItems=true;
			}
			//bulk load all proxies
			loader.asList();
			List objects=getObjects();
			for(int i=0;i<objects.size();i++){
				Object o = objects.get(i);
				if(o instanceof Proxy){
					Proxy p=(Proxy)o;
					// Each proxy is replaced by its loaded object so callers see persistent
					// objects, not proxies.
					objects.set(i,p.getPersistent());
				}
			}
		}catch(Exception e){
			throw new DBException(e);
		}
	}

	public void onBeforeSave() {
		// Encodes the list inline below SMALL_BOUND; for example ["a", 5, null] becomes
		// "S]}a]*[I]}5]*[nil". With zero items oids_TEXT becomes the empty string.
		if(getObjects().size()<SMALL_BOUND){
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<getObjects().size();i++){
				Object o =  getObjects().get(i);
				if(sb.length()>0){
					sb.append(DELIM);
				}
				sb.append(getDbString(o));
			}
			this.oids_TEXT=sb.toString();
		}else{
			// Large lists keep no inline text; their items go to the table as rows after the save.
			this.oids_TEXT=null;
		}
	}

	public void onAfterSave() {
		List objects=getObjects();
		// Old rows are removed first so a list that shrank, or turned small, leaves no stale
		// items.
		if(hasItems){
			deleteAllItems();
		}
		try{
			if(!this.isSmall()){
				String tmp="INSERT INTO persistent_list_items(sort_index,listval,owner) VALUES(?,?,?)";
				PreparedStatement pstmt=(PreparedStatement)DB.session().getConnection().prepareStatement(tmp);
				for(int i=0;i<objects.size();i++){
					Object o =  objects.get(i);
					// sort_index is the item's position, which restores order on load; owner is
					// this list's oid.
					pstmt.setInt(1, i);
					pstmt.setString(2,getDbString(o));
					pstmt.setLong(3,this.getOid());			
					pstmt.executeUpdate();
				}
				pstmt.close();
				this.hasItems=true;
			}
		} catch (SQLException e) {
			throw new DBException("error while saving a PersistentList", e);
		}
	}

	public void onAfterDelete() {
		this.deleteAllItems();
	}

	private void deleteAllItems() {
		try{
			Statement statement=DB.session().getConnection().createStatement();
			// Together with the segment clause this deletes every persistent_list_items row whose
			// owner is this list's oid.
			statement.executeUpdate("DELETE "+getSegmentClause());
			statement.close();
		} catch (SQLException e) {
			throw new DBException("error while deleting all PersistentListItems", e);
		}		
	}

	private String getSegmentClause() {
		return " FROM persistent_list_items WHERE owner='"+this.getOwnerId()+"'";
	}

	public Class<String> getType() {
		return type;
	}

	/**
	 * Null leaves the current type unchanged. String is accepted; any other class must implement
	 * Persistent or IllegalArgumentException is thrown, and only that case marks the list dirty.
	 */
	public void setType(Class<String> _type) {
		if(_type==null)return;
		if(_type==String.class){
			type=String.class;
		}else{
			if(!Persistent.class.isAssignableFrom(_type)){
				throw new IllegalArgumentException("wrong type in PersitentList " +_type.getName()+ " is not persisten");
			}
			type=_type;
			setDirty(true);
		}
	}
	
	public String getContainerId(){
		return this.getOidString();
	}
	
	public String getRepresentation(){
		return "List of "+Util.getUnqualifiedClassName(type)+" ("+this.size()+")"; 
	}

	/**
	 * Returning early for the same list avoids clearing the source before copying it.
	 */
	public void replaceAll(List list) {
		if(list==this)return;
		this.clear();
		this.addAll(list);
	}
	
	/**
	 * Encodes a value as a three-character type tag plus its text, for example 5 as "I]}5" and
	 * null as "nil". A persistent object is handed to the session with setObject and stored as
	 * "o]}" plus its oid string; any other type throws DBException.
	 */
	static String getDbString(Object o){
		if(o==null) return "nil";
		if(o instanceof String){
			return "S]}"+o;
		}
		if(o instanceof Integer){
			return "I]}"+o;
		}
		if(o instanceof Long){
			return "L]}"+o;
		}
		if(o instanceof Float){
			return "F]}"+o;
		}
		if(o instanceof Double){
			return "D]}"+o;
		}
		if(o instanceof Boolean){
			return "b]}"+o;
		}
		if(o instanceof BigDecimal){
			return "B]}"+o;
		}
		if(o instanceof Character){
			return "C]}"+o;
		}
		if (Persistent.class.isAssignableFrom(o.getClass())){
			Persistent p=(Persistent)o;
			DB.session().setObject(p);
			return "o]}"+p.getOidString();
		}
		throw new DBException("unsuported, or not enhanced type ["+o.getClass().getName()+"] in PersistentList");
	}
	
	/**
	 * Inverse of getDbString, chosen by tag prefix; an "o]}" entry becomes a Proxy built from its
	 * oid string, loaded later. A Character keeps only the first character after the tag.
	 */
	static Object getObjectFromDbString(String str){
		if("nil".equals(str)) return null;
		if(str.startsWith("o]}")){
			String oid=str.substring(3);
			return new Proxy(oid);
		}
		if(str.startsWith("S]}")){
			return str.substring(3);
		}
		if(str.startsWith("I]}")){
			return Integer.parseInt(str.substring(3));
		}
		if(str.startsWith("L]}")){
			return Long.parseLong(str.substring(3));
		}
		if(str.startsWith("F]}")){
			return Float.parseFloat(str.substring(3));
		}
		if(str.startsWith("D]}")){
			return Double.parseDouble(str.substring(3));
		}
		if(str.startsWith("b]}")){
			return Boolean.parseBoolean(str.substring(3));
		}
		if(str.startsWith("B]}")){
			return new BigDecimal(str.substring(3));
		}
		if(str.startsWith("C]}")){
			return new Character(str.charAt(3));
		}
		throw new DBException("unsuported, or not enhanced type ["+str+"] in PersistentList");
	}
	
	
	/**
	 * Releases each persistent element from the session; getObjects loads the list first if it has
	 * not been read yet.
	 */
	public void detache(){
		List objects=getObjects();
		for(int i=0;i<objects.size();i++){
			Object o=this.get(i);
			if(o instanceof Persistent){
				Persistent po=(Persistent)o;
				DB.session().releaseObject(po);
			}
		}
	}


}
