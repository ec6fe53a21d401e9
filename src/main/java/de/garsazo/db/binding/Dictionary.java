/*
 * Keeps one ClassBinding per Java class for the whole process and holds the optional mapping-file
 * tree that ClassBinding reads its overrides from. All lookups lock the bindings map; the first
 * lookup, while the map is still empty, reads the mapping file. getBindingCfg may only be called
 * after hasXmlConfigs returned true.
 */
package de.garsazo.db.binding;

import de.garsazo.db.DBException;
import de.garsazo.db.Persistent;
import de.garsazo.util.Environment;
import de.garsazo.util.Ini;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Dictionary {

    private static Map bindings = new HashMap();

    private static BindingCfg xmlConfigs = null;

    /**
     * Keys the lookup by the object's runtime class, so subclasses get their own binding.
     */
    public static ClassBinding getClassBinding(Persistent p) {
        return getClassBinding(p.getClass());
    }

    /**
     * The binding is cached only after addXmlConfigs succeeds, so a class whose mapping fails
     * throws again on the next call instead of being stored half-configured.
     */
    public static ClassBinding getClassBinding(Class pClass) {
        synchronized (bindings) {
            if (bindings.size() == 0) {
                loadMappingFile();
            }
            ClassBinding cb = (ClassBinding) bindings.get(pClass);
            if (cb == null) {
                cb = new ClassBinding(pClass);
                cb.addXmlConfigs();
                bindings.put(pClass, cb);
            }
            return cb;
        }
    }
    /**
     * Loads at most once, since a non-null xmlConfigs skips everything. With "mapping.file.use"
     * false nothing is loaded; a missing file throws DBException, while a file that fails to parse
     * prints the stack trace and ends the process with exit code -2.
     */
    public static void loadMappingFile() {
        if (xmlConfigs == null) {
            boolean useMappingFile = Ini.getBoolen("mapping.file.use", false,"shall a mapping-file be used");
            if(!useMappingFile){
                System.out.println("no schema mapping file is used");
                return;
            }
            String mappingFileName = Ini.getString("mapping.file", "mapping.xml","name of the optional mapping-file");
            String mappingFileDir = Ini.getString("mapping.file.dir", "bin","sets where mapping-file is located");
            File file = Environment.getFile(mappingFileDir, mappingFileName);
            if (!file.exists() || !file.isFile()){
                throw new DBException("no schema-mapping-file found dir="+mappingFileDir+" file="+mappingFileName);
            }
            System.out.print("reading schema mapping file : " + file.getAbsolutePath() + " ... ");
            try {
                xmlConfigs = new BindingCfg(file);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-2);
            }
            System.out.println( " done OK. ");
        }
    }
    /**
     * False when no file was loaded or its root element has no children.
     */
    public static boolean hasXmlConfigs(){
        return xmlConfigs != null && xmlConfigs.getChildrenSize()>0;
    }
    public static BindingCfg getBindingCfg(String className) {
        // Needs a loaded mapping file; callers check hasXmlConfigs first. Class "de.garsazo.Foo" is
        // looked up under "mapping.de.ama.Foo".
        return (BindingCfg) xmlConfigs.findUnmarkedChild("mapping."+className);
    }
}
