package de.garsazo.db;

import de.garsazo.db.binding.Dictionary;
import de.garsazo.util.Composite;
import de.garsazo.util.StrTokenizer;
import de.garsazo.util.StringDivider;
import de.garsazo.util.Util;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements conditions to select a subquery from the DB
 */
public class Query extends Composite {


    // Target
    /**
     * target of the query (the class from witch you wan't to select)
     */
    private Class target;

    /**
     * attribute path of the query (the left part of the term)
     */
    private String path;

    /**
     * operation of th query (<, > ,<= ,...)
     */
    private String op;

    /**
     * value of the query (the right part of the term)
     */
    private String value;

    /**
     * this beheaviour can be trigered by the parent query optionaly
     */
    private String concatOperator = "";

    /**
     * used to execute direct sql where parts
     */
    private String directSqlStatement;

    /**
     * wether the value contains a string or not
     */
    private boolean isString;

    /**
     * relevant tables for all Sub-Qeries
     */
    private Set <String> tables = new TreeSet <String>();

    /**
     * where part of the query for all subclauses
     */
    private String condition = "";

    /**
     * column the query result is ordered by, empty for no order
     */
    private String orderColumn = "";

    /**
     * specification wether the query result is limited to a number of lines or not
     */
    private long limit = -1;

    private boolean negated;

    private boolean initialized;


    /**
     * true if the query needs to look if someone tries to hack the code
     */
    private boolean needsSQLIntrusionCheck = true;


    /**
     * constructor
     */
    public Query() {
    }

    /**
     * constructor
     *
     * @param target - target of the query
     */
    public Query(Class target) {
        this.target = target;
        needsSQLIntrusionCheck = false;
    }

    /**
     * constructor
     *
     * @param target         - target of the query
     * @param completeClause the direct sql from where part to query
     */
    public Query(Class target, String completeClause) {
        checkValue(completeClause);
        this.target = target;
        this.directSqlStatement = completeClause;
    }

    /**
     * negates the condition of this query
     */
    public Query negate() {
        negated = true;
        return this;
    }

    /**
     * Konstruktor
     *
     * @param target
     * @param path
     * @param op
     * @param value
     */
    public Query(Class target, String path, String op, Object value) {
        this(target, path, op, value, true);
    }

    /**
     * @param target
     * @param path
     * @param op
     * @param value
     * @param needsIntrusionCheck true if the query needs to look if someone tries to hack the code
     */
    public Query(Class target, String path, String op, Object value, boolean needsIntrusionCheck) {
        this.needsSQLIntrusionCheck = needsIntrusionCheck;
        this.target = target;
        this.path = path;
        this.op = op;
        if (value instanceof String) {
            checkValue((String) value);
            String strValue = (String) value;
            this.value = strValue;
            this.isString = true;
        } else if (value instanceof Integer) {
            Integer intValue = (Integer) value;
            this.value = intValue.toString();
            this.isString = false;
        } else if (value instanceof Double) {
            Double doubleValue = (Double) value;
            this.value = doubleValue.toString();
            this.isString = false;
        } else if (value instanceof Long) {
            Long longValue = (Long) value;
            this.value = longValue.toString();
            this.isString = false;
        } else if (value instanceof Float) {
            Float floatValue = (Float) value;
            this.value = floatValue.toString();
            this.isString = false;
        } else if (value instanceof Boolean) {
            Boolean booleanValue = (Boolean) value;
            this.value = booleanValue.toString();
            this.isString = true;
        } else if (value instanceof Date) {
            java.util.Date dateValue = (java.util.Date) value;
            // the text FieldBinding stores for a date field
            this.value = new java.sql.Date(dateValue.getTime()).toString();
            this.isString = true;
        } else if (Persistent.class.isAssignableFrom(value.getClass())) {
            if (op != Query.EQ) {
                throw new DBException("object referenzes in Queries must use EQ operator.");
            }
            this.value = ((Persistent) value).getOidString();
            this.isString = true;
        }
    }


    public Query avoidIntrusionCheck() {
        this.needsSQLIntrusionCheck = false;
        return this;
    }


    /**
     * sets the concat operator of a query
     *
     * @param concatOperator - operator that specifies the way the next query should be concatenated
     */
    private void setConcatOperator(String concatOperator) {
        this.concatOperator = concatOperator;
    }


    /**
     * sets the order column of a query
     *
     * @param orderColumn a string that specifies which field of the query will be ordered
     * @return Orderer query
     */
    public Query orderByColumn(String orderColumn) {
        this.orderColumn = orderColumn;
        return this;
    }

    /**
     * sets the row limit of a query
     *
     * @param limit long number how many rows should be selected
     * @return query
     */
    public Query limit(long limit) {
        this.limit = limit;
        return this;
    }


    /**
     * get the order part of a query ( order by)
     *
     * @return OrderPart
     */
    public String getOrderPart() {
        if (Util.isEmpty(orderColumn)) {
            return "";
        }
        return " ORDER BY " + orderColumn;
    }

    /**
     * get the limit part of a query ( limit )
     *
     * @return LimitPart
     */
    public String getLimitPart() {
        if (limit < 0) {
            return "";
        }
        return " LIMIT " + limit;
    }


    /**
     * this method checks the given string for potential sql Intrusions
     *
     * @param value string to check
     * @throws DBException if someone tries to manipulate the sql statement
     */
    private void checkValue(String value) throws DBException {
        if (!needsSQLIntrusionCheck) {
            return;
        }
        needsSQLIntrusionCheck = false;

        if (null == value)
            return;

        if (value == "")
            return;


        if (value.indexOf(';') >= 0) {
            throw new DBException("';' is not allowed in Query-value");
        }
        if (value.indexOf("--") >= 0) {
            throw new DBException("'--' is not allowed in Query-value");
        }

    }


    /**
     * check if an query is empty or not
     *
     * @return true if it is empty, false if it isn't
     */
    private boolean isEmpty() {
        boolean lokalEmpty = isLokalEmpty();
        boolean cildrenEmpty = true;
        for (Iterator it = getChildIterator(); it.hasNext(); ) {
            Query query = (Query) it.next();
            if (!query.isEmpty()) {
                cildrenEmpty = false;
            }
        }
        return lokalEmpty && cildrenEmpty;
    }

    /**
     * check if an query is lokally empty or not
     *
     * @return true if it is empty, false if it isn't
     */
    private boolean isLokalEmpty() {
        if (Util.isNotEmpty(directSqlStatement)) {
            return false;
        }
        boolean notEmpty = Util.isNotEmpty(path) && Util.isNotEmpty(op) && Util.isNotEmpty(value);
        return !notEmpty;
    }


    /**
     * Getter for the target member
     *
     * @return target class of the query
     */
    public Class getTarget() {
        return target;
    }

    /**
     * Copies this query for another target
     *
     * @param aTarget
     */
    public Query copyToTarget(Class aTarget) {
        Query ret = (Query) this.copy();
        ret.target = aTarget;
        // the copy joins the tables of its own target only
        ret.tables = new TreeSet <String>();
        return ret;
    }


    /**
     * build path expressions for pointer traversial
     */
    private String buildPathExpressions() {
        if (path.indexOf("->") >= 0) {
            tables.add(getTableName());
            // çonstruct clause for pointer traversial
            String cond = "";
            String fieldName = "";
            String columnName = "";
            String className = target.getName();
            String tableName = getTableName();
            Class aClass = target;
            int count = 0;
            StrTokenizer st = new StrTokenizer(path, "->");
            int stop = st.countTokens() - 1;
            while (st.hasMoreElements()) {
                String part = st.nextToken();
                StringDivider sd = new StringDivider(part, "{");
                if (sd.ok()) {
                    fieldName = sd.pre();
                    columnName = Dictionary.getClassBinding(aClass).getFieldBinding(fieldName).getColumnNameSurounded();

                    if (cond.length() > 0) {
                        cond += " AND ";
                    }
                    cond += tableName + "." + columnName + " = ";
                    className = sd.post().substring(0, sd.post().length() - 1);
                    aClass = Util.createClass(className);
                    // the joined table is named after the path to it, so a class can join itself
                    tableName += "_" + fieldName;
                    String classKey = DB.session().getClassKey(aClass);
                    cond += "CONCAT(\"" + classKey + ":\"," + tableName + ".oid)";
                    tables.add(getTableName(aClass) + " " + tableName);
                } else {
                    fieldName = part;
                    columnName = Dictionary.getClassBinding(aClass).getFieldBinding(fieldName).getColumnNameSurounded();
                    // try to access the other table and join it into the query
                    if (count < stop) {
                        if (cond.length() > 0) {
                            cond += " AND ";
                        }
                        cond += tableName + "." + columnName + " = ";
                        // get the value (oid) to place
                        Class c = Util.createClass(className);
                        // the field may be declared in a superclass of the target
                        Field f = Util.getField(c, fieldName);
                        if (f == null) {
                            throw new RuntimeException("There is no declared Field in BO with name " + fieldName);
                        }
                        className = f.getType().getName();
                        aClass = Util.createClass(className);
                        tableName += "_" + fieldName;
                        String classKey = DB.session().getClassKey(aClass);
                        cond += "CONCAT(\"" + classKey + ":\"," + tableName + ".oid)";
                        tables.add(getTableName(aClass) + " " + tableName);
                    }
                }
                count++;
            }
            return cond + " AND " + tableName + "." + columnName;
        } else {
            return Dictionary.getClassBinding(target).getFieldBinding(path).getColumnNameSurounded();
        }
    }


    /**
     * init this query and its chidren
     */
    private void init() {
        if (initialized) {
            return;
        }
        for (Iterator it = getChildIterator(); it.hasNext(); ) {
            Query query = (Query) it.next();
            query.init();
            tables.addAll(query.tables);
        }
        // process this part
        if (!isDirectSql() && !isLokalEmpty()) {
            String vstr = value;
            if (isString) {
                vstr = "'" + escapeStringLiteral(value) + "'";
                vstr = vstr.replace('*', '%');
                // detect wildcards
                if (vstr.indexOf('%') >= 0) {// Wildcard
                    if (op == Query.EQ) { // if oper is EQ replace it by LIKE
                        op = Query.LIKE;
                    }
                }
            }
            condition = buildPathExpressions() + op + vstr;
        }
        initialized = true;
    }

    /**
     * escapes a value for use inside a quoted sql string literal
     *
     * @param s the raw value
     * @return the escaped value
     */
    private static String escapeStringLiteral(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * check if query is an direct sql query or not
     *
     * @return true if it is an direct sql query, false if it isn't
     */
    private boolean isDirectSql() {
        return Util.isNotEmpty(directSqlStatement);
    }

    /**
     * concat an and query to this query
     *
     * @param c the query to concat
     * @return the concated query
     */
    public Query and(Query c) {
        c.setConcatOperator(Query.AND);
        addChild(c);
        return this;
    }

    /**
     * concat an or query to this query
     *
     * @param c the query to concat
     * @return the concated query
     */
    public Query or(Query c) {
        c.setConcatOperator(Query.OR);
        addChild(c);
        return this;
    }

    /**
     * retrieve the string of the column selection part of this query
     *
     * @return the column string
     */
    private String getColumnSelection() {
        return getTableName() + ".*";
    }


    /**
     * retrieve the involved tables part of this query
     *
     * @return the tables string
     */
    public String getTables() {
        init();
        String tablenames = "";
        if (tables.size() > 0) {
            for (Iterator <String> iterator = tables.iterator(); iterator.hasNext(); ) {
                String s = iterator.next();
                if (tablenames.length() > 0) {
                    tablenames += " ,";
                }
                tablenames += s;
            }
            return tablenames;
        } else {
            return getTableName();
        }
    }

    /**
     * retrieve the table name
     *
     * @return the table name
     */
    public String getTableName() {
        return getTableName(target);
    }

    /**
     * retrieve the table name of a given class
     *
     * @param c the class to get the table from
     * @return the table name
     */
    public String getTableName(Class c) {
        return Dictionary.getClassBinding(c).getTableName();
    }


    public String getCondition() {
        init();
        if (isEmpty()) {
            return "";
        }
        boolean brakets = false;
        // built in a local, so each call renders the same text
        String condition = this.condition;
        for (Iterator it = getChildIterator(); it.hasNext(); ) {
            Query query = (Query) it.next();
            if (condition.length() > 0 && !query.isEmpty()) {
                condition += query.concatOperator;
            }
            if (!query.isEmpty()) {
                condition += query.getCondition();
                brakets = true;
            }
        }
        if (Util.isNotEmpty(condition) && brakets) {
            condition = "(" + condition + ")";
        }

        return (negated ? " NOT " : "") + condition;
    }


    public String toString() {
        init();
        return "SELECT " + getColumnSelection() + " FROM " + getTables() + getWhereClause();
    }


    public String getWhereClause() {
        init();
        if (isDirectSql()) {
            return directSqlStatement;
        }
        String con = getCondition();
        if (con.length() > 0) {
            con = " WHERE " + con;
        }
        return con + getOrderPart() + getLimitPart();
    }


    // Operators
    public static final String EQ = " = ";
    public static final String LE = " <= ";
    public static final String GE = " >= ";
    public static final String LT = " < ";
    public static final String GT = " > ";
    public static final String LIKE = " like ";
    public static final String AND = " AND ";
    public static final String OR = " OR ";
}
