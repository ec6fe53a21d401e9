/*
 * Builds the persistence mapping of one Java class by reflection and uses it to move data between
 * objects and table rows. The constructor turns each non-static, non-transient field from
 * Util.getAllFields into a FieldBinding, and addXmlConfigs then overlays mapping-file settings on
 * the table, the superclass and each field. The resulting field list, in its order, drives schema
 * comparison against the table's DESCRIBE output, the column=value list for writing, loading an
 * object from a ResultSet and the column definitions for table creation. Dictionary creates each
 * instance and calls addXmlConfigs once before caching it.
 */
package de.garsazo.db.binding;

import de.garsazo.db.DB;
import de.garsazo.db.DBException;
import de.garsazo.db.Persistent;
import de.garsazo.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassBinding {

	private String className;
	private String tableName;
	private String superClassName;

	private Class  clazz = null;
    private List<FieldBinding>  fieldBindings = new ArrayList<FieldBinding>();


    public Class getClazz() {
        return clazz;
    }
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public String getSuperClassName() {
        return superClassName;
    }
    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }


    /**
     * Each field whose binding type is OID goes to index 0, so the id column comes first in every
     * generated list; with fields a, id, b the order becomes id, a, b, and a later OID field would
     * push an earlier one to second place. superClassName stays null when getSuperclass returns
     * null.
     */
    public ClassBinding(Class c) {
		clazz = c;
		className = clazz.getName();
		// Default table name: "de.garsazo.Foo" gives "de_garsazo_Foo". A "table" attribute in the mapping
		// file overrides it.
		tableName = className.replace('.', '_');

		Class superclass = clazz.getSuperclass();
		if (superclass != null) {
			superClassName = superclass.getName();
		}
        List allFields = Util.getAllFields(clazz);
		for (int i = 0; i < allFields.size(); i++) {
            Field field = (Field) allFields.get(i);
            if (isPersistentField(field)) {
                FieldBinding fieldBinding = new FieldBinding(field);
                if (fieldBinding.getType() == Constants.OID) {
                    fieldBindings.add(0, fieldBinding);
                } else {
                    fieldBindings.add(fieldBinding);
                }
            }
        }
	}
    /**
     * Does nothing when no mapping file is loaded or the class has no element in it, leaving the
     * reflection defaults. Any failure, including DBException from an unknown field type, is
     * rethrown wrapped in a new DBException.
     */
    public void addXmlConfigs() {
        if (!Dictionary.hasXmlConfigs()) return;
        try {
            BindingCfg cfg = Dictionary.getBindingCfg(className);
            if (cfg != null) {
                addXmlConfig(cfg);
                for (int i = 0; i < fieldBindings.size(); i++) {
                    FieldBinding fieldBinding = fieldBindings.get(i);
                    BindingCfg fieldCfg = cfg.getFieldConfig(fieldBinding.getField());
                    if (fieldCfg != null) {
                        fieldBinding.addXmlConfig(fieldCfg);
                    }
                }
            }
        } catch(Exception e){
            throw new DBException("error while adding xmlConfigs ",e);
        }
    }
    /**
     * Each attribute overrides only when present; otherwise the current default is kept.
     */
    private void addXmlConfig(BindingCfg cfg) {
        tableName = cfg.getAttribute("table",tableName);
        superClassName = cfg.getAttribute("superclass",superClassName);
    }

    /**
     * Final and private fields still count as persistent; only static and transient ones are
     * skipped.
     */
    public boolean isPersistentField(Field field) {
		int m = field.getModifiers();
		return !Modifier.isTransient(m) && !Modifier.isStatic(m);
	}
	public Iterator<FieldBinding> getFieldIterator() {
		return fieldBindings.iterator();
	}
	/**
	 * Linear scan with exact, case-sensitive equality on getFieldName, returning the first match
	 * or null.
	 */
	public FieldBinding getFieldBinding(String fieldName) {
		Iterator<FieldBinding> fieldIterator = getFieldIterator();
		while (fieldIterator.hasNext()) {
			FieldBinding fieldBinding = fieldIterator.next();
			if (fieldBinding.getFieldName().equals(fieldName)) {
				return fieldBinding;
			}
		}
		return null;
	}
	/**
	 * Every binding is reset to SCHEMA_NEW before the table is read, and
	 * FieldBinding.compareSchema receives the current row for each column whose name matches a
	 * field name. Statements are ordered as field changes, then drop suggestions, with a header
	 * line put first only when the list is not empty.
	 */
	public List<String> compareSchema() throws DBException {
		List<String> statements = new ArrayList<String>();
		List<String> removes = new ArrayList<String>();
		String table = getTableName();
		Iterator<FieldBinding> fi = getFieldIterator();
		while (fi.hasNext()) {
			FieldBinding fb = fi.next();
			fb.setState(Constants.SCHEMA_NEW);
		}
		try {
			Statement statement = DB.session().getConnection().createStatement();
			ResultSet result = statement.executeQuery("DESCRIBE " + table);
			while (result.next()) {
				String field = result.getString("Field");
				FieldBinding fb = getFieldBinding(field);

				if (fb != null) {
					fb.compareSchema(result, statements);
				} else {
					// Unmatched columns are only suggested: the leading "#" keeps the line a
					// comment, e.g. "#   ALTER TABLE de_garsazo_Foo DROP COLUMN old".
					removes.add("#   ALTER TABLE " + table + " DROP COLUMN "
							+ field
					);
				}
			}
			result.close();
			statement.close();
		} catch (Exception se) {
			throw new DBException("reading tabel description from DB for " + getTableName()
					+ " failed ", se);
		}
		// Each binding is given its predecessor in list order, null for the first, when it builds
		// its column change string; empty strings are dropped.
		FieldBinding pfb = null;
		for (int i = 0; i < fieldBindings.size(); i++) {
			FieldBinding fb = fieldBindings.get(i);
			String columnChangeString = fb.getColumnChangeString(table, pfb);
			if (Util.isNotEmpty(columnChangeString)) {
				statements.add(columnChangeString);
			}
			pfb = fb;
		}
		statements.addAll(removes);
		if (statements.size() > 0) {
			statements.add(0, "\n# changes in class " + getClassName());
		}
		return statements;
	}

	/**
	 * Joins column=expression pairs with commas, e.g. "`a`=1,`b`='x'"; a binding whose expression
	 * is empty is left out. Only IllegalAccessException is wrapped, other exceptions pass through
	 * unchanged.
	 */
	public String getObjectValues(Persistent o) throws DBException {
		StringBuilder sb = new StringBuilder();
		Iterator<FieldBinding> it = getFieldIterator();
		while (it.hasNext()) {
    		FieldBinding fieldBinding = it.next();
    		try {		
        		String dbExpression = fieldBinding.getDBExpression(o);
        		if (dbExpression.length()==0){
        			continue;
            	}
				// the comma goes before a pair, so a skipped last field leaves none behind
				if (sb.length() > 0) {
					sb.append(",");
				}
        		sb.append(fieldBinding.getColumnNameSurounded()).append("=");
       	    	sb.append(dbExpression);
			} catch (IllegalAccessException e) {
				throw new DBException("Binding.getObjectValues failed in class "
						+ o.getClass().getName(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * Fills every binding from the current row in list order; the first failure aborts the loop
	 * and is wrapped, so setDirty(false) is reached only after all fields were set.
	 */
	public void setObjectValues(Persistent po, ResultSet data) throws DBException {		
		Iterator<FieldBinding> iter = getFieldIterator();
		try {
			while (iter.hasNext()) {
				FieldBinding fieldBinding = iter.next();
				fieldBinding.setValue(po, data);
			}
		} catch (Exception e) {
			throw new DBException("Binding.setObjectValues failed in class " + po.getClass().getName(), e);
		}
		po.setDirty(false);
	}

	/**
	 * Only bindings that report a column contribute, joined with ", " into the column part of a
	 * table definition.
	 */
	public String getColumnCreationString() {
		StringBuilder b = new StringBuilder();
		Iterator<FieldBinding> it = getFieldIterator();
		while (it.hasNext()) {
			FieldBinding fieldBinding = it.next();
			if (fieldBinding.hasColumn()) {
				if (b.length() > 1) {
					b.append(", ");
				}
				b.append(fieldBinding.getColumnCreationString());
			}
		}
		return b.toString();
	}

}
