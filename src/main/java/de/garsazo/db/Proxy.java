/*
 * Refers to a Persistent object by class and oid, taken directly, parsed from an oid string by the
 * session, or copied from a loaded object. getPersistent fetches the object from the session on
 * first call and caches it in po; a missing object yields null and other DBExceptions propagate.
 * equals and hashCode use only class and oid, so a loaded and an unloaded proxy of one object are
 * equal.
 */
package de.garsazo.db;

class Proxy {

    public Class clazz;

    public long oid;

    public Persistent po = null;


    public Proxy(Class clazz, long oid) {
        this.clazz = clazz;
        this.oid = oid;
    }

    public Proxy(String oidString) {
        this.clazz = DB.session().parseBoClass(oidString);
        this.oid = DB.session().parseOid(oidString);
    }

    public Proxy( Persistent po ) {
        this.po = po;
        this.clazz = po.getClass();
        this.oid = po.getOid();
    }


    public String getOidString() {
        // Produces the "classKey:oid" text, e.g. key K and oid 7 give "K:7".
        return DB.session().getClassKey(clazz) + ":" + oid;
    }


    public Persistent getPersistent() {
        if ( po != null ) {
            return po;
        }
        try {
            po = DB.session().getObject(clazz, oid);
        } catch(DBException e) {
            // a deleted object reads as null; any other failure goes to the caller
            if (!e.hasCode(DBException.OBJECT_NOT_FOUND)) throw e;
        }
        return po;
    }


    public boolean hasPersistent() {
        return po != null;
    }


    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Proxy)) return false;

        Proxy item = (Proxy) o;

        if (oid != item.oid) return false;
        if (clazz != null ? !clazz.equals(item.clazz) : item.clazz != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = (clazz != null ? clazz.hashCode() : 0);
        result = 29 * result + (int) (oid ^ (oid >>> 32));
        return result;
    }
}
