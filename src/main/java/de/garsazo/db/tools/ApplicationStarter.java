/*
 * Runs another program through a Javassist Loader whose translator passes each class, as it is
 * loaded, to an Enhancer in class loader mode, so persistent classes are rewritten in memory
 * before first use. The Loader uses the Enhancer's own ClassPool, and Loader.run takes the first
 * argument as the main class name and the rest as its arguments.
 */
package de.garsazo.db.tools;

import java.io.IOException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Loader;
import javassist.NotFoundException;
import javassist.Translator;

public class ApplicationStarter
{
    private static class MyTranslator implements Translator {
        private Enhancer enhancer = null;
        private MyTranslator() throws NotFoundException {
            enhancer = new Enhancer(); // class loader mode
        }
        @Override
        public void start(ClassPool pool) throws NotFoundException, CannotCompileException {
        }
        @Override
        public void onLoad(ClassPool pool, String classname) throws NotFoundException, CannotCompileException
        {
        	// The class is looked up in the enhancer's pool, which main also handed to the Loader,
        	// so both refer to the same class definitions.
        	CtClass cc = enhancer.getPool().get(classname);
            try { enhancer.enhance(cc); } catch(IOException e) { e.printStackTrace(); }
        }
    }

    public static void main(String[] args) throws Throwable
    {
    	MyTranslator myTrans = new MyTranslator();
    	ClassPool cp = myTrans.enhancer.getPool();
    	Loader cl = new Loader(cp); 
    	cl.addTranslator(cp, myTrans);
        cl.run(args);
    }
}
