/*
 * Contract for stored objects: an oid identity and its string form, a version counter, dirty, new
 * and loaded flags, optional indexes, and hooks run before and after saving, loading and deleting.
 */
package de.garsazo.db;

public interface Persistent{

	public boolean isDirty();
	public long getOid();
	public int getVersion();
	@Override
	public String toString();
	public void onBeforeFirstSave();
	public String[] getIndexes();
	public void onAfterSave();
	public void onAfterLoad();
	public void onAfterDelete();
	public void onBeforeSave();

	public void incrementVersion();
	public void setVersion(int version);
	public void setOid(long oid);
	public void setDirty(boolean dirty);
	public boolean isNew();
	public boolean isLoaded();
	public void setLoaded(boolean b);
	public void detache();	
	public String getOidString();
}
