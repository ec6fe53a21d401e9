/*
 * Test model with one public field per supported type, read and written directly by
 * FieldTypesTest. It extends PersistentBase but does not implement PersistentMarker.
 */
package de.garsazo.db.model;

import de.garsazo.db.PersistentBase;
import de.garsazo.util.Time;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Test class with a field of each supported type.
 */
public class Values extends PersistentBase {
	public String s;
	public int i;
	public long l;
	public float f;
	public double d;
	public boolean b;
	public char c;
	public Date date;
	public Time time;
	public Class clazz;
	public Color color;
	public String note_TEXT;
	public List list;
	public Map map;
}
