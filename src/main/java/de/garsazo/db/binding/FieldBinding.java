package de.garsazo.db.binding;

import de.garsazo.db.DB;
import de.garsazo.db.DBException;
import de.garsazo.db.Embeded;
import de.garsazo.db.Persistent;
import de.garsazo.db.PersistentList;
import de.garsazo.db.PersistentMap;
import de.garsazo.db.PersistentMarker;
import de.garsazo.db.Query;
import de.garsazo.util.Time;
import de.garsazo.util.Util;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The binding of one field.
 *
 */
public final class FieldBinding implements Constants
{
	/**
	 * The bound field.
	 */
	private Field field = null;

	/**
	 * The name of the field.
	 */
	private String fieldName;

	/**
	 * The name of the column in the database table.
	 */
	private String columnName;

	/**
	 * Default value of the column in the database table.
	 */
	private String def = "";

	/**
	 * Indicates if the column is allowed to contain "null".
	 */
	private boolean nullAllowed = true;

	/**
	 * Indicates the type of the field (one of the type codes in Constants, e.g. STRING, REF or OID).
	 */
	private int type = NOT_DEFINED;

	/**
	 * The size of the column in the database table.
	 */
	private int size = 0;

	/**
	 * State indicator for comparing db schema used when an application starts.
	 */
	private int state = 0;

	/**
	 * The DB type string like 'char'.
	 */
	private String typeString = "";

	/**
	 * Constructor
	 */
	public FieldBinding()
	{
	}

	/**
	 * Constructor
	 *
	 * @param field field
	 */
	public FieldBinding( Field field )
	{
		this.field = field;
		initializeDefaults();
	}

	/**
	 * Return the DB string that is used when creating a db table.
	 *
	 * @return st.
	 */
	public String getColumnCreationString()
	{
		// Example: an int field count gives "`count` INT   DEFAULT 0", and the oid gives "`oid`
		// BIGINT UNSIGNED  PRIMARY KEY ". An empty def adds nothing.
		return getColumnNameSurounded() + " " + getTypeString() + getSizeString() + " " + getNullAllowedString() + " " + getKeyString() + " " + getDefaultString();
	}

	/**
	 * Determine the field type, the DB type string, the size and the default value.
	 *
	 * @throws DBException, if the type of the field is not supported
	 */
	private void analizeType() throws DBException
	{
		// Order matters: primitives first, so oid and version are special only when primitive. The
		// _BLOB and _TEXT suffix checks come before String, so a String named note_TEXT maps to
		// LONGTEXT. Embeded, List and Map come before the interface test, which would otherwise
		// take them as references.
		Class c = field.getType();

		if( c.isPrimitive() )
		{
			// special fields:

			if( fieldName.equals( "oid" ) )
			{
				type = OID;
				typeString = "BIGINT UNSIGNED";
				def = "";
			}
			else if( fieldName.equals( "version" ) )
			{
				type = VERSION;
				typeString = "INT UNSIGNED";
				def = "0";
			}

			// ordinary types:

			else if( c == int.class )
			{
				type = INT;
				typeString = "INT";
				def = "0";
			}
			else if( c == long.class )
			{
				type = LONG;
				typeString = "BIGINT";
				def = "0";
			}
			else if( c == float.class )
			{
				type = FLOAT;
				// Floats are stored in a DOUBLE column and read back with getFloat.
				typeString = "DOUBLE";
				def = "0";
			}
			else if( c == double.class )
			{
				type = DOUBLE;
				typeString = "DOUBLE";
				def = "0";
			}
			else if( c == boolean.class )
			{
				type = BOOL;
				typeString = "CHAR";
				// Stored as the text "true" or "false", so 6 chars fit the longer one plus one.
				size = 6;
				def = "false";
			}
			else if( c == char.class )
			{
				type = CHAR;
				typeString = "CHAR";
				size = 2;
				def = "";
			}
		}

		// BLOB ?

		else if( fieldName.endsWith( "_BLOB" ) )
		{
			type = BLOB;
			typeString = "BLOB";
		}

		// TEXT ?

		else if( fieldName.endsWith( "_TEXT" ) )
		{
			type = TEXT;
			typeString = "LONGTEXT";
		}

		// standard classes:

		else if( c == String.class )
		{
			type = STRING;
			typeString = "VARCHAR";
			size = 255;
			def = "";
		}
		else if( c == Date.class )
		{
			type = DATE;
			typeString = "CHAR";
			// Holds the java.sql.Date text yyyy-mm-dd (10 chars); the time of day is not stored.
			size = 12;
			def = "";
		}
		else if( c == Time.class )
		{
			type = TIME;
			typeString = "CHAR";
			size = 12;
			def = "";
		}
		else if( c == Class.class )
		{
			type = CLASS;
			typeString = "VARCHAR";
			size = 55;
			def = "";
		}

		// other classes:

		else if( de.garsazo.db.Embeded.class.isAssignableFrom( c ) )
		{
			type = EMBEDED;
			typeString = "VARCHAR";
			size = 500;
			def = "";
		}

		else if( java.util.List.class.isAssignableFrom( c ) )
		{
			type = LIST;
			typeString = "";
			size = 35;
			def = "";
		}

		else if( java.util.Map.class.isAssignableFrom( c ) )
		{
			type = MAP;
			typeString = "";
			size = 35;
			def = "";
		}

		// references to persistent objects or interfaces:

		else if( Persistent.class.isAssignableFrom( c ) || PersistentMarker.class.isAssignableFrom( c ) || c.isInterface() )
		{
			type = REF;
			typeString = "CHAR";
			size = 35;

			// Quoted, as isStringValue includes REF, giving DEFAULT 'reference:null', which
			// readReference maps to null.
			def = "reference:null";
		}

		// unsupported types:

		else
		{
			throw new DBException( "FieldBinding with name[" + fieldName + "] in class [" + field.getDeclaringClass().getName() + "] not supported (unknown type " + c.getName() + ")." );
		}
	}

	/**
	 * List and Map bindings leave typeString empty, so they get no column in the owner table.
	 */
	public boolean hasColumn()
	{
		return !Util.isEmpty( typeString );
	}

	protected String getTypeString()
	{
		return typeString;
	}

	/**
	 * Return the database field size string.
	 *
	 * @return size st.
	 */
	protected String getSizeString()
	{
		if( size > 0 )
		{
			return "(" + size + ")";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Return the database field default value string.
	 *
	 * @return default value
	 */
	protected String getDefaultString()
	{
		if( Util.isEmpty( def ) )
		{
			return "";
		}
		// Types stored in character columns need the default quoted, e.g. DEFAULT 'false' for a
		// boolean.
		if( isStringValue() )
		{
			return "DEFAULT '" + def + "'";
		}
		else
		{
			return "DEFAULT " + def;
		}
	}

	/**
	 * Return the db primary key.
	 *
	 * @return key st.
	 */
	protected String getKeyString()
	{
		if( type == OID )
		{
			return "PRIMARY KEY";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Return the is-null-allowed string.
	 *
	 * @return null st.
	 */
	protected String getNullAllowedString()
	{
		if( nullAllowed )
		{
			return "";
		}
		else
		{
			return "NOT NULL";
		}
	}

	/**
	 * Return TRUE is the db values for this field are strings.
	 *
	 * @return boolean
	 */
	public boolean isStringValue()
	{
		return type == STRING || type == CHAR || type == DATE || type == TIME || type == CLASS || type == BOOL || type == REF || type == LIST || type == MAP || type == EMBEDED || type == TEXT;
	}

	/**
	 * Apply the xml configuration to this binding.
	 *
	 * @param cfg config
	 */
	public void addXmlConfig( BindingCfg cfg )
	{
		// Must run after the constructor, since analizeType would overwrite these values.
		// typeString is not touched here, so a type set from the config does not change the column
		// type.
		columnName = cfg.getColumnName( columnName );

		size = cfg.getLength( size );

		def = cfg.getDefaulValue( def );

		type = cfg.getFieldType( type );

		nullAllowed = cfg.getNullAllowed( nullAllowed );
	}

	/**
	 * When all basic information about the field is known, this method is
	 * called for initialization.
	 */
	private void initializeDefaults() throws DBException
	{
		// Needed so get and set work on private fields.
		field.setAccessible( true );

		// fieldName must be set before analizeType, which tests it for oid, version and the
		// suffixes.
		fieldName = field.getName();

		columnName = fieldName;

		nullAllowed = true;

		analizeType();
	}

	/**
	 * Read the value from the database result and store the value in the
	 * field.
	 *
	 * @param o object
	 * @param resultSet resultset
	 */
	void setValue( Object o, ResultSet resultSet ) throws IllegalAccessException, SQLException
	{
		switch( type )
		{
			// -- string / text --
			case TEXT:
			case STRING:
			{
				String str = resultSet.getString( columnName );

				// getDBExpression writes a null String as the text 'null', so that text reads back
				// as null; a real value "null" does not survive the round trip.
				if( str == null || str.equals( "null" ) )
				{
					field.set( o, null );
				}
				else
				{
					field.set( o, str );
				}

				break;
			}
			// -- version / int --
			case VERSION:
			case INT:
			{
				// getInt returns 0 for SQL NULL, so a missing value reads as 0.
				Integer value = new Integer( resultSet.getInt( columnName ) );
				field.set( o, value );
				break;
			}
			// -- oid / long --
			case OID:
			case LONG:
			{
				Long value = new Long( resultSet.getLong( columnName ) );
				field.set( o, value );
				break;
			}
			// -- float --
			case FLOAT:
			{
				Float value = new Float( resultSet.getFloat( columnName ) );

				// NaN is stored as the FNAN_REPLACE value, so a stored value equal to it comes
				// back as NaN.
				if( value.compareTo( FNAN_REPLACE ) == 0 )
				{
					value = new Float( Float.NaN );
				}

				field.set( o, value );

				break;
			}
			// -- double --
			case DOUBLE:
			{
				Double value = new Double( resultSet.getDouble( columnName ) );

				if( value.compareTo( DNAN_REPLACE ) == 0 )
				{
					value = new Double( Double.NaN );
				}

				field.set( o, value );

				break;
			}
			// -- boolean --
			case BOOL:
			{
				Boolean value = new Boolean( resultSet.getBoolean( columnName ) );
				field.set( o, value );
				break;
			}

			// -- date --
			case DATE:
			{
				String str = resultSet.getString( columnName );

				if( str == null || str.equals( "null" ) )
				{
					field.set( o, null );
				}
				else
				{
					// Parses the yyyy-mm-dd text that getDBExpression writes.
					Date date = java.sql.Date.valueOf( str );
					field.set( o, new Date( date.getTime() ) );
				}

				break;
			}

			// -- time --
			case TIME:
			{
				String str = resultSet.getString( columnName );
				field.set( o, str == null || str.equals( "null" ) ? null : new Time( str ) );
				break;
			}

			// -- char --
			case CHAR:
			{
				String str = resultSet.getString( columnName );

				if( str == null || str.equals( "null" ) )
				{
					// a char can not be null: SQL NULL, e.g. in a column added later, reads as ' '
					field.set( o, ' ' );
				}
				else
				{
					// the CHAR column drops a trailing blank, so ' ' comes back empty
					field.set( o, str.length() == 0 ? ' ' : str.charAt( 0 ) );
				}

				break;
			}

			// -- reference --
			case REF:
			{
				String value = resultSet.getString( columnName );

				readReference( o, value );

				break;
			}

			// -- class --
			case CLASS:

				// Any failure while resolving the class leaves the field null and is rethrown as
				// DBException.
				try
				{
					String str = resultSet.getString( columnName );

					if( str == null || str.equals( "null" ) )
					{
						field.set( o, null );
					}
					else
					{
						Class value = DB.session().getClassForKey( str );

						field.set( o, value );
					}

					break;
				}
				catch( Exception e )
				{
					field.set( o, null );

					throw new DBException( e );
				}

			// -- list --
			case LIST:
			{
				// Lists and maps are not read from this result set but from a separate
				// PersistentList or PersistentMap row.
				readList( o );

				break;
			}

			// -- map --
			case MAP:
			{
				readMap( o );

				break;
			}

			// -- embeded --
			case EMBEDED:
			{
				String value = resultSet.getString( columnName );

				if( value == null || value.equals( "embeded:null" ) )
				{
					field.set( o, null );
				}
				else
				{
					// The text is classKey#payload, as written by getDBExpression; the payload may
					// hold '#' itself.
					String[] strings = value.split( "#", 2 );
					Class clazz = DB.session().getClassForKey( strings[ 0 ] );

					if( clazz == null )
					{
						throw new DBException( "can not instantiate class for embeded object of type " + strings[ 0 ] );
					}

					Embeded eo = null;

					try
					{
						eo = (Embeded)clazz.newInstance();
					}
					catch( Exception e )
					{
						throw new DBException( "can not instantiate embeded object for class " + clazz.getName(), e );
					}

					eo.readDBString( strings[ 1 ] );

					field.set( o, eo );
				}

				break;
			}
		}
	}

	/**
	 * Create and return the expression that represents the value of the field
	 * in the database.
	 *
	 * @param o object
	 * @return sql expression like "'<Stringvalue>'"
	 */
	final String getDBExpression( Persistent o ) throws IllegalAccessException
	{
		StringBuilder sb = new StringBuilder();

		switch( type )
		{
			// -- int --
			case VERSION:
			{
				// The version is incremented in SQL, not from the field value.
				sb.append( "version+1" );

				break;
			}
			case INT:
			{
				Integer value = (Integer)field.get( o );
				sb.append( value );
				break;
			}
			// -- long --
			case OID:
			{
				sb.append( field.get( o ) );
				break;
			}
			case LONG:
			{
				Long value = (Long)field.get( o );
				sb.append( value );
				break;
			}
			// -- float --
			case FLOAT:
			{
				Float value = (Float)field.get( o );

				if( value.isNaN() )
				{
					value = FNAN_REPLACE;
				}

				sb.append( value );
				break;
			}
			// -- double --
			case DOUBLE:
			{
				Double value = (Double)field.get( o );

				if( value.isNaN() )
				{
					value = DNAN_REPLACE;
				}

				sb.append( value );
				break;
			}
			// -- string --
			case TEXT:
			case STRING:
			{
				String value = (String)field.get( o );

				if( value == null )
				{
					value = "null";
				}

				// Null is written as the text 'null', which setValue maps back to null.
				sb.append( toSqlLiteral( value ) );
				break;
			}
			// -- boolean --
			case BOOL:
			{
				Boolean value = (Boolean)field.get( o );
				sb.append( "'" ).append( value ).append( "'" );
				break;
			}
			// -- date --
			case DATE:
			{
				Date date = (Date)field.get( o );

				String value;

				if( date == null )
				{
					value = "null";
				}
				else
				{
					value = new java.sql.Date( date.getTime() ).toString();
				}

				sb.append( "'" ).append( value ).append( "'" );
				break;
			}
			// -- time --
			case TIME:
			{
				Time time = (Time)field.get( o );

				String value;

				if( time == null )
				{
					value = "null";
				}
				else
				{
					value = time.toString();
				}

				sb.append( "'" ).append( value ).append( "'" );
				break;
			}
			// -- char --
			case CHAR:
			{
				sb.append( toSqlLiteral( String.valueOf( field.get( o ) ) ) );
				break;
			}
			// -- reference --
			case REF:
			{
				String value = writeReference( o );
				sb.append( "'" ).append( value ).append( "'" );

				break;
			}
			// -- class --
			case CLASS:
			{
				Class c = (Class)field.get( o );

				String value;

				if( c == null )
				{
					value = "null";
				}
				else
				{
					value = DB.session().getClassKey( c );
				}

				sb.append( "'" ).append( value ).append( "'" );
				break;
			}

			// one single column not used:

			case LIST:
			{
				// Lists and maps are saved as separate objects here; this case appends nothing, so
				// the expression is empty.
				writeList( o );

				break;
			}
			case MAP:
			{
				writeMap( o );

				break;
			}
			// -- embeded --
			case EMBEDED:
			{
				Embeded eo = (Embeded)field.get( o );

				if( eo == null )
				{
					// Matches the marker that setValue tests for.
					sb.append( "'embeded:null'" );
				}
				else
				{
					sb.append( toSqlLiteral( DB.session().getClassKey( eo.getClass() ) + "#" + eo.writeDBString() ) );
				}
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Return the value as a quoted SQL string literal with backslashes and
	 * quotes escaped.
	 */
	private static String toSqlLiteral( String value )
	{
		// Example: O'Brien\x becomes 'O''Brien\\x'.
		return "'" + value.replace( "\\", "\\\\" ).replace( "'", "''" ) + "'";
	}

	/**
	 * Return TRUE if the field does not need any special treatment.
	 *
	 * @return boolean
	 */
	public boolean isAllowedWhenFlatBinding()
	{
		// References and the oid are excluded from flat bindings.
		if( type == REF )
		{
			return false;
		}
		if( type == OID )
		{
			return false;
		}
		return true;
	}

	/**
	 * Make a persistent list for List objects.
	 */
	private void writeList( Object o ) throws IllegalAccessException
	{
		Persistent owner = (Persistent)o;

		// select PersistentList for the owner:

		PersistentList pList = (PersistentList)DB.session().getObject( new Query( PersistentList.class, "ownerOid", " = ", field.getName() + owner.getOidString(), false ) );

		// get new list:

		List list = (List)field.get( o );

		// write new list:

		if( list != null && list.size() > 0 )
		{
			// A new PersistentList is registered with the session; an existing one is marked
			// loaded before its entries are replaced.
			if( pList == null )
			{
				pList = new PersistentList();
				DB.session().setObject( pList );
			}
			else
			{
				pList.setLoaded( true );
			}

			pList.setOwnerOid( field.getName() + owner.getOidString() );

			pList.replaceAll( list );
		}

		// delete list if no entries exists:

		else if( pList != null )
		{
			// A null or empty list deletes the stored list, so no old entries are read back.
			DB.session().delete( pList );
		}
	}

	/**
	 * Read the entries of the PersistentList for the owner and store the
	 * stuff in a normal list.
	 */
	private void readList( Object o ) throws IllegalAccessException
	{
		Persistent owner = (Persistent)o;

		// get previous list:

		List list = (List)field.get( o );

		if( list == null )
		{
			// The existing list instance is reused if present; after clear() a missing
			// PersistentList yields an empty list, never null.
			list = new ArrayList();
		}

		list.clear();

		// select PersistentList for the owner:

		PersistentList pList = (PersistentList)DB.session().getObject( new Query( PersistentList.class, "ownerOid", " = ", field.getName() + owner.getOidString(), false ) );

		// load entries:

		if( pList != null )
		{
			// detach the list from the session:

			DB.session().deRegister( pList );

			for( int i = 0; i < pList.size(); i++ )
			{
				Object ob = pList.get( i );

				list.add( ob );
			}
		}

		// store the read list in the field:

		field.set( o, list );
	}

	/**
	 * Persist the map when the owner object is persisted.
	 */
	private void writeMap( Object o ) throws IllegalAccessException
	{
		Persistent owner = (Persistent)o;

		Map map = (Map)field.get( o );

		// select PersistentMap for the owner:

		PersistentMap pMap = (PersistentMap)DB.session().getObject( new Query( PersistentMap.class, "ownerOid", " = ", field.getName() + owner.getOidString(), false ) );

		// write new map:

		if( map != null && map.size() > 0 )
		{
			if( pMap == null )
			{
				pMap = new PersistentMap();
				// The owner key is set only on creation; an existing map keeps its key.
				pMap.setOwnerOid( field.getName() + owner.getOidString() );
				DB.session().setObject( pMap );
			}

			pMap.clear();
			pMap.putAll( map );
		}

		// delete map if no entries exists:

		else if( pMap != null )
		{
			DB.session().delete( pMap );
		}
	}

	/**
	 * Load entries from a PersistentMap.
	 */
	private void readMap( Object o ) throws IllegalAccessException
	{
		Persistent owner = (Persistent)o;

		// get previous map:

		Map map = (Map)field.get( o );

		if( map == null )
		{
			map = new HashMap();
		}

		map.clear();

		// select PersistentMap for the owner:

		PersistentMap pMap = (PersistentMap)DB.session().getObject( new Query( PersistentMap.class, "ownerOid", " = ", field.getName() + owner.getOidString(), false ) );

		// load entries:

		if( pMap != null )
		{
			Set keys = pMap.keySet();

			for( Object key : keys )
			{
				Object ob = pMap.get( key );
				map.put( key, ob );
			}
		}

		// store the read map in the field:

		field.set( o, map );
	}

	/**
	 * When registering an object, the reference is extracted and stored.
	 */
	private String writeReference( Object o ) throws DBException
	{
		Persistent ref = null;

		try
		{
			ref = (Persistent)field.get( o );
		}
		catch( Exception e )
		{
			throw new DBException( "Binding.getReference", e );
		}

		if( ref == null )
		{
			return "reference:null";
		}

		// A self reference is stored as a marker rather than its own oid.
		if( ref == o )
		{
			return "reference:self";
		}

		// An unsaved referenced object is persisted first so that it has an oid to store.
		if( ref.isNew() )
		{
			DB.session().setObject( ref );
		}

		return ref.getOidString();
	}

	/**
	 * Restore the reference from its database string.
	 */
	private void readReference( Object o, String ref ) throws IllegalAccessException
	{
		Object value = null;

		// Null, empty, [NULL] and any :null marker all give null; :self gives the owner itself.
		if( ref == null || ref.length() == 0 || ref.indexOf( "[NULL]" ) >= 0 || ref.indexOf( ":null" ) >= 0 )
		{
			value = null;
		}
		else if( ref.indexOf( ":self" ) >= 0 )
		{
			value = o;
		}
		else
		{
			// Any other text is taken as an oid and resolved to a hollow object from the session.
			value = DB.session().getHollowObject( ref );
		}

		field.set( o, value );
	}

	/**
	 * Return the type of the field.
	 *
	 * @return type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Return the value of a binding field of a parent object instance.
	 */
	public Object getValue( Object parent )
	{
		try
		{
			return field.get( parent );
		}
		catch( IllegalAccessException e )
		{
			throw new DBException( "Binding.getValue", e );
		}
	}

	/**
	 * Return the field.
	 *
	 * @return field
	 */
	public Field getField()
	{
		return field;
	}

	/**
	 * Return the name of the column in the database table.
	 *
	 * @return column name
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * Return the name of the column in the database table surounded from quotes to escape.
	 *
	 * @return column name
	 */
	public String getColumnNameSurounded()
	{
		return "`" + columnName + "`";
	}

	/**
	 * Return the name of the field
	 *
	 * @return field name
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	/**
	 * Return <code>true</code> if the column can contain NULL values.
	 *
	 * @return boolean
	 */
	public boolean isnullAllowed()
	{
		return nullAllowed;
	}

	/**
	 * Return the previous FieldBinding.
	 *
	 * @return previous binding or null
	 */
	public final FieldBinding getPrevious()
	{
		// Returns the binding just before this one in the class binding's field order, or null if
		// this is the first; used to place an added column with AFTER.
		Class c = getField().getDeclaringClass();
		FieldBinding ret = null;
		Iterator<FieldBinding> fieldIterator = Dictionary.getClassBinding( c ).getFieldIterator();
		while( fieldIterator.hasNext() )
		{
			FieldBinding b = fieldIterator.next();

			if( b.getFieldName().equals( getFieldName() ) )
			{
				return ret;
			}
			ret = b;
		}
		return ret;
	}

	/**
	 * Set the column name of the column in the database table.
	 *
	 * @param columnName new name
	 */
	public void setColumnName( String columnName )
	{
		this.columnName = columnName;
	}

	/**
	 * Set the default database value.
	 *
	 * @param def default as string, example 0 or 'default'
	 */
	public void setDef( String def )
	{
		this.def = def;
	}

	/**
	 * Set the name of the field.
	 *
	 * @param fieldName new name
	 */
	public void setFieldName( String fieldName )
	{
		this.fieldName = fieldName;
	}

	/**
	 * Set the size of the column in the database table.
	 *
	 * @param fieldSize size
	 */
	public void setFieldSize( int fieldSize )
	{
		size = fieldSize;
	}

	/**
	 * Set the internal type of the field.
	 *
	 * @param type new type
	 */
	public void setType( int type )
	{
		this.type = type;
	}

	public int getState()
	{
		return state;
	}

	public void setState( int state )
	{
		this.state = state;
	}

	/**
	 * Compares one row describing a column, with the labels Field, Type, Default and Null. It sets
	 * state to SCHEMA_EQUALS (unchanged), SCHEMA_CHANGED (change column) or SCHEMA_NEW (add
	 * column) and adds a message for each difference.
	 */
	public void compareSchema( ResultSet result, List<String> msgs ) throws SQLException
	{
		/**
		 * Set the state to SCHEMA_EQUALS = no column change.
		 */
		state = SCHEMA_EQUALS;

		// filter:

		if( type == VERSION || type == OID )
		{
			// oid and version, and lists and maps, are never compared, so they always keep state
			// SCHEMA_EQUALS.
			return;
		}

		if( type == LIST || type == MAP )
		{
			return;
		}

		/**
		 * Extract infos of the field
		 */
		String _name = Util.saveToString( result.getString( "Field" ) );
		String _type = Util.saveToString( result.getString( "Type" ) );
		String _def = Util.saveToString( result.getString( "Default" ) );
		boolean _nullAllowed = result.getBoolean( "Null" );

		if( type == INT || type == LONG )
		{
			// Strips the display width, e.g. int(11) becomes int, to match INT.
			_type = Util.removeSequenze( _type, "(", ")" );
		}

		/**
		 * Compare schema and set state (SCHEMA_CHANGED = change column, SCHEMA_NEW = add column)
		 */
		if( !_name.equalsIgnoreCase( getColumnName() ) )
		{
			msgs.add( "# field " + getFieldName() + " column name changed from [" + _name + "] to [" + getColumnName() + "]" );
			// A name mismatch means the column is added; the other checks are skipped.
			state = SCHEMA_NEW;
			return;
		}

		String tmp = getTypeString() + getSizeString();
		if( !tmp.equalsIgnoreCase( _type ) )
		{
			msgs.add( "# field " + getFieldName() + " type changed from [" + _type + "] to [" + tmp + "]" );
			state = SCHEMA_CHANGED;
		}

		if( !def.equals( _def ) )
		{
			msgs.add( "# field " + getFieldName() + " default changed from [" + _def + "] to [" + def + "]" );
			state = SCHEMA_CHANGED;
		}

		if( (isnullAllowed() != _nullAllowed) )
		{
			msgs.add( "# field " + getFieldName() + " nullAllowed changed from [" + _nullAllowed + "] to [" + isnullAllowed() + "]" );
			state = SCHEMA_CHANGED;
		}
	}

	/**
	 * Returns the ADD/CHANGE COLUMN command.
	 *
	 * @param table table name
	 * @param fieldBindingbefore binding of the preceding column or null
	 * @return the sql command or null
	 */
	public String getColumnChangeString( String table, FieldBinding fieldBindingbefore )
	{
		// filter:

		if( type == LIST || type == MAP )
		{
			return null;
		}

		String ret = null;

		if( getState() == SCHEMA_CHANGED )
		{
			// SCHEMA_CHANGED is set only when the names match, so the old and new names here are equal.
			ret = "ALTER TABLE " + table + " CHANGE " + getColumnNameSurounded() + " " + getColumnCreationString();
		}
		else if( getState() == SCHEMA_NEW )
		{
			ret = "ALTER TABLE " + table + " ADD COLUMN " + getColumnCreationString();
			if( fieldBindingbefore != null )
			{
				ret += " AFTER " + fieldBindingbefore.getColumnNameSurounded();
			}
			else
			{
				// With no preceding binding the new column goes first.
				ret += " FIRST ";
			}

		}
		return ret;
	}
}
