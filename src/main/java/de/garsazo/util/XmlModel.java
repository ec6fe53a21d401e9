/*
 * Stores an XML document persistently as the string modelString_TEXT, alongside a transient
 * XmlElement tree that is parsed from the string on demand. generateModelString rewrites the
 * string from the tree, getXmlRoot parses the string when no tree is held, and onBeforeSave
 * regenerates the string before storage. Path lookups go through findUnmarkedChild, so each one
 * marks the node it finds; clean clears the marks.
 */
package de.garsazo.util;

import de.garsazo.db.PersistentBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class XmlModel extends PersistentBase {

    private String modelString_TEXT;
    /**
     * Both transient fields are left out of serialization, so after loading, the tree is rebuilt
     * from the string and tolerant is false.
     */
    private transient XmlElement xmlRoot;
    private transient boolean tolerant;

    public XmlModel() {
        super();
    }

    public XmlModel(File file) {
        xmlRoot = new XmlElement(file);
        // Derives the string from the tree right away, then clears the marked flags across the
        // tree.
        generateModelString(false);
        clean();
    }

    public XmlModel(final XmlElement e) {
        xmlRoot = e;
        generateModelString(false);
        clean();
    }

    public String generateModelString(final boolean pretty) {
        modelString_TEXT = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
                + getXmlRoot().asXmlString(pretty);
        return modelString_TEXT;
    }

    public String getModelString() {
        if (modelString_TEXT == null) {
            // Used only when no string exists yet; subclasses override initializeModel to supply
            // their own starting document.
            modelString_TEXT = initializeModel();
        }
        return modelString_TEXT;
    }

    protected String initializeModel() {
        return "<emptyDefaultModel></emptyDefaultModel>";
    }

    public boolean isTolerant() {
        return tolerant;
    }

    public void setTolerant(boolean tolerant) {
        this.tolerant = tolerant;
    }

    public XmlModel(final String modelString) {
        // Only stores the string; parsing waits until getXmlRoot is first called.
        modelString_TEXT = modelString;
    }

    @Override
    public void onBeforeSave() {
        generateModelString(false);
    }

    public XmlModel copy() {
        // Copies the cached string, so tree edits made through setString since the last
        // generateModelString call are not in the copy.
        return new XmlModel(getModelString());
    }

    public XmlElement getParent() {
        final Composite parent = getXmlRoot().getParent();
        if (parent == null)
            throw new RuntimeException("there is no parent for this node ");
        return (XmlElement) parent;
    }

    public int getParentIndex() {
        return getParent().getChildren().indexOf(getXmlRoot());
    }

    public XmlElement getElement(final String path) {
        // Marks the found node, so repeated calls with one path return successive matches, then
        // fail or return null once all are marked.
        final XmlElement e = getXmlRoot().findUnmarkedChild(path);
        // Strict by default, so a missing path throws; when tolerant, null is returned and
        // getString gives "".
        if (!tolerant && (e == null)) {
            throw new RuntimeException("could not find XmlElement with path [" + path + "]");
        }
        return e;
    }

    public String getString(final String path) {
        XmlElement element = getElement(path);
        if (element != null) {
            return element.getText().trim();
        }
        else {
            return "";
        }
    }

    public void setString(final String path, final String txt) {
        XmlElement element = getElement(path);
        if (element != null) {
            element.setText(txt);
            // the tree changed, so the next commit stores the regenerated text
            setDirty(true);
        }
    }

    public Collection getChildren(final String path) {
        XmlElement element = getElement(path);
        if (element != null) {
            // The marked flags in the returned subtree are cleared, so its children can be looked
            // up again.
            element.setMarkedFlagRecursive(false);
            return element.getChildren();
        }
        else {
            return new ArrayList();
        }
    }

    public Collection getAllElements(final String path) {
        final ArrayList ret = new ArrayList();
        getXmlRoot().getAllElements(ret, path);
        return ret;
    }

    public void writeFile(String fileName, final boolean pretty) {
        Util.writeFile(fileName, generateModelString(pretty));
    }

    public XmlElement getXmlRoot() {
        if (xmlRoot == null) {
            xmlRoot = new XmlElement(getModelString());
        }
        if (xmlRoot == null)
            throw new RuntimeException("no XmlRoot available in this Model " +
                    (Util.isEmpty(modelString_TEXT)? "modelString is EMPTY !!!" : " modelString length =" + modelString_TEXT.length()));

        return xmlRoot;
    }

    public void clean() {
        getXmlRoot().setMarkedFlagRecursive(false);
    }

    @Override
    public String toString() {
        // Side effect: this also overwrites the stored string with the pretty-printed form.
        return generateModelString(true);
    }

}
