/*
 * Implements java.util.Map over entries held in a lazily created HashMap and mirrored into the
 * table persistent_map_items, one row per entry tagged with the owning object's oid. Every Map
 * method reads through getMap, which calls lazyLoad on first use. put, remove and a non-empty
 * clear set the dirty flag. On save, onAfterSave deletes all rows for this oid and writes every
 * entry again as strings from PersistentList.getDbString. onAfterLoad reads them back, resolving
 * Proxy keys and values through the session, and onAfterDelete drops the rows. The row filter is
 * built from getOid once and cached in segmentClause.
 */
package de.garsazo.db;

import com.mysql.jdbc.PreparedStatement;

import de.garsazo.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of Dynamic MAP for Persistence
 * Type String,String
 * <p/>
 * <p/>
 * feasability of Storing:
 * <p/>
 * A => String
 * - use as is
 * P => Persistent
 * - Handle OIDs
 * <p/>
 */
public class PersistentMap extends PersistentBase implements java.util.Map {
    // -- Features
    /**
     * Type of the map entries
     */
    private Class <String> type;


    @Override
    public String [] getIndexes() {
        return new String [] { "ownerOid:BTREE" };
    }


    /**
     * Null until getMap fills it; the Map methods, onAfterSave and onAfterLoad all reach the
     * entries through getMap, never through this field.
     */
    transient Map <Object, Object> _map;

    protected Map <Object, Object> getMap() {
        if ( _map == null ) {
            lazyLoad( this );
        }
        // If lazyLoad leaves _map unset, an empty HashMap is supplied here, so getMap never
        // returns null.
        if( _map == null) {
            _map = new HashMap <Object, Object>();
        }
        return _map;
    }

    private String ownerOid;


    public PersistentMap() {
        // setType(null) returns at once, so type stays null and checkClass then accepts any class.
        setType( null );
    }

    public PersistentMap( Class <String> type ) {
        setType( type );
    }

    public void clear() {
        // size() forces the lazy load first; clearing a map that is already empty leaves the dirty
        // flag untouched.
        if( size() > 0 ) {
            getMap().clear();
            setDirty( true );
        }
    }

    public String getOwnerOid() {
        return ownerOid;
    }

    public void setOwnerOid( String ownerOid ) {
        this.ownerOid = ownerOid;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Iterator iterator() {
        return new PersistentIterator( this );
    }

    // convenience stuff

    public int size() {
        return getMap().size();
    }

    // Map Stuff

    public boolean containsKey( Object key ) {
        return getMap().containsKey( key );
    }

    public boolean containsValue( Object value ) {
        return getMap().containsValue( value );
    }

    /**
     * Changes made through this view reach the backing HashMap but do not call setDirty; the same
     * holds for keySet and values.
     */
    public Set entrySet() {
        return getMap().entrySet();
    }

    public Object get( Object key ) {
        Object value = getMap().get( key );
        return value;
    }

    public Set keySet() {
        return getMap().keySet();
    }

    public Object put( Object key, Object value ) {
        // The flag is set even when the same value is stored again, so any put leads to a full
        // rewrite on save.
        setDirty( true );
        return getMap().put( key, value );
    }

    public void putAll( Map aMap ) {
        // Each entry goes through put, so copying a non-empty map marks this one dirty, while an
        // empty argument leaves the flag unchanged.
        for( Iterator it = aMap.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            put( key, aMap.get( key ) );
        }
    }

    public Object remove( Object key ) {
        // Dirty is set even when the key was absent.
        setDirty( true );
        return getMap().remove( key );
    }

    public Collection values() {
        return getMap().values();
    }

    /**
     * Handle map replace with eventually new created map instance
     *
     * @param pMap original map instance
     * @param map  new content
     */
    public static PersistentMap replaceAll( PersistentMap pMap, Map map ) {
        // Passing the same instance as source must return early: clear() would otherwise empty the
        // source before putAll copies it, leaving an empty map.
        if( map == pMap ) {
            return pMap;
        }
        pMap.clear();
        pMap.putAll( map );
        return pMap;
    }


    // ---------------------------------- Persistent Stuff ----------------------------------


    private static void createItemTable() {
        try {
            Statement statement = DB.session().getConnection().createStatement();
            // Keys and values are stored as text of at most 255 characters, rows grouped by the
            // numeric owner oid; any failure is wrapped in DBException.
            statement.executeUpdate( "CREATE TABLE IF NOT EXISTS persistent_map_items ( " +
                "owner BIGINT NOT NULL, " +
                "mapkey VARCHAR(255) , " +
                "mapval VARCHAR(255) )"
            );
            statement.close();
        } catch( Exception e ) {
            throw new DBException( e );
        }
    }

    private void checkClass( Object o )
        throws IllegalArgumentException {
        // Null entries pass the type check.
        if( o == null ) {
            return;
        }
        checkClass( o.getClass() );
    }

    private void checkClass( Class c )
        throws IllegalArgumentException {
        if( type == null ) {
            return;
        }
        // For example, a map typed for String given an Integer throws, naming both classes.
        if( !type.isAssignableFrom( c ) ) {
            throw new IllegalArgumentException( "this PersistentMap is typed for " + type.getName() + " and not for " + c.getName() );
        }
    }

    private long getOwnerId() {
        return getOid();
    }

    /**
     * Built on first use from the oid at that moment; for oid 42 it reads " FROM
     * persistent_map_items WHERE owner='42'" and is reused afterwards.
     */
    private transient String segmentClause;


    private String getSegmentClause() {
        if( segmentClause == null ) {
            segmentClause = " FROM persistent_map_items WHERE owner='" + getOwnerId() + "'";
        }
        return segmentClause;
    }

    public Class <String> getType() {
        return type;
    }

    public void setType( Class <String> _type ) {
        // A null argument keeps whatever type is already set.
        if( _type == null ) {
            return;
        }
        // String is taken without setting dirty; any other class must implement Persistent or an
        // IllegalArgumentException is raised.
        if( _type == String.class ) {
            type = String.class;
        } else {
            if( !Persistent.class.isAssignableFrom( _type ) ) {
                throw new IllegalArgumentException( "wrong type in PersitentList " + _type.getName() + " is not persisten" );
            }
            type = _type;
            setDirty( true );
        }
    }

    public String getContainerId() {
        return getOidString();
    }

    public String getRepresentation() {
        // size() here also triggers the lazy load, so the count matches the stored entries.
        return "Map of " + Util.getUnqualifiedClassName( type ) + " (" + size() + ")";
    }

    /**
     * Save code
     */
    public void onAfterSave() {
        try {
            Statement statement = DB.session().getConnection().createStatement();
            // Saving replaces the whole row set instead of comparing it: old rows go first, so
            // keys removed in memory vanish from the table.
            statement.executeUpdate( "DELETE " + getSegmentClause() );
            statement.close();
            String tmp = "INSERT INTO persistent_map_items(owner,mapkey,mapval) VALUES(?,?,?)";

            // The cast needs a connection from the MySQL driver; a statement from any other driver
            // raises ClassCastException.
            PreparedStatement pstmt = (PreparedStatement) DB.session().getConnection().prepareStatement( tmp );
            for( Iterator <Object> it = getMap().keySet().iterator(); it.hasNext(); ) {
                Object keyObject = it.next();
                // Key and value use the same text form that onAfterLoad turns back with
                // getObjectFromDbString.
                String val = PersistentList.getDbString( getMap().get( keyObject ) );
                String key = PersistentList.getDbString( keyObject );
                // The owner column gets getOid, the same value the DELETE filter in
                // getSegmentClause matches.
                pstmt.setLong( 1, getOid() );
                pstmt.setString( 2, key );
                pstmt.setString( 3, val );
                pstmt.executeUpdate();
            }
            pstmt.close();
        } catch( SQLException e ) {
            throw new DBException( "error while saving a PersistentMap", e );
        }
    }

    public void onAfterDelete() {
        try {
            Statement statement = DB.session().getConnection().createStatement();
            statement.executeUpdate( "DELETE " + getSegmentClause() );
            statement.close();
        } catch( SQLException e ) {
            throw new DBException( "error while deleting all PersistentMap items", e );
        }
    }

    /**
     * Holds one row between reading and resolving; the fields are mutable so a Proxy can be
     * swapped for its loaded object in place.
     */
    class item {
        public Object key;

        public Object value;

        item( Object key, Object value ) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Load code
     */
    public void onAfterLoad() {
        // A non-positive oid has no rows to read, so the entries already in memory are kept as
        // they are.
        if( getOid() <= 0 ) {
            return;
        }
        try {
            OidIterator key_loader = new OidIterator();
            OidIterator val_loader = new OidIterator();
            List <item> items = new ArrayList <item>();
            // In-memory entries are dropped first, so only what the table holds remains after
            // loading.
            getMap().clear();
            Statement statement = DB.session().getConnection().createStatement();
            ResultSet result = statement.executeQuery( "SELECT mapkey,mapval" + getSegmentClause() );
            while( result.next() ) {
                Object key = PersistentList.getObjectFromDbString( result.getString( 1 ) );
                if( key instanceof Proxy ) {
                    Proxy proxy = (Proxy) key;
                    key_loader.add( proxy );
                }
                Object value = PersistentList.getObjectFromDbString( result.getString( 2 ) );
                if( value instanceof Proxy ) {
                    Proxy proxy = (Proxy) value;
                    val_loader.add( proxy );
                }
                items.add( new item( key, value ) );
            }
            result.close();
            statement.close();
            // init all
            key_loader.asList();
            // Both loaders are walked only after every row is read and the cursor is closed, and
            // before any proxy is resolved below.
            val_loader.asList();

            // now we can restore all items
            for( int i = 0; i < items.size(); i++ ) {
                item pair = items.get( i );
                if( pair.key instanceof Proxy ) {
                    Proxy proxy = (Proxy) pair.key;
                    // getPersistent returns null for an object that no longer exists, so a key or
                    // value may come back as null here.
                    pair.key = proxy.getPersistent();
                }
                if( pair.value instanceof Proxy ) {
                    Proxy proxy = (Proxy) pair.value;
                    pair.value = proxy.getPersistent();
                }
                // If two rows carry the same key, the later row overwrites the earlier one.
                getMap().put( pair.key, pair.value );
            }
        } catch( Exception e ) {
            // Any failure, SQL or otherwise, reaches the caller as a DBException.
            throw new DBException( e );
        }

    }

    public void detache() {
        // entrySet goes through getMap, so an unloaded map is loaded before its keys and values
        // are released from the session.
        Set set = entrySet();
        for( Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            Map.Entry e = (Map.Entry) iterator.next();
            DB.session().releaseObject( e.getKey() );
            DB.session().releaseObject( e.getValue() );
        }
    }
}
