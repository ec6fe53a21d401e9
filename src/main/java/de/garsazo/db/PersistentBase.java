package de.garsazo.db;

public class PersistentBase implements Persistent {

	private int version;
	private long oid;
	/**
	 * Transient, so Java serialization keeps only version and oid.
	 */
	transient private boolean dirty;
	transient private boolean loaded;
	transient private String oidString;


	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void incrementVersion() {
		this.version++;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public long getOid() {
		return oid;
	}

	public boolean isDirty(){
		// An object never saved (version 0 or below) always counts as dirty, even after
		// setDirty(false).
		return (dirty||version<=0);
	}

	public void setDirty(boolean dirty){
		this.dirty=dirty;
	}
	
	public boolean isNew() {
		return version == 0;
	}
	
	public boolean isLoaded(){
		return loaded;
	}
	
	public void setLoaded(boolean loaded){
		this.loaded=loaded;
	}


	public void onBeforeFirstSave() {
	}

	public void onBeforeSave() {
	}

	/**
	 * Checks, if the assigned object is a PersistenMap.
	 * Throws an IllegalArgumentException for any other Map.
	 * 
	 * @param o	Any object, null is accepted
	 */
	public static void checkMap(Object o) {
		if(o==null) return;
		if (!PersistentMap.class.isAssignableFrom(o.getClass())) {
			throw new IllegalArgumentException(o.getClass().getName()+" can not be asigned to PersistentMap. "
					+ "Use PersistentMap.replaceAll(Map m) in your setter."
			);
		}
	}
	
	/**
	 * Counterpart of checkMap for lists; currently performs no check.
	 * 
	 * @param o  A PersistentList
	 */
	public static void checkList(final Object o){
	}
	
	/**
	 * Marks the object as dirty.
	 * It makes sure, that the object will be updated, even if all fields 
	 * have the same value as in the databases.
	 */
	public static void setDirty(Object o) {
		if(o==null) return;
		// Throws ClassCastException for a non-null object that is not Persistent.
		Persistent po=(Persistent)o;
		po.setDirty(true);		
	}
	
	
	/**
	 * Loads the fields of a stored object from the database the first time it is accessed.
	 * @return the given object
	 */
	public static Object lazyLoad(Object o) {
		if(o==null) return null;
		Persistent po=(Persistent)o;
		
		// Objects with oid 0 are never loaded. The loaded flag is set before filling, so a nested
		// lazyLoad during fillObject does not load again.
		if(po.getOid() > 0 && po.isLoaded()==false){
			po.setLoaded(true);
			if(po.isNew()){
				//will never load anything for a new object
			}else{
				DB.session().fillObject(po, po.getOid());
				// Values just read from the database must not trigger a save.
				po.setDirty(false);
			}
		}
		return o;
	}
	
	/**
	 * This method should do everything to help this object to get garbadge.
	 */
	public void detache(){
	}

	
	public String getOidString() {
		// Computed once and cached; the first call needs a session in this thread. Before the
		// object has its oid the string is not cached.
		if(oid <= 0){
			return DB.session().createOidString(this);
		}
		if(oidString==null){
			oidString=DB.session().createOidString(this);
		}
		return oidString;
	}
	
	/**
	 * Optional indexes to speed up searching.
	 * @example return new String[]{"lastName:BTREE","activity:BTREE"}; 
	 */
	public String[]getIndexes(){
		// null means no extra indexes.
		return null;	
	}

	public void onAfterSave() {
	}

	public void onAfterLoad() {
	}

	public void onAfterDelete() {
	}

	

}
