package de.garsazo.db.binding;

public interface Constants {
    /** FieldBinding-Types */
    public static final int OID = 1000;
    /**
     * VERSION is 1001. OID and VERSION lie outside the configurable range 0..16, so getFieldType
     * never produces them.
     */
    public static final int VERSION = OID + 1;

    /**
     * These codes must stay distinct; getFieldType maps the config names onto them.
     */
    public static final int NOT_DEFINED = 0;
    public static final int STRING = 1;
    public static final int INT = 2;
    public static final int LONG = 3;
    public static final int FLOAT = 4;
    public static final int DOUBLE = 5;
    public static final int BOOL = 6;
    public static final int DATE = 7;
    public static final int TIME = 8;
    public static final int CHAR = 9;
    public static final int REF = 10;
    public static final int CLASS = 11;
    public static final int BLOB = 12;
    public static final int LIST = 13;
    public static final int MAP = 14;
    public static final int EMBEDED = 15;
    public static final int TEXT = 16;

    /** das sind  Schemabegriffe welche in bei null-allowed stehen */
    public static final int NULL_ALLOWED = 1;
    public static final int NULL_NOT_ALLOWED = 2;

    /** fuer die rege, das NULL ein reserviertes wort ist */
    public static final String NULL = "null";
    /** fuer die rege, das ` für colname nötig dsind */
    public static final String SUROUNDER = "`";

    /** defines values for ClassBinding.compareSchema() */
    public static final int SCHEMA_EQUALS = 1;
    public static final int SCHEMA_CHANGED = 2;
    public static final int SCHEMA_NEW = 3;

    /**
     * float und double können nicht als null direkt in db geschrieben werden
     * so das der select effektiv ist. Wenn <code>Double.NaN</code> abgespeichet werden soll,
     * wird dieser <code>Double.NaN==number</code> ausgetauscht gegen <code>DNAN_REPLACE</code>.
     */
    public static final Double DNAN_REPLACE = new Double(-2.22221111e-11);
     /**
     * float und double können nicht als null direkt in db geschrieben werden
     * so das der select effektiv ist. Wenn <code>Float.NaN</code> abgespeichet werden soll,
     * wird dieser <code>Float.NaN==number</code> ausgetauscht gegen <code>FNAN_REPLACE</code>.
     */
    public static final Float FNAN_REPLACE = new Float(-2.222221e-11F);

    /** This Table holds the last sequence number */
    public static final String SEQUENZE_TABLE_NAME = "sequenze_table";
    /** This Table holds the classcode id (long) and the classname*/
    public static final String CLASS_TABLE_NAME = "class_table";
    /** This Table holds the lock informations*/
    public static final String LOCK_TABLE_NAME = "lock_table";
    /** This Table holds the collection_oid, the index and the item_oid*/
    public static final String LIST_ITEMS_TABLE_NAME = "persistent_list_items";
    /** This Table holds the collection_oid, the key and the item_oid*/
    public static final String MAP_ITEMS_TABLE_NAME = "persistent_map_items";



}
