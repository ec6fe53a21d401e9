/*
 * Rewrites compiled classes that implement the persistence marker interface so they carry
 * object-id, version, dirty and loaded state, field access that lazy-loads and marks the object
 * dirty, a no-argument constructor and the Persistent interface. The no-argument constructor sets
 * up class loader mode, where a caller hands each CtClass to enhance. The String[] constructor
 * walks an input directory, enhances each .class file it finds, writes the results to an output
 * directory and records the fields of each class in a generated XML mapping file. All work goes
 * through one default ClassPool. A marker field added at the start of enhance stops a class from
 * being processed twice.
 */
package de.garsazo.db.tools;

import de.garsazo.util.UniversalIterator;
import de.garsazo.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;

public class Enhancer 
{
	/**
	 * Shared by both modes; ApplicationStarter passes this same pool to its Loader through
	 * getPool.
	 */
	private ClassPool pool = ClassPool.getDefault();
	
    private String inDirName;
	private String outDirName;
	private int verbose;
	private String[] args;
	private List<String> errors = new ArrayList<String>();
	private int fileCount;
	private int enhancedCount;
	/**
	 * Used only in file system mode, between openSchemaFile and closeSchemaFile; class loader mode
	 * never writes to it.
	 */
	private BufferedWriter schema;
	/**
	 * Set only by the no-argument constructor; when true, enhance writes neither schema entries
	 * nor class files.
	 */
	private boolean isClassLoaderMode;
	
	private static final String ENHANCED_MARCER_FIELD = "enhanced";
	private static final String PERSISTENT_IFC = "de.garsazo.db.Persistent";
	private static final String PERSISTENT_BASE = "de.garsazo.db.PersistentBase";
	private static final String PERSISTENT_MARKER_IFC = "de.garsazo.db.PersistentMarker";
	private static final String EMBEDED_IFC = "de.garsazo.db.Embeded";

	/**
	 * Class loader mode: no directories or schema file are used, and verbose 1 lets level-1
	 * messages such as enhanced OK through.
	 */
	public Enhancer() 
	{  
		verbose = 1;  
		isClassLoaderMode = true; 
		addImports();
    }
	
	public ClassPool getPool() {
		return pool;
	}
	
	/**
	 * File system mode does all its work inside the constructor. The order matters: walkFiles
	 * calls enhance, which writes to the schema file opened just before, and the file is closed
	 * only after the walk.
	 */
	public Enhancer(String[] args) // file system mode
	{
		this.args = args;
		// A missing inDir prints usage and exits the JVM inside getCommandLineParam.
		inDirName  = getCommandLineParam("inDir"  ,"mandatory");
		if(!new File(inDirName).isAbsolute()) 
		{
			inDirName = new File(inDirName).getAbsolutePath();  
		}
		// outDir defaults to the already absolute inDir; only a value starting with a dot is made
		// absolute, so a value such as out stays relative.
		outDirName = getCommandLineParam("outDir" ,inDirName);
		if(outDirName.startsWith(".")) 
		{
			outDirName = new File(outDirName).getAbsolutePath();
		}
		verbose    =  Integer.parseInt(getCommandLineParam("verbose" ,"0")); 
      
			// Backslashes become forward slashes so that getCtClass can strip inDirName from file
			// paths it normalizes the same way.
			inDirName = Util.replaceSubString(inDirName,"\\","/");
			outDirName = Util.replaceSubString(outDirName,"\\","/");

		openSchemaFile("mapping_generated.xml");            // enhance all containers that implement PersistentMarker  
		addImports();
		
		File start = new File(inDirName);
		// A missing input directory still yields a mapping file with only the header and closing
		// element, and a summary of zero files.
		if(start.exists())
		{
			walkFiles(start);   
		}
		closeSchemaFile(); 

		showResult(); 
	}
   
	/**
	 * Returns without change for null, interfaces, frozen classes, classes not marked persistent
	 * and classes already carrying the marker field.
	 */
	public void enhance(CtClass cc) throws NotFoundException, CannotCompileException, IOException 
	{ 
    	if(cc == null)
    	{
    		return;
    	}
    	if(cc.isInterface())
    	{
    		return;
    	}
    	if(cc.isFrozen()) 
    	{
    		return; 
    	}
    	if(!isMarkedPersistent(cc)) 
    	{
    		return;
    	}
    	if(isEnhanced(cc))
    	{
    		return;
    	}

    	// The marker is added before any recursion, so a later call on this class returns at once.
    	// That later call can come from a subclass through the superclass chain or from a field
    	// type in addFieldInterceptors, and without the marker such cycles would not stop.
    	addField (cc,ENHANCED_MARCER_FIELD , CtClass.intType,130); 
      
    	CtClass superClass = cc.getSuperclass();
    	// The superclass is enhanced first, so in file mode a parent's schema entry and class file
    	// come before the child's; a null, non-persistent or already marked superclass returns
    	// immediately.
    	enhance(superClass); 

    	echo(2,"         : " + Util.formatString(cc.getName(),60) + " start enhance"); 

		if(!isClassLoaderMode)
		{
			writeSchemaInfo(cc);
		}

		// A class whose superclass is not persistent (Object, none or any other class) counts as
		// base.
		boolean base = !isMarkedPersistent(superClass);

		// Only the topmost persistent class gets the state fields and accessor methods; subclasses
		// inherit them. Example: for A extends B, where B implements the marker and extends
		// Object, B gets version, oid and the rest, while A gets only the constructor, the
		// interceptors and the interface.
		if(base)
		{
			addFields (cc);
			addMethods(cc);
		}
		addConstructors(cc);
		addFieldInterceptors(cc);
		addInterfaces(cc); 

		if(!isClassLoaderMode)
		{
			// writeFile places the class under outDirName by package path; with outDir defaulting
			// to inDir, the input class file is overwritten.
			cc.writeFile(outDirName); 
		}
		enhancedCount = enhancedCount  + 1; 
		echo(1,"         : " + Util.formatString(cc.getName(),60) + " enhanced OK"); 
	} 
   
	/**
	 * Subclasses of PersistentBase get no interface here; every other enhanced class gets
	 * Persistent, including subclasses whose base already received it.
	 */
	private void addInterfaces(CtClass cc) throws NotFoundException 
	{
		if(!isPersistentBaseDerived(cc)) 
		{
			cc.addInterface(pool.get(PERSISTENT_IFC)); 
		}
		echo(2,"added Interfaces to " + cc.getName());
	} 
   
	/**
	 * These imports let the source strings compiled by CtNewMethod.make and FieldAccess.replace
	 * name PersistentBase, DB and String without package prefixes.
	 */
	private void addImports() 
	{
		pool.importPackage("de.garsazo.db");
		pool.importPackage("java.util.List");
		pool.importPackage("java.lang.String");
		pool.importPackage("java.util.ArrayList");
	}
   
	/**
	 * Rewrites each non-static field access inside the instance methods and constructors of cc so
	 * that it first lazy-loads this object, and so that a write also marks it dirty.
	 */
	private void addFieldInterceptors(final CtClass cc) throws CannotCompileException 
	{ 
		ExprEditor ee = new ExprEditor() 
		{ 
			@Override
            public void edit(FieldAccess fa) 
			{ 
				try
				{
					/*  filter ! */ 

					if(fa.isStatic())
					{
						return;
					}
					// fa.where() is the method or constructor that contains the access; static
					// code has no this, which the replacement code calls isLoaded and setDirty on.
					if((fa.where().getMethodInfo().getAccessFlags() & AccessFlag.STATIC) != 0)
					{
						return; // dont touch static methods
					}
					// Transient fields are neither loaded nor tracked, in line with
					// writeSchemaInfo leaving them out of the mapping.
					if(isTransient(fa.getField()))
					{
						return;
					}
          
					/*  write access */
         
					if(fa.isWriter())
					{
           			// Writes to version, oid and oidString are left as they are, so setting them
           			// never sets the dirty flag.
           			if(fa.getFieldName().equals("version") || fa.getFieldName().equals("oid") || fa.getFieldName().equals("oidString"))
					{
						// dont setDirty on versioning fields 
					}
					else
					{
						// $proceed($$) performs the original assignment; the object is loaded
						// before it and flagged dirty after it.
						fa.replace("{ if(!isLoaded()) PersistentBase.lazyLoad(this); $proceed($$); setDirty(true); }");
						echo(2,"added setDirty " + cc.getName());
					}
					} 
         
					/*  read access */
         
					if(fa.isReader())
					{
						String loadCode = "";
          				CtClass type = fa.getField().getType();
						// A Map or List can be changed through the returned reference without any
						// write to the field, so merely reading one also marks the object dirty.
						if(type.getName().equals("java.util.Map"))
						{
							fa.replace("{ if(!isLoaded()) PersistentBase.lazyLoad(this);  setDirty(true);  $_ = $proceed(); }"); 
						}
						else if(type.getName().equals("java.util.List"))
						{
							fa.replace("{ if(!isLoaded()) PersistentBase.lazyLoad(this);  setDirty(true);  $_ = $proceed(); }"); 
						}
						else
						{
							// Any other field type is itself enhanced before the access is
							// rewritten; types not marked persistent return from enhance at once.
							enhance(type);
							// Reads of the bookkeeping fields skip lazy loading, but the access is
							// still replaced by an equivalent expression.
							if(fa.getFieldName().equals("version") || fa.getFieldName().equals("oid") || fa.getFieldName().equals("oidString"))
							{
								// not needed
								loadCode = "";
							}
							else
							{
								loadCode = "if(!isLoaded()) PersistentBase.lazyLoad(this);";
							}
							fa.replace("{ " + loadCode + " $_ = $proceed();   }");
							echo(2,"added lazyLoad beforeGetFieldValue " + cc.getName()); 
						}
					} 
				}
				catch(Exception e)
				{
					// A failed rewrite is logged and counted but stops neither the other accesses
					// nor the writing of the class.
					echo(1,"addFieldInterceptors failed for " + cc.getName()); 
					errors.add("addFieldInterceptors failed for " + cc.getName()); 
					e.printStackTrace();
				}
			} 
		}; 
		// instrument walks every method and constructor body of cc, including the accessors
		// addMethods has just added, so their field accesses pass through the same filters.
		cc.instrument(ee);
	}
   
	private void addMethods(CtClass cc) throws CannotCompileException, NotFoundException 
	{
		// isDirty also returns true for a version of zero or less, so an object that was never
		// saved counts as dirty without the flag. Example: version 0 with dirty false returns
		// true.
		String isDirtyMethod = "public boolean isDirty() { return dirty || version <= 0; }";
   
		// PersistentBase subclasses inherit these accessors. For other base classes the accessors
		// are compiled against the fields addFields created, which is why enhance calls addFields
		// first.
		if(!isPersistentBaseDerived(cc)) 
		{ 
			addMethod (cc,"getVersion"       ,"public int getVersion() { return version; }"); 
			addMethod (cc,"setVersion"       ,"public void setVersion(int v) { version=v; }");
			addMethod (cc,"incrementVersion" ,"public void incrementVersion() { version++; }");
			addMethod (cc,"setOid"           ,"public void setOid(long l) { oid=l; }");
			addMethod (cc,"getOid"           ,"public long getOid() { return oid; }");
			// oidString is built on the first call once oid is positive and then cached; while oid
			// is 0 it stays null.
			addMethod (cc,"getOidString"     ,"public String getOidString() { if(oidString==null && oid > 0) { oidString =  DB.session().createOidString(this); } return oidString; }");
			addMethod (cc,"isDirty"          ,isDirtyMethod);
			addMethod (cc,"setDirty"         ,"public void setDirty(boolean b) { dirty=b; }");
			addMethod (cc,"detache"          ,"public void detache() {  }");
			addMethod (cc,"isNew"            ,"public boolean isNew() { return version==0 ; }");
			addMethod (cc,"isLoaded"         ,"public boolean isLoaded() { return loaded ; }");
			addMethod (cc,"setLoaded"        ,"public void setLoaded(boolean b) { loaded=b; }");
		}  
   
		// Each hook is added only when cc.getMethods() has no method of that name, so a hook the
		// class declares or inherits is kept.
		addMethodDefensive(cc,"onBeforeFirstSave" ,"public void onBeforeFirstSave() {}"); 
		addMethodDefensive(cc,"onBeforeSave"      ,"public void onBeforeSave() {}"); 
		addMethodDefensive(cc,"onAfterSave"       ,"public void onAfterSave() {}"); 
		addMethodDefensive(cc,"onAfterLoad"       ,"public void onAfterLoad() {}");
		addMethodDefensive(cc,"onAfterDelete"     ,"public void onAfterDelete() {}"); 
		addMethodDefensive(cc,"getIndexes"        ,"public java.lang.String[] getIndexes() { return null; }");

		echo(2,"added Methods to " + cc.getName()); 
   }
   
	private void addFields(CtClass cc) throws CannotCompileException, NotFoundException 
	{   
		if(!isPersistentBaseDerived(cc)) 
		{
			addField (cc,"version"   ,CtClass.intType                       ,2); 
			addField (cc,"oid"       ,CtClass.longType                      ,2);
			addField (cc,"oidString" ,pool.get("java.lang.String")          ,130);
			addField (cc,"dirty"     ,CtClass.booleanType                   ,130);  
			addField (cc,"loaded"    ,CtClass.booleanType                   ,130); 
		} 
		echo(2,"added Variables to " + cc.getName());
	} 
	
   /**
    * Adds a public no-argument constructor that calls super() only if none is declared; the first
    * zero-parameter constructor found ends the search.
    */
   private void addConstructors(CtClass cc) throws CannotCompileException, NotFoundException 
   { 
      CtConstructor[] constructors = cc.getDeclaredConstructors(); 
      for(int i=0;i < constructors.length;i++)
      { 
         CtConstructor constructor = constructors[i];  
         if(constructor.getParameterTypes().length == 0)
         {
            return; // ok, found ctor ! 
         } 
      } 
      CtConstructor ctor = CtNewConstructor.defaultConstructor(cc); 
      cc.addConstructor(ctor);
      echo(2,"added Ctor to " + cc.getName());
   } 
 
   /**
    * Collects the fields declared on cc and then those of each superclass in turn, nearest class
    * first.
    */
   private List<CtField> getAllFields(CtClass cc) throws NotFoundException
   { 
      List<CtField> ret = new ArrayList<CtField>(); 
      CtField[] declaredFields = cc.getDeclaredFields();
      for(int i=0;i < declaredFields.length;i++) 
      {
         CtField declaredField = declaredFields[i]; 
         ret.add(declaredField); 
      } 
      CtClass superclass = cc.getSuperclass();
      if(superclass != null) 
      { 
         ret.addAll(getAllFields(superclass));
      } 
      return ret; 
   } 
 
   /**
    * mod is a raw modifier bit set applied as given; the field has no initializer, so it starts at
    * its type's default value of 0, false or null.
    */
   private void addField(CtClass cc,String name,CtClass type,int mod) throws CannotCompileException 
   {
	   CtField ctField = new CtField(type,name,cc);
	   ctField.setModifiers(mod);
	   cc.addField(ctField);
   } 
 
   private void addFieldDefensiv(CtClass cc,String name,CtClass type,int mod) throws CannotCompileException, NotFoundException
   { 
      List<CtField> fields = getAllFields(cc);
      for(int i=0;i < fields.size();i++) 
      {
         CtField field = fields.get(i); 
         if(field.getName().equals(name))
         {
            return; // already there ! 
         } 
      }
      addField(cc, name, type, mod);
   } 

   private void addMethod(CtClass cc,String name,String body) throws CannotCompileException 
   { 
      // Compiles body in the context of cc, so the source can use cc's fields and the packages
      // added by addImports; the signature comes from body, and no check is made for an existing
      // method.
      CtMethod method = CtNewMethod.make(body, cc); 
      cc.addMethod(method); 
   } 
  
   private void addMethodDefensive(CtClass cc,String name,String body) throws CannotCompileException 
   { 
      CtMethod[] methods = cc.getMethods();
      for(int i=0;i < methods.length;i++) 
      {
         CtMethod method = methods[i]; 
         if(method.getName().equals(name))
         {
            return; // already there 
         } 
      } 
      CtMethod method = CtNewMethod.make(body, cc);
      cc.addMethod(method); 
   } 
  
	/**
	 * True when cc or any class up its superclass chain is named PersistentBase.
	 */
	private boolean isPersistentBaseDerived(CtClass cc) throws NotFoundException
	{ 
	    if(cc == null) 
	    {
	    	return false;
	    }
	    if(cc.getName().equals(PERSISTENT_BASE))
	    {
	    	return true; 
	    }
	    CtClass superclass = cc.getSuperclass();
	    if(superclass != null)
	    { 
	    	return isPersistentBaseDerived(superclass);
	    } 
	    return false;
    }
  
   private boolean isMarkedPersistent(CtClass cc) throws NotFoundException
   {
	   return isMarkedWithIfc(cc,PERSISTENT_MARKER_IFC);
   } 
    
   private boolean isMarkedEmbeded(CtClass cc) throws NotFoundException // is this a sub object of a container
   {
	   return isMarkedWithIfc(cc,EMBEDED_IFC);
   } 
   
   /**
    * Searches depth first through cc's interfaces, their superinterfaces and then the superclass
    * chain. Example: A extends B, B implements X, and X extends the marker, so A counts as marked.
    */
   private boolean isMarkedWithIfc(CtClass cc,String ifcName) throws NotFoundException
   {
	   	if(cc == null) 
	   	{
	   		return false;
	   	}
   		CtClass[] interfaces = cc.getInterfaces(); 
    
   		if(interfaces == null) 
   		{
   			return false;
   		}
   		for(int i=0;i < interfaces.length;i++) 
   		{
   			CtClass ifc = interfaces[i]; 
       
   			if(ifc.getName().equals(ifcName)) 
   			{
   				return true;
   			}
   			if(isMarkedWithIfc(ifc,ifcName))
   			{ 
   				return true; 
   			}
   		}  
   		if(isMarkedWithIfc(cc.getSuperclass(),ifcName))
   		{ 
   			return true;
   		} 
   		return false; 
   }

   /**
    * Looks only at fields declared on cc itself, so a marker on a superclass does not make this
    * class count as enhanced.
    */
   private boolean isEnhanced(CtClass cc) 
   { 
      CtField[] fields = cc.getDeclaredFields();
      for(int i=0;i < fields.length;i++) 
      {
         CtField field = fields[i];
         if(field.getName().equals(ENHANCED_MARCER_FIELD))
         {
            return true; 
         } 
      }
      return false; 
   } 

   
   private boolean isTransient(CtField f) 
   {
      return (f.getModifiers() & Modifier.TRANSIENT) != 0; 
   }
   
   private boolean isStatic(CtField f) 
   {
      return (f.getModifiers() & Modifier.STATIC) != 0; 
   }
   
   /**
    * Scans args case-insensitively for key and returns the token after it; a key given as the last
    * token falls through to the default. Example: for {"inDir","c:/x","verbose","1"} the key
    * verbose yields "1".
    */
   private String getCommandLineParam(String key,String def) 
   {
      UniversalIterator ui = new UniversalIterator(args);
      while(ui.hasNext()) 
      {
         String arg = (String) ui.next();
         if(arg.equalsIgnoreCase(key)) 
         { 
            if(ui.hasNext()) 
            {
               return (String) ui.next(); 
            } 
         } 
      }
      if(def.equals("mandatory")) 
      {
         System.out.println("*********************************************************************************");
         System.out.println("*   GNA-JORM Enhancer (enhances all classes that implement PersistenMarker)");  
         System.out.println("*                                                                             ");  
         System.out.println("*   usage:                                                     ");  
         System.out.println("*   inDir   [input directory]       mandatory !                ");  
         System.out.println("*   outDir  [output directory]      optional defaults to inDir ");  
         System.out.println("*   verbose [0/1/2]                 optional  ");  
         System.out.println("*********************************************************************************");           
         System.exit(1);
      } 
      return def; 
   } 
   
   private void echo(int level,String msg) 
   {    
      // A message prints when verbose is at least its level; with verbose 0 only level-0 messages
      // appear.
      if(verbose >= level)
      {
         System.out.println(msg); 
      }
   } 
   
   /**
    * Recurses into directories and hands every plain file to getCtClass; an error in one file is
    * printed and recorded, and the walk goes on.
    */
   private void walkFiles(File file) 
   {  
      if(file.isDirectory()) 
      { 
         echo(2,"scan dir : " + file.getName());
         String[] children = file.list();        
         for(int i=0;i < children.length;i++) 
         {
            walkFiles(new File(file, children[i]));
         } 
      }
      else 
      {    
         try
         {
        	CtClass cc = getCtClass(file); 
        	if(cc != null)
        	{
	            echo(2,"visit    : " + cc.getName());   
	            fileCount++; 
            
	            enhance(cc); 
        	}
         }
         catch(Exception e)
         {
            echo(0,"Error : " + file.getAbsolutePath());   
            errors.add("Error : " + file.getAbsolutePath());  
            e.printStackTrace();
         }
      } 
   } 
   
   /**
    * Derives the class name from the file's path relative to inDirName. Example: inDirName
    * /work/classes and file /work/classes/de/x/A.class give /de/x/A.class, then .de.x.A.class,
    * then de.x.A.class, and finally de.x.A.
    */
   private CtClass getCtClass(File file) 
   {
	  if(file == null)
	  {
		  return null;
	  }
      if(file.isDirectory())
      {
         return null;
      } 
      if(!file.getName().endsWith(".class"))
      {
         return null;
      } 
      
      String absolutePath = file.getAbsolutePath();
      
      absolutePath = Util.replaceSubString(absolutePath,"\\","/");
      absolutePath = Util.replaceSubString(absolutePath,inDirName,"");
      absolutePath = Util.replaceSubString(absolutePath,"/",".");
      absolutePath = Util.replaceFirstSubString(absolutePath,".","");
      absolutePath = absolutePath.substring(0, absolutePath.length() - ".class".length()); 
      
      try
      {
	      // The pool resolves the name from its class path, not from the file itself; a failed
	      // lookup is reported at verbose 1 and the file is skipped.
	      CtClass ctClass = pool.get(absolutePath);
	      if(ctClass == null)
	      {
	    	  return null;
	      } 
	      return ctClass;
      }
      catch(Exception e)
      {
          echo(1,"can not load class " + absolutePath);
    	  return null;
      }
   }
   
   /**
    * Prints the totals and then each recorded error.
    */
   private void showResult() 
   {
      System.out.println(" READY"); 
      System.out.println(" visited  " + fileCount + " files in " + inDirName); 
      System.out.println(" wrote    " + enhancedCount + " classes to " + outDirName); 
      System.out.println(" errors   " + errors.size()); 
      if(errors.size() > 0) 
      {
         for(int i=0;i < errors.size();i++)
         {
            String s = errors.get(i); 
            System.out.println(s);
         }  
      } 
   } 
   
   /**
    * Emits one class element per enhanced class. The table name is the qualified class name with
    * dots replaced by underscores, in lower case, so de.x.Order gives de_x_order. Only fields
    * declared on cc appear; inherited fields belong to the superclass's own element.
    */
   private void writeSchemaInfo(CtClass cc) throws IOException, NotFoundException 
   { 
			if(cc.getName().equals(PERSISTENT_BASE))
			{
				return; // not to store : version - oid - oidString - dirty
			} 
   
			CtClass superclass = cc.getSuperclass(); 
			// Object as superclass is dropped so the superclass attribute appears only for real
			// parents.
			if(superclass != null && superclass.getName().equals("java.lang.Object")) 
			{
				superclass = null;
			} 
			if(cc.isInterface())
			{ 
				schema.write("  <interface name=\"" + cc.getName() + "\" />"); 
				schema.newLine(); 
				schema.newLine();
			} 
			else
			{
				schema.write("  <class name=\"" + cc.getName() + "\""); 
        
				String table = cc.getName().replace('.','_').toLowerCase();
         
				schema.write(" table=\"" + table + "\" "); 
				if(superclass != null) 
				{
					schema.write(" superclass=\"" + superclass.getName() + "\" ");
				} 
				schema.write(" >");  
				schema.newLine();
         
				CtField[] declaredFields = cc.getDeclaredFields();
				for(int i=0;i < declaredFields.length;i++) 
				{ 
					CtField f = declaredFields[i];
					if(isStatic(f) || isTransient(f)) 
					{
						continue;
					}
					schema.write("    <field name=\"" + f.getName() + "\""); 
					schema.write(" column=\"" + f.getName()  + "\"");
           
					String type = Util.getUnqualifiedClassName(f.getType().getName());
					String clazz = null;
            
					// Precedence: a _TEXT or _BLOB name suffix wins, then a persistent type
					// becomes Ref and an embedded type Embeded, both with the class attribute;
					// otherwise the unqualified type name is used.
					if(f.getName().endsWith("_TEXT")) 
					{
						type = "TEXT";
					}
					else if(f.getName().endsWith("_BLOB"))
					{
						type = "BLOB";
					}
					else if(isMarkedPersistent(f.getType()))
					{
						clazz = f.getType().getName();
						type = "Ref";
					}  
					else if(isMarkedEmbeded(f.getType()))
					{
						clazz = f.getType().getName();
						type = "Embeded";
					}  
           
					schema.write(" type=\"" + type + "\"");
           
					String length = null;
					// Only String gets length 255 and Embeded 500; all other types get no length
					// attribute.
					if(type.equals("String")) 
					{ 
						length = "255";
					}
					else if(type.equals("Embeded")) 
					{
						length = "500";
					}
           
					if(length != null) 
					{
						schema.write(" length=\"" + length + "\""); 
					}
					if(clazz != null)
					{
						schema.write(" class=\"" + clazz + "\"");
					}
					schema.write(" />"); schema.newLine();
				} 
				schema.write("  </class>"); schema.newLine();
				schema.newLine();
			}
   }
   
   /**
    * Writes the closing element for the one openSchemaFile wrote and closes the file; a failure is
    * recorded in errors.
    */
   private void closeSchemaFile() 
   {
		try 
		{
			schema.write("</mapping>"); schema.newLine(); 
			schema.close(); 
		} 
		catch (IOException e) 
		{
			errors.add("error in closeSchemaFile");
			e.printStackTrace(); 
		} 
		
   } 
   
   private void openSchemaFile(String fileName) 
   {
		// The file goes directly under outDirName and is created before the walk starts, so each
		// enhanced class can append its element.
		File file = new File(outDirName ,fileName);
		try 
		{
			file.getParentFile().mkdirs();
			schema = new BufferedWriter(new FileWriter(file));  
			schema.write("<?xml version=\"1.0\"?>"); schema.newLine(); 
			schema.write("<!-- this is a persistent mapping file, generated by gna-jorm enhancer -->"); schema.newLine(); 
			schema.write("<!-- Jane Doe   " + Util.asString(new Date()) + " -->"); schema.newLine(); 
			schema.newLine();
			schema.write("<mapping>"); schema.newLine();
		} 
		catch(IOException e) 
		{
			errors.add("error in openSchemaFile");
			e.printStackTrace();
		}
   } 
    
	public static void main(String args[])
	{
		System.out.println("\n GNA JORM ENHANCER ...."); 
		new Enhancer(args); 
	} 
	
	/**
	 * Runs file system mode on classDir with output going back into classDir and verbose 1.
	 */
	public static void start(String classDir) 
	{
		new Enhancer(new String[] { "inDir",classDir,"verbose","1" });
	} 
}
