/*
 * Wraps one element of the XML mapping file and gives typed access to its attributes, each getter
 * taking a fallback used when the attribute is absent. A class element supplies table and
 * superclass (read by ClassBinding), a field element supplies type, column, default, length and
 * null rule. Children of a loaded tree are reached by path through findUnmarkedChild and cast back
 * to BindingCfg, which is how Dictionary finds a class element and getFieldConfig finds the
 * element for one Java field.
 */
package de.garsazo.db.binding;

import de.garsazo.db.DBException;
import de.garsazo.util.XmlElement;

import java.io.File;
import java.lang.reflect.Field;

import org.jdom.Element;

public class BindingCfg extends XmlElement implements Constants{

    protected boolean withAttributes() {
        return true;
    }
    public BindingCfg(){
        super();
    }
    public BindingCfg(File xmlFile){
        super(xmlFile);
    }

    /**
     * Returns a fresh BindingCfg and ignores the given element; the casts in getFieldConfig and
     * Dictionary.getBindingCfg rely on child elements being of this type.
     */
    protected XmlElement getEmptyInstance(Element je) {
        return new BindingCfg();
    }

    /**
     * Matches the "type" attribute case-insensitively against fixed spellings, so type="Double"
     * gives DOUBLE (5); a missing attribute, or the literal "na", returns def, and any other
     * spelling throws DBException. No spelling yields OID, VERSION or NOT_DEFINED.
     */
    public int getFieldType(int def) {
        String attr = getAttribute("type","na");
        if (attr.equalsIgnoreCase("na")) {
            return def;
        }
        if (attr.equalsIgnoreCase("string")) {
            return STRING;
        }
        if (attr.equalsIgnoreCase("float")) {
            return FLOAT;
        }
        if (attr.equalsIgnoreCase("double")) {
            return DOUBLE;
        }
        if (attr.equalsIgnoreCase("long")) {
            return LONG;
        }
        if (attr.equalsIgnoreCase("boolean")) {
            return BOOL;
        }
        if (attr.equalsIgnoreCase("int")) {
            return INT;
        }
        if (attr.equalsIgnoreCase("date")) {
            return DATE;
        }
        if (attr.equalsIgnoreCase("time")) {
            return TIME;
        }
        if (attr.equalsIgnoreCase("char")) {
            return CHAR;
        }
        if (attr.equalsIgnoreCase("class")) {
            return CLASS;
        }
        if (attr.equalsIgnoreCase("blob")) {
            return BLOB;
        }
        if (attr.equalsIgnoreCase("text")) {
            return TEXT;
        }
        if (attr.equalsIgnoreCase("list")) {
            return LIST;
        }
        if (attr.equalsIgnoreCase("map")) {
            return MAP;
        }
        if (attr.equalsIgnoreCase("embeded")) {
            return EMBEDED;
        }
        if (attr.equalsIgnoreCase("ref")) {
            return REF;
        }
        throw new DBException("the field-type [" + attr + "] is unknown");
    }
    public boolean getNullAllowed(boolean b) {
        return getAttribute("nullAllowed",b);
    }
    /**
     * Stores the flag as the text "true" or "false", which getNullAllowed reads back through the
     * boolean overload of getAttribute.
     */
    public void setNullAllowed(boolean b){
        addAttribute("nullAllowed", String.valueOf(b));
    }

    public String getColumnName(String def) {
        return getAttribute("column",def);
    }
    public void setColumnName(String colName){
        addAttribute("column",colName);
    }
    public String getDefaulValue(String def) {
        return getAttribute("default",def);
    }
    public void setDefaultValue(String val){
        addAttribute("default",val);
    }

    public int getLength(int def) {
        return getAttribute("length",def);
    }
    public void setLength(int length){
        addAttribute("length",String.valueOf(length));
    }
    public String getLeafName() {
        return getAttribute("name", "mapping");
    }
    public void setLeafName(String name){
        addAttribute("name",name);
    }

    /**
     * Looks up the child by the path "." plus the field name, so field price is searched as
     * ".price"; ClassBinding.addXmlConfigs treats a null result as no settings for that field.
     */
    public BindingCfg getFieldConfig(Field field) {
        String path = "." + field.getName();
        return (BindingCfg) findUnmarkedChild(path);
    }
}
