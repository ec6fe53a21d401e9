/*
 * Runs an abstract callback over every element matching a path: run() collects the matches with
 * XmlModel.getAllElements and passes each one, wrapped in a new XmlModel, to execute. The
 * constructor starts the walk itself, either inline or on a new thread.
 */
package de.garsazo.util;

import java.util.Collection;
import java.util.Iterator;

public abstract class XmlModelIterator implements Runnable {

    private XmlModel xmlModel;

    private String path;

    public XmlModelIterator(final XmlModel xmlModel, final String path) {
        this(xmlModel, path, false);
    }

    public XmlModelIterator(final XmlModel xmlModel, final String path,
            final boolean asThread) {
        this.xmlModel = xmlModel;
        this.path = path;
        // Clears the marked flags before the walk; run() clears them again afterwards.
        xmlModel.clean();
        if (asThread) {
            new Thread(this).start();
        }
        else {
            // run() starts from this superclass constructor, so the subclass constructor body has
            // not run yet and its own fields are still unset when execute is called.
            run();
        }
    }

    @Override
    public void run() {
        Collection col = xmlModel.getAllElements(path);

        for (Iterator iterator = col.iterator(); iterator.hasNext();) {
            XmlElement xmlElement = (XmlElement) iterator.next();
            // Wrapping an element regenerates its string and clears the marked flags in its
            // subtree.
            execute(new XmlModel(xmlElement));
        }
        xmlModel.clean();
    }

    public abstract void execute(XmlModel model);

}
