/*
 * Parses XML from a file, a string or a JDOM element into a tree of XmlElement nodes that hold a
 * name, text and optional attributes, and writes the tree back as XML text. The root reads its own
 * name, text and attributes, then readRecursive builds each child through createXmlElement, which
 * subclasses steer through the getEmptyInstance, initialize and withAttributes hooks. Each node
 * carries a marked flag: findUnmarkedChild marks every node it returns, so repeated lookups with
 * one path walk through successive matches until setMarkedFlagRecursive or resetMarkedFlag clears
 * the flags.
 */
package de.garsazo.util;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class XmlElement extends Composite implements Cloneable {
    /**
     * Set by findUnmarkedChild on the node it returns, so later lookups skip it; it stays set
     * until setMarkedFlagRecursive or setMarked clears it.
     */
    private boolean marked = false;

    private String text;
    /**
     * Created on the first addAttribute or addAttributes call; null means no attributes, which is
     * why every reader checks for null first.
     */
    private Map attributes = null;

    @Override
    public String getPathDelemiter() {
        return ".";
    }

    public XmlElement() {
        super();
    }

    public XmlElement(String name, String text) {
        setName(name);
        setText(text);
    }

    public XmlElement(File xmlFile) {
        // Rejects null and anything that is not a regular file before parsing starts, so these
        // cases fail with IllegalArgumentException rather than the wrapped RuntimeException below.
        if ((xmlFile == null) || !xmlFile.isFile() || !xmlFile.exists()) {
            throw new IllegalArgumentException("can not open xml-file ");
        }
        SAXBuilder builder = createBuilder();
        Document doc;
        try {
            // The InputSource gets a character stream, so FileReader decodes the bytes with the
            // platform default charset and the parser does not apply the encoding named in the XML
            // declaration.
            doc = builder.build(new InputSource(new FileReader(xmlFile)));
            // The root reads its own data and then its children; unlike nodes built in
            // createXmlElement, the root gets no initialize() call.
            readJdomElement(doc.getRootElement());
            readRecursive(doc.getRootElement());
        }
        catch (Exception e) {
            // Any parse or I/O failure is rethrown unchecked, with the original exception kept as
            // the cause.
            throw new RuntimeException("String konnte nicht in XmlElemente gewandelt werden!", e);
        }
    }

    public XmlElement(String xmlString) {
        SAXBuilder builder = createBuilder();
        Document doc;
        try {
            // A null xmlString makes the StringReader constructor throw NullPointerException
            // inside the try, so it is also wrapped as a RuntimeException.
            doc = builder.build(new InputSource(new StringReader(xmlString)));
            readJdomElement(doc.getRootElement());
            readRecursive(doc.getRootElement());
        }
        catch (Exception e) {
            throw new RuntimeException("String konnte nicht in XmlElemente gewandelt werden!", e);
        }
    }

    /**
     * non-validating builder that does not resolve external entities or DTDs
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // A non-validating parser can still fetch a DTD named in a DOCTYPE, so this flag is needed
        // as well as the two entity flags.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Unlike the file and string constructors, exceptions from this path are not wrapped.
     */
    public XmlElement(Element je) {
        readJdomElement(je);
        readRecursive(je);
    }

    /**
     * Name, text and attributes only; children are added separately by readRecursive.
     */
    protected void readJdomElement(Element e) {
        setName(e.getName());
        readJdomText(e);
        readJdomAttributes(e);
    }

    protected void readJdomAttributes(Element e) {
        // withAttributes returns false in this class, so parsed attributes are dropped unless a
        // subclass overrides it; addAttribute called directly still stores values.
        if(withAttributes()) {
            List attrs = e.getAttributes();
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attribute = (Attribute) attrs.get(i);
                addAttribute(attribute.getName(), attribute.getValue());
            }
        }
    }

    public void addAttribute(String key, Object val) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        // A duplicate key replaces the earlier value.
        attributes.put(key, val);
    }

    public void addAttributes(Map other) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.putAll(other);
    }

    public boolean hasAttribute(String key) {
        if (attributes == null) {
            return false;
        }
        return attributes.containsKey(key);
    }

    public String getAttribute(String key) {
        if (attributes == null) {
            return null;
        }
        // Values are stored as Object but read as String, so a non-String value added through
        // addAttribute fails here with ClassCastException.
        return (String) attributes.get(key);
    }

    public int getAttribute(String key, int def) {
        String attribute = getAttribute(key);
        if (attribute != null) {
            // The default applies only when the attribute is absent; a present but non-numeric
            // value such as "abc" throws NumberFormatException.
            return Integer.parseInt(attribute);
        }
        return def;
    }

    public boolean getAttribute(String key, boolean def) {
        String attribute = getAttribute(key);
        if (attribute != null) {
            // Any value other than "true", ignoring case, gives false; for example "yes" yields
            // false, not the default.
            return Boolean.parseBoolean(attribute);
        }
        return def;
    }

    public String getAttribute(String key, String def) {
        String attribute = getAttribute(key);
        if (attribute != null) {
            return attribute;
        }
        return def;
    }

    protected boolean withAttributes() {
        return false;
    }

    protected void readJdomText(Element e) {
        // JDOM getText returns only this element's own text content, not the text of its
        // descendants.
        text = e.getText();
    }

    protected void readRecursive(Element e) {
        List elements = e.getChildren();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            Element je = (Element) iter.next();
            // Children are appended in document order, each fully built, subtree included, before
            // the next one.
            addChild(createXmlElement(je));
        }
    }

    public XmlElement findUnmarkedChild(String path, final boolean removeChild) {
        final XmlElement result = findUnmarkedChild(path);
        if (removeChild) {
            if (result != null) {
                // The match has already been marked by the lookup, so it stays marked after
                // removal.
                this.removeChild(result);
            }
        }
        return result;
    }

    public XmlElement findUnmarkedChild(String path) {
        // A leading delimiter makes the path relative to this node: if getPath() is "root", then
        // ".item" becomes "root.item".
        if (path.startsWith(getPathDelemiter())) {
            path = getPath() + path;
        }
        // Prunes the walk, since no node below this one is searched when the target does not start
        // with this node's path.
        if (!path.startsWith(getPath())) {
            return null;
        }
        // Preorder depth-first: this node is tested before its children, and the first unmarked
        // exact match is marked and returned; once every match is marked, the result is null until
        // the flags are cleared.
        if (!isMarked() && getPath().equals(path)) {
            setMarked(true);
            return this;
        }
        Iterator iter = getChildIterator();
        while (iter.hasNext()) {
            XmlElement el = (XmlElement) iter.next();
            XmlElement found = el.findUnmarkedChild(path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Order matters: the subclass picks the instance type, the node reads its own data,
     * initialize() runs while it still has no children, and only then are the children built.
     */
    private XmlElement createXmlElement(Element je) {
        XmlElement xe = getEmptyInstance(je);
        xe.readJdomElement(je);
        xe.initialize();
        xe.readRecursive(je);
        return xe;
    }

    protected void initialize() {}

    /**
     * Subclasses override this to build their own node types, and can use the JDOM element, for
     * example its name, to choose which type.
     */
    protected XmlElement getEmptyInstance(final Element je) {
        return new XmlElement();
    }

    /**
     * The readAttribute overloads read from the given JDOM element, not from this node's attribute
     * map; a missing or unconvertible value returns def.
     */
    public float readAttribute(Element e, String key, float def) {
        Attribute attribute = e.getAttribute(key);
        if (attribute == null)
            return def;
        try {
            return attribute.getFloatValue();
        }
        catch (Exception dce) {
            return def;
        }
    }

    public int readAttribute(Element e, String key, int def) {
        Attribute attribute = e.getAttribute(key);
        if (attribute == null)
            return def;
        try {
            return attribute.getIntValue();
        }
        catch (Exception dce) {
            return def;
        }
    }

    public String readAttribute(Element e, String key, String def) {
        Attribute attribute = e.getAttribute(key);
        if (attribute == null)
            return def;
        try {
            return attribute.getValue();
        }
        catch (Exception dce) {
            return def;
        }
    }

    public boolean readAttribute(Element e, String key, boolean def) {
        Attribute attribute = e.getAttribute(key);
        if (attribute == null)
            return def;
        try {
            return attribute.getBooleanValue();
        }
        catch (Exception dce) {
            return def;
        }
    }

    public void resetMarkedFlag() {
        setMarkedFlagRecursive(false);
    }

    public void setMarkedFlagRecursive(final boolean how) {
        // Sets the flag on this node and every descendant, preorder.
        marked = how;
        Iterator iter = getChildIterator();
        while (iter.hasNext()) {
            XmlElement element = (XmlElement) iter.next();
            element.setMarkedFlagRecursive(how);
        }
    }

    /**
     * liefert ne liste allter elemente die ausgehend von diesem pfad entsprechen
     *
     * @param list
     * @param path
     */
    public void getAllElements(final List list, final String path) {
        // A path with a leading delimiter matches any node whose path ends with it, anywhere in
        // the tree; any other path must equal the node's full path. Marked flags are neither read
        // nor changed.
        if (path.startsWith(getPathDelemiter())) {
            if (getPath().endsWith(path)) {
                list.add(this);
            }
        }
        else {
            if (getPath().equals(path)) {
                list.add(this);
            }
        }
        // The walk continues below a matching node, so nested matches are collected too, in
        // preorder.
        Iterator iter = getChildIterator();
        while (iter.hasNext()) {
            XmlElement element = (XmlElement) iter.next();
            element.getAllElements(list, path);
        }
    }

    @Override
    public String toString() {
        // A debug dump: path, text, hash code and marked flag for each node, then its subtree,
        // each node's line ending in newline plus carriage return.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getPath());
        buffer.append("<" + getText() + "> ");
        buffer.append(hashCode());
        buffer.append("   " + isMarked());
        buffer.append("\n\r");
        Iterator iter = getChildIterator();
        while (iter.hasNext()) {
            buffer.append(iter.next().toString());
        }
        return buffer.toString();
    }

    public String asXmlString() {
        return asXmlString(false);
    }

    public String asPrettyXmlString() {
        return asXmlString(true);
    }

    public String asXmlString(final boolean pretty) {
        StringBuffer buffer = new StringBuffer();
        if (pretty) {
            buffer.append(Util.createString(getLevel(), "  "));
        }
        buffer.append("<" + getName() + getAttributesString() + ">");
        // Pretty mode breaks the line after the opening tag only for nodes with children, so a
        // leaf stays on one line.
        if (pretty && !isLeaf()) {
            buffer.append("\r\n");
        }

        // Text is trimmed before escaping, so leading and trailing whitespace is lost when the
        // tree is written and parsed again.
        buffer.append(new XMLOutputter().escapeElementEntities(getText().trim()));
        final Iterator iter = getChildIterator();
        while (iter.hasNext()) {
            final XmlElement e = (XmlElement) iter.next();
            buffer.append(e.asXmlString(pretty));
        }
        if (pretty && !isLeaf()) {
            buffer.append(Util.createString(getLevel(), "  "));
        }
        buffer.append("</" + getName() + ">");
        if (pretty) {
            buffer.append("\r\n");
        }

        return buffer.toString();
    }

    protected String getAttributesString() {
        StringBuilder sb = new StringBuilder();

        // Attributes are written only when withAttributes() is true; their order follows HashMap
        // iteration and is not fixed.
        if(withAttributes()) {
            if(attributes != null) {
                Set set = attributes.keySet();
                for(Iterator iterator = set.iterator(); iterator.hasNext();) {
                    Object key = iterator.next();
                    sb.append(" ").append(key).append("=\"");
                    sb.append(attributes.get(key)).append("\"");
                }
            }
        }

        return sb.toString();
    }

    public void setMarked(final boolean marked) {
        this.marked = marked;
    }

    public final boolean isMarked() {
        return marked;
    }

    public String getText() {
        return Util.saveToString(text);
    }

    public void setText(final String text) {
        this.text = text;
    }

    /**
     * A missing child gives an empty string; a found child's text is trimmed.
     */
    public String getChildText(final String path) {
        final XmlElement child = (XmlElement) findChild(path);
        if (child == null)
            return "";
        return Util.saveToString(child.getText()).trim();
    }

    public int getChildValue(final String path, final int def) {
        final XmlElement child = (XmlElement) findChild(path);
        if (child == null)
            return def;
        try {
            // Surrounding whitespace is trimmed first, so " 12 " gives 12, while "1.5" falls back
            // to def.
            return Integer.parseInt(child.getText().trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    public double getChildValue(final String path, final double def) {
        final XmlElement child = (XmlElement) findChild(path);
        if (child == null)
            return def;
        try {
            return Double.parseDouble(child.getText().trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getChildValue(final String path, final boolean def) {
        final XmlElement child = (XmlElement) findChild(path);
        if (child == null)
            return def;
        try {
            // Boolean.valueOf does not throw on a string; anything other than "true", ignoring
            // case, gives false rather than def.
            return Boolean.valueOf(child.getText().trim());
        }
        catch (Exception e) {
            return def;
        }
    }

    protected void prepareRecursive() {
        // Preorder: a parent is prepared before any of its children.
        prepareElement();
        final ListIterator childIterator = getChildIterator();
        while (childIterator.hasNext()) {
            final XmlElement element = (XmlElement) childIterator.next();
            element.prepareRecursive();
        }
    }

    protected void prepareElement() {

    }
}
