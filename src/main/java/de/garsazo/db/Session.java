/*
 * Maps Java objects that implement Persistent to MySQL tables over one JDBC connection. It keeps a
 * per-session index of every object it loaded or registered, keyed by the oid string
 * "classKey:oid", so each row yields one instance per session until commit or rollback flushes the
 * index. Saves and deletes are only queued and run when commit() walks the queues. Class keys come
 * from class_table and are read lazily into two inverse maps, and checkClass creates a class's
 * table and key on first use. Oids are drawn in blocks of 100 from a row in sequenze_table, and
 * rows in lock_table act as locks on oid strings across processes.
 */
package de.garsazo.db;

import de.garsazo.db.binding.ClassBinding;
import de.garsazo.db.binding.Constants;
import de.garsazo.db.binding.Dictionary;
import de.garsazo.db.binding.FieldBinding;
import de.garsazo.util.StringDivider;
import de.garsazo.util.Util;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session {


  /**
   * Name of the sequenze_table row that hands out object oids, consumed in blocks by getNewOid.
   */
  private   static final String                   OID_SEQUENCE             = "oid_sequence";

  /**
   * Name of the sequenze_table row that numbers new class_table rows in storeClass.
   */
  private   static final String                   CLASSKEY_SEQUENCE        = "classkey_sequence";


  /**
   * Thread that claimed this session through joinThread, or null when unclaimed; it only marks
   * ownership and nothing waits on it.
   */
  private Thread                         joinedThread;

  /**
   * Every object loaded or registered in this session, keyed by its oid string; reads check it
   * first, so a row maps to one instance until flush().
   */
  private           Map<String, Persistent>       index                        = new HashMap<String, Persistent>();

  /**
   * Deletions queued by the delete methods; commit() runs them after the saves.
   */
  private           List<Proxy>                   toBeDeleted                  = new ArrayList<Proxy>();

  /**
   * Objects queued once each by registerToBeSaved, dirty or not; commit() passes all of them to
   * directSave, which skips the clean ones.
   */
  private           List<Persistent>              toBeSaved                    = new ArrayList<Persistent>();

  /**
   * Last oid handed out by getNewOid within the current block.
   */
  private           long                          oidGen                       = 0;

  /**
   * Oids left in the current block; 0 makes the next getNewOid draw a new block.
   */
  private           int                           oidRest                      = 0;

  /**
   * Seconds lock() keeps retrying; lock rows older than three times this value are purged as
   * stale.
   */
  private           int                           lockwaitTimeOutSec           = 3;

  /**
   * Class to class-key string, filled by readSchemaInfo; null means it must be reread.
   */
  private           Map                           classKeyMap                  = null;

  /**
   * Inverse of classKeyMap, from key string to Class, built in the same pass.
   */
  private           Map                           keyClassMap                  = null;

  /**
   * Objects whose directSave is running, so a hook that saves the same object again does not
   * recurse.
   */
  private           List<Persistent>              commitStack                  = new ArrayList<Persistent>();

  /**
   * When true, queries and schema events are printed to standard out.
   */
  private           boolean                       verbose                      = false;

  private           Connection                    connection                   = null;

  private           String                        catalog;


  Session(Connection connection, String catalog) {
    this.connection = connection;
    this.catalog = catalog;
    // Runs in the constructor, so the connection of a new session already has the support tables
    // and sequences, committed.
    initTables();
  }

  private void initTables() throws DBException{
    // Locks on the class object, so sessions in this JVM set up the tables one at a time; the
    // sequences are created only after sequenze_table exists, and the commit makes the setup
    // permanent.
    synchronized (this.getClass()) {
      initClassTable(getConnection());
      initLockTable(getConnection());
      initSequenzes(getConnection());
      initListItemsTable(getConnection());
      initMapItemsTable(getConnection());

      // Start value 1 inserts the row only when it is missing or below 1, so an existing counter
      // keeps its value.
      createSequenze(OID_SEQUENCE, 1);
      createSequenze(CLASSKEY_SEQUENCE, 1);

      commit();
    }
  }








  public String getCatalog() {
    return catalog;
  }







  /**
   * True only when nothing is cached and no save or delete is queued.
   */
  public boolean isEmpty() {
    return (   index.isEmpty()
            && toBeDeleted.isEmpty()
            && toBeSaved.isEmpty());
  }







  public void commit() {
    try {
      // Both queues are copied and cleared first, so objects that the save and delete hooks
      // register or delete land in fresh queues and are handled by the repeat pass below, not
      // added to the lists being walked.
      ArrayList<Proxy>      del = new ArrayList<Proxy>(toBeDeleted);
      ArrayList<Persistent> sav = new ArrayList<Persistent>(toBeSaved);

      toBeDeleted.clear();
      toBeSaved.clear();

      // Removes each save entry that del.contains() matches (by the equals of the entries), so a
      // matched object is deleted without being written first.
      sav.removeAll(del);

      // Each registered object goes through directSave, which writes only dirty ones; for example
      // 50 loaded objects with 2 changed cause 2 SQL writes.
      for (int i = 0; i < sav.size(); i++) {
        Persistent po = sav.get(i);
        directSave(po);
      }

      // Deletes run after the saves and address rows by class and oid only; onAfterDelete fires
      // just for proxies that carry an instance.
      for (int i = 0; i < del.size(); i++) {
        Proxy proxy = del.get(i);
        directDelete(proxy.clazz, proxy.oid);
        if (proxy.hasPersistent()) proxy.getPersistent().onAfterDelete();
      }

      if ((!toBeDeleted.isEmpty()) || (!toBeSaved.isEmpty()))
      {
        // persistent objects have been loaded or stored from onAfterSave and/ or onAfterDelete()
        // secondary persistent objects wait for persistent or toDelete objects
        // do it again
        commit();
        return;
      }
      // Only the innermost pass of the recursion reaches the database commit; the finally of every
      // pass flushes the index, so instances held by callers are no longer tracked afterwards and
      // later reads create new ones.
      getConnection().commit();

    } catch (SQLException e) {
      // On failure the transaction and the session caches are discarded before the exception
      // propagates; DBException is unchecked, since commit throws it without declaring it.
      rollback_fast();
      throw new DBException("error during session commit ", e);
    } catch (DBException e) {
      rollback_fast();
      throw e;
    } finally {
      flush();
    }
  }





  /**
   * calls getConnection().rollback() to recover transaktion state of mysql server.
   * resets the Persistent Objects to the state from the DB. (the local changes are lost)
   * flushes all Objects form the internal index.
   */

  public void rollback() {
    // Dirty registered objects are marked unloaded, so their local changes are not taken as the
    // stored state after the rollback; clean objects keep their state.
    for (int i = 0; i < toBeSaved.size(); i++) {
      Persistent po = toBeSaved.get(i);
      if (po.isDirty()) {
        po.setLoaded(false);
      }
    }
    rollback_fast();
  }




  /**
   * calls getConnection().rollback() to recover transaktion state of mysql server.
   * flushes all Objects form the internal index.
   */



  public void rollback_fast() {
    // Caches are dropped before the connection rollback, so they are gone even if the rollback
    // itself throws.
    flush();
    // the oid block and new class keys drawn in this transaction are rolled back too
    oidRest = 0;
    flushSchemaInfo();
    try {
      getConnection().rollback();
    } catch (SQLException e) {
      throw new DBException("Error in connection rollback",e);
    }
  }





  /**
   * registers the object to be saved in this session.
   * the ObjectOid's are managed by the database.
   *
   * @param o the Persistent to be saved
   */

  public void setObject(Object o) throws DBException {
    // Registration gives the object an oid if it has none and queues it for the next commit; an
    // object already indexed under its oid string is not queued twice.
    checkClass(o.getClass()); // loading touches Persistent, setObject does not !!!
    registerToBeSaved((Persistent) o);
  }






  /**
   * Persistent referenes are touched and embeded Persistents must be included.
   * includes the removal from session holds eg. removal from session index and
   * removal from dirty cache.
   *
   * !!! experimental use with care !!!
   *
   * @param o Persistent to be released
   */

  public void releaseObject(Object o) {
    // An object missing from the index ends the walk; this also ends cycles, because deRegister
    // has already removed every object visited.
    if (!(o instanceof Persistent)) return;
    Persistent po = (Persistent) o;
    if (getCachedObject(po.getOidString()) == null) return;
    // Fields are loaded first, so the references walked below hold their real values.
    PersistentBase.lazyLoad(po);
    deRegister(po);
    po.detache();

    // Follows reference fields, list elements, and map keys and values; each Persistent reached is
    // released the same way, and anything else is ignored by the first check.
    Iterator<FieldBinding> it = Dictionary.getClassBinding(po).getFieldIterator();
    while (it.hasNext()) {
      FieldBinding fb = it.next();
      if (fb.getType() == Constants.REF) {
        Object value = fb.getValue(po);
        if (value instanceof Persistent) {
          releaseObject(value);
        }
      }
      else if (fb.getType() == Constants.LIST) {
        List list = (List) fb.getValue(po);
        for (int i = 0; i < list.size(); i++) {
          releaseObject(list.get(i));
        }
      }
      else if (fb.getType() == Constants.MAP) {
        Map   map = (Map) fb.getValue(po);
        Set set = map.entrySet();
        Iterator   iterator = set.iterator();
        while(iterator.hasNext()) {
          Map.Entry mapEntry = (Map.Entry) iterator.next();
          releaseObject(mapEntry.getKey());
          releaseObject(mapEntry.getValue());
        }
      }
    }
  }






  /**
   * attaches the Persistent and all Persistents reachable from its references, lists and maps
   * to this session and marks them dirty, so they are saved with the next commit.
   *
   * !!! experimental use with care !!!
   *
   * @param o Persistent to be attached
   */

  public void attacheObject(Object o) throws DBException {
    checkClass(o.getClass()); // loading touches Persistent, setObject does not !!!
    // An identity set records visited objects, so distinct instances that compare equal are each
    // attached and a cyclic graph still ends.
    attache(o, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    registerToBeSaved((Persistent) o);
  }


  private void attache(Object o, Set<Object> attached) {
    if (!(o instanceof Persistent)) return;
    if (!attached.add(o)) return;  // each object of a cyclic graph once

    Persistent po = (Persistent) o;

    // The order matters: the object is marked dirty so commit writes it, removed from any old
    // index entry, marked loaded so it is not filled from the database, and only then registered
    // under its oid string.
    po.setDirty(true);
    deRegister(po);
    po.setLoaded(true);  // is ugly, but the persistent is the process owner
    setObject(po);       // now the persistent is loaded and in index

    // Same field walk as releaseObject, recursing into referenced, listed and mapped Persistents.
    Iterator<FieldBinding> it = Dictionary.getClassBinding(po).getFieldIterator();
    while (it.hasNext()) {
      FieldBinding fb = it.next();
      if (fb.getType() == Constants.REF) {
        Object value = fb.getValue(po);
        if (value instanceof Persistent) {
          attache(value, attached);
        }
      }
      else if (fb.getType() == Constants.LIST) {
        List   list = (List) fb.getValue(po);
        for (int i  = 0; i < list.size(); i++) {
          attache(list.get(i), attached);
        }
      }
      else if (fb.getType() == Constants.MAP) {
        Map    map  = (Map) fb.getValue(po);
        Set set = map.entrySet();
        Iterator   iterator = set.iterator();
        while(iterator.hasNext()) {
          Map.Entry mapEntry = (Map.Entry) iterator.next();
          attache(mapEntry.getKey(), attached);
          attache(mapEntry.getValue(), attached);
        }
      }
    }
  }








  /**
   * @param query is the Query for the given type and it's derivates.
   *
   * @return the first object that matches the query.
   * null when no object matches the query.
   */

  public Object getObject(Query query) throws DBException {
    // Delegates to directGetObject, which throws when more than one row across the target and its
    // derivates matches.
    return directGetObject(query);
  }







  /**
   * tries to deliver a Persistent Object for the given String representation of an OID
   * *      ClassKey:ObjectOID
   * * a String ending with ":null" delivers null.
   *
   * @param oidString
   * @return Persistent
   * @throws DBException
   */


  public Persistent getObject(String oidString) throws DBException {
    // Example: "7:1234" resolves key "7" through keyClassMap and oid 1234; "7:null" yields null
    // before any lookup.
    if (oidString.endsWith(":null")) return null;  // NULL
    Class c = parseBoClass(oidString);
    if (c == null) { // if class can not be found in KeyclassMap use reloaded schema info. (does not include new classes, not saved yet !!!)
      readSchemaInfo();
      c = parseBoClass(oidString);
    }
    if (c == null) throw new DBException("could not parse a Class from oidString [" + oidString + "]");
    // The result comes from the session index when present; otherwise it is loaded from the table.
    long oid = parseOid(oidString);
    return getObject(c,oid);
  }










  /**
   * requires restricted domain. Class must be instantiatable and have a defaultConstructor !!!
   *
   * @param c  Class for search
   * @return a process busines object matching type and condition
   */

  public OidIterator getObjects(Class c) throws DBException {
    OidIterator ret = getObjects(new Query(c));
    return ret;
  }





  /**
   * requires restricted domain. Class must be instantiatable and have a defaultConstructor !!!
   *
   * @param query  Query for search
   * @return a process busines object matching query and it's derivates
   */

  public OidIterator getObjects(Query query) throws DBException {
    OidIterator ret = new OidIterator();

    // Each derivate class has its own table, so the query is copied per class and run separately;
    // results are appended in the order getDerivateClasses returns the classes.
    List tables = getDerivateClasses(query.getTarget());

    Iterator iter = tables.iterator();
    while (iter.hasNext()) {
      ret.addAll(directGetObjects(query.copyToTarget((Class) iter.next())));
    }

    return ret;
  }









  public void delete(Object o) throws DBException {
    // Anything not Persistent is ignored; the row is deleted only at the next commit.
    if (o instanceof Persistent) {
      Persistent persistent = (Persistent) o;
      toBeDeleted.add(new Proxy(persistent));
    }
  }




  /**
   * iterates over the list and calls delete() for each element.
   * @param list
   */

  public void deleteObjects(List list) {
    for (int i = 0; i < list.size(); i++) {
      delete(list.get(i));
    }
  }






  public void delete(String oidString) throws DBException {
    // Queued only; the row is deleted at the next commit.
    toBeDeleted.add(new Proxy(oidString));
  }




  /**
   * registers all objects of the class and it's derivates for deletion.
   * @param c the class whose objects are to be deleted
   */

  public void delete(Class c) throws DBException {
    delete(new Query(c));
  }




  /**
   * registers all objects matching the query in the target class and it's derivates for deletion.
   * @param query the query selecting the objects to be deleted
   */

  public void delete(Query query) throws DBException {
    // Matching oids are read now, with one SELECT per table, but the rows are deleted only at
    // commit.
    List tables = getDerivateClasses(query.getTarget());
    Iterator iter = tables.iterator();
    while (iter.hasNext()) {
      directGetListToDelete(query.copyToTarget((Class) iter.next()));
    }
  }



  /**
   * this delete is done on sql level without any touch to java classes.
   * all rows of the tables of the query target and it's derivates are removed.
   *
   * @param query its target is a persistent java class
   */

  public void deleteBulk(Query query) throws DBException {
    // Runs at once, outside the delete queue. Only the query's target is used to choose tables,
    // not its condition, and no hooks run and no cached objects are removed.
    List tables = getDerivateClasses(query.getTarget());
    Iterator iter = tables.iterator();
    while (iter.hasNext()) {
      directDeleteClass((Class) iter.next());
    }
  }










  /**
   * returnes the number of ProcessObjects matching c or it's derivates.
   */
  public int getObjectCount(Class c) throws DBException {
    return getObjectCount(new Query(c));
  }





  /**
   * returnes the number of ProcessObjects matching c or it's derivates.
   */
  public int getObjectCount(Query query) throws DBException {
    int count = 0;
    List tables = getDerivateClasses(query.getTarget());
    Iterator iter = tables.iterator();
    while (iter.hasNext()) {
      // Sums one COUNT(*) per derivate table; for example 3 rows in the base table and 4 in a
      // subclass table give 7.
      count += directGetObjectCount(query.copyToTarget((Class) iter.next()));
    }
    return count;
  }








  /**
   * Eine sequenze ist eine Funktion, die bei jedem Aufruf einen höheren Wert zurückliefert.
   *
   * createSequenze("oidSequenz",1);
   *
   * Die Sequenz wird nur angelegt, wenn sie nicht bereits mit einem Wert >= start existiert.
   * In diesem Fall passiert garnichts und es wird false geliefert.
   */

  public boolean createSequenze(String name, long start) {
    try {
      PreparedStatement select = getConnection().prepareStatement("SELECT num FROM sequenze_table WHERE name=?");
      select.setString(1, name);

      ResultSet res = select.executeQuery();
      // An existing row at or above start is left alone; a lower one is deleted and reinserted at
      // start, so num 0 with start 1 becomes 1.
      if (res.next()) {
        long last = res.getLong("num");
        if (last >= start) {
          select.close();
          return false;
        }
        PreparedStatement delete = getConnection().prepareStatement("DELETE FROM sequenze_table WHERE name=?");
        delete.setString(1, name);
        delete.executeUpdate();
        delete.close();
      }

      PreparedStatement insert = getConnection().prepareStatement("INSERT INTO sequenze_table ( name, num ) VALUES (?, ? )");
      insert.setString(1, name);
      insert.setLong(2, start);
      insert.executeUpdate();
      insert.close();
      select.close();
      return true;
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }





  /**
   * described in createSequenze(String name, long start)
   *
   * calls getSequenzeNext(String name,1)
   */

  public long getSequenzeNext(String name) {
    return getSequenzeNext(name, 1);
  }


  // the getSequenzeNext method must run on one and only table "seqence_tabel"
  // to guarantee proper transaction handling in MySQL we must ensure that all
  // Sequenze transactions run against the same table
  // LAST_INSERT_ID is MySQL specific.
  private static String part1 = "UPDATE sequenze_table SET num=LAST_INSERT_ID(num+";


  /**
   * described in createSequenze(String name, long start)
   */
  public long getSequenzeNext(String name, int increment) {
    long ret = 0;
    try {
      // The increment is written into the SQL text because it sits inside the LAST_INSERT_ID
      // expression; the name is bound as a parameter.
      String tmp = part1 + increment + ") WHERE name = ?";

      // LAST_INSERT_ID(expr) delivers the new value as generated key
      PreparedStatement statement = getConnection().prepareStatement(tmp, Statement.RETURN_GENERATED_KEYS);
      statement.setString(1, name);
      // The new value comes back from the same UPDATE, so no separate read happens between the
      // increment and the result; for example num 5 with increment 100 stores and returns 105.
      int rows = statement.executeUpdate();

      // Zero rows means no row with this name exists, so createSequenze must have run first.
      if (rows == 0) {
        throw new DBException("Sequenze '" + name + "' is not created in DB ");
      }
      ResultSet resultSet = statement.getGeneratedKeys();
      resultSet.next();
      ret = resultSet.getLong(1);

      statement.close();
      resultSet.close();
      return ret;
    }
    catch (SQLException se) {
      throw new DBException("Error in getSequenzeNext() name ="+name,se);
    }
  }








  public int getVersion(String oidString)  throws DBException {
    try {
      // Any exception from parsing or from the query is wrapped in DBException.
      return getVersion(parseBoClass(oidString), parseOid(oidString));
    } catch (Exception e) {
      throw new DBException(e);
    }
  }





  public int getVersion(Object o)  throws DBException {
    Persistent po = (Persistent) o;
    return getVersion(po.getClass(), po.getOid());
  }







  public String createOidString(Object o) {
    Persistent p = (Persistent) o;
    // Builds the string from the catalog's class key; for example key 7 and oid 1234 give
    // "7:1234".
    return getClassKey(p.getClass()) + ":" + p.getOid();
  }






  /**
   * returns a String representation of process-objects database identity (oid).
   *
   * @param o the queried businessObject
   * @return String with the oid
   */

  public String getOidString(Object o) {
    return ((Persistent) o).getOidString();
  }





  public boolean lock(Object o) throws DBException{
    // Both lock and unlock key lock_table by the object's oid string.
    return lock(((Persistent) o).getOidString());
  }






  public boolean unlock(Object o) throws DBException{
    return unlock(((Persistent) o).getOidString());
  }








  public boolean directUpdateLocked(Persistent o) throws DBException {
    // Returns false without writing when lock() times out; the lock is released even if the update
    // throws.
    if (lock(o)) {
      try {
        directUpdate(o);
      } finally {
        unlock(o);
      }
      return true;
    }
    return false;
  }








  public void directUpdate(Object o) throws DBException {
    Class c = o.getClass();
    if (verbose) System.out.println("directUpdate:"+c.getName());
    // checkClass ensures the table and class key exist before any SQL runs.
    checkClass(c);
    Persistent p = (Persistent) o;
    int oldVersion = p.getVersion();
    try {
      Statement statement = getConnection().createStatement();
      // A new object gets an oid if it has none, runs both before-save hooks and is inserted with
      // the values from its class binding.
      if (p.isNew()) {
        if (p.getOid() <= 0) {
          p.setOid(getNewOid());
        }
        p.onBeforeFirstSave();
        p.onBeforeSave();
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(getTableName(c))
                .append(" SET ")
                .append(getCB(c).getObjectValues(p));
        statement.executeUpdate(sb.toString());
        statement.close();
        p.incrementVersion();
        p.onAfterSave();
        p.setDirty(false);
      }
      else {
        p.onBeforeSave();
        StringBuilder sb = new StringBuilder("UPDATE ");
        // Optimistic check: the UPDATE matches only when the stored version is not above the
        // object's version, so a row already written with a newer version is left untouched.
        sb.append(getTableName(c))
                .append(" SET ")
                .append(getCB(c).getObjectValues(p))
                .append(" WHERE oid=")
                .append(p.getOid())
                .append(" AND version<=")
                .append(p.getVersion());

        // Zero matched rows means the row has a higher version or no longer exists; both cases
        // report code 3.
        int rows = statement.executeUpdate(sb.toString());
        statement.close();

        if (rows == 0) {
          // 3: concurrent modification
          throw new DBException("object [" + o.getClass().getName() + "] not updatet (it was modified before)",3);
        }

        // Version and dirty flag change only after the write has succeeded.
        p.incrementVersion();
        p.onAfterSave();
        p.setDirty(false);
      }
    }
    catch (SQLException se) {
      // Restores the version seen at entry, so a failed write leaves the object's version
      // unchanged.
      p.setVersion(oldVersion);
      throw new DBException("Error in directUpdate class=" + c.getName(),se);
    }
  }











  public void setLockwaitTimeOutSec(int lockwaitTimeOutSec) {
    // Changes both the number of lock retries (ten per second) and the stale-lock age used by
    // flushOldLocks.
    this.lockwaitTimeOutSec = lockwaitTimeOutSec;
  }









  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }






  public List getDerivateClasses(Class c) {
    // The candidates are the classes listed in class_table, so a class not yet registered is not
    // among them.
    List l = Util.getDerivates(c,getAllClassesInCatalog());
    return l;
  }








  public OidIterator getOidIterator(Query query) {
    OidIterator ret = new OidIterator();
    // Only oids are read here; the OidIterator holds class and oid pairs, and
    // fetchNextOidIteratorBlock loads the objects later in blocks.
    List tables = getDerivateClasses(query.getTarget());
    for (int i = 0; i < tables.size(); i++) {
      ret.addAll(directGetOidIterator(query.copyToTarget((Class) tables.get(i))));
    }
    return ret;
  }









  public OidIterator getOidIterator(Class c) {
    return getOidIterator(new Query(c));
  }


  /**
   * registers the given class in DB
   */
  public void registerClass(String className) {
    // checkClass creates the table and class key for the named class if they are missing.
    checkClass(Util.createClass(className));
  }



  public OidIterator directGetObjects(Query query) throws DBException {
    if (verbose) System.out.println("GET OBJECTS QUERY ="+query);
    ClassBinding classBinding = Dictionary.getClassBinding(query.getTarget());
    // Rows carry only the numeric oid, so the class-key prefix is computed once and used to build
    // each row's oid string.
    String oidPrefix = getClassKey(query.getTarget()) + ":";
    OidIterator iter = new OidIterator();
    try {
      Statement statement = getConnection().createStatement();

      StringBuilder sb = new StringBuilder("SELECT ");

      sb.append(       query.getTableName())
         .append(".*")
         .append("  FROM ")
         .append(query.getTables())
         .append(query.getWhereClause());

      ResultSet result = statement.executeQuery(sb.toString());

      while (result.next()) {
        Persistent po = null;
        String oidString = oidPrefix + result.getString("oid");
        // A cached instance takes priority over the row data, so unsaved local changes survive a
        // query. Only new instances are filled, registered, marked loaded and passed to
        // onAfterLoad, in that order.
        po = getCachedObject(oidString);
        if (po==null) {
          po = createObject(query.getTarget());
          classBinding.setObjectValues(po, result);
          registerToBeSaved(po);
          po.setLoaded(true);
          po.onAfterLoad();
        }
        iter.add(po);
      }

      result.close();
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in directGetObjects query=" + query,se);
    }
    return iter;
  }









  public OidIterator directGetOidIterator(Query query) {
    checkClass(query.getTarget());
    OidIterator ret = new OidIterator();
    try {

      StringBuilder sb = new StringBuilder("SELECT ");

      sb.append(       query.getTableName())
        .append(".oid")
        .append("  FROM ")
        .append(query.getTables())
        .append(query.getWhereClause());

      Statement statement = getConnection().createStatement();
      ResultSet result = statement.executeQuery(sb.toString());

      while (result.next()) {
        long oid = result.getLong(1);
        // No instances are created; each row adds a class and oid pair.
        ret.add(query.getTarget(), oid);
      }

      result.close();
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in directGetOidIterator query=" + query,se);
    }

    return ret;
  }








  /**
   * returns the Object with given class and oid,
   * from the session index or loaded from the DB.
   *
   * @param c Class
   * @param oid 0l leaves the created object unfilled
   * @return A Persistent Object
   */

  Persistent getObject(Class c, long oid) throws DBException{
    Persistent po = null;

    // The session index is checked first, with the same key format that registerToBeSaved uses.
    po = getCachedObject(getClassKey(c) + ":" + oid);

    if ((po!=null) && (po.isNew())) return po; // new objects are not loaded from the DB

    // A cache miss creates a fresh instance and fills it from the table, which registers it; with
    // oid 0 fillObject returns at once, so the instance stays empty and unregistered.
    if (po == null) {
      po = createObject(c);
      fillObject(po, oid);
    }
    return po;
  }






  int getVersion(Class c, long oid) throws DBException {
    checkClass(c);
    int version = 0;
    try {
      StringBuilder sb = new StringBuilder("SELECT version FROM ");

      sb.append(getTableName(c))
        .append(" where oid='")
        .append(oid)
        .append("'");

      Statement statement = getConnection().createStatement();
      ResultSet result = statement.executeQuery(sb.toString());

      // A missing row gives version 0.
      if (result.next()) {
        version = result.getInt(1);
      }

      result.close();
      statement.close();
      return version;
    }
    catch (SQLException se) {
      throw new DBException("Error in getVersion class="+c.getName(),se);
    }
  }









  void directDelete(Persistent po) {
    directDelete(po.getClass(), po.getOid());
  }








  void directDelete(Class c, long oid) {
    // Runs immediately, outside the delete queue; cached instances are not touched.
    checkClass(c);
    try {
      Statement statement = getConnection().createStatement();
      String tmp = "DELETE FROM " + getTableName(c) + " WHERE oid = " + oid;
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in directDelete class="+c.getName(),se);
    }
  }








  Persistent directGetObject(Query query) throws DBException {
    OidIterator objs = getObjects(query);
    // getObjects searches all derivate tables, so two matches in different tables also throw.
    if (objs.size() > 1) {
      throw new DBException("more then one object for query "+ query.getCondition());
    }
    if (objs.size() == 0) {
      return null;
    }
    Persistent o = (Persistent) objs.get(0);
    return o;
  }








  void directDeleteClass(Class aClass) {
    checkClass(aClass);
    try {
      Statement statement = getConnection().createStatement();
      // Removes every row of this class's own table only; the caller deleteBulk loops over the
      // derivate tables.
      String tmp = "DELETE FROM " + getTableName(aClass);
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in directDeleteClass class="+aClass.getName(), se);
    }
  }








  void directGetListToDelete(Query query) throws DBException {
    checkClass(query.getTarget());

    try {
      Statement statement = getConnection().createStatement();
      if (verbose) System.out.println("DELETE QUERY ="+query);

      StringBuilder sb = new StringBuilder("SELECT ");
      sb.append(        query.getTableName())
        .append(".oid")
        .append("  FROM ")
        .append(query.getTables())
        .append(query.getWhereClause());

      ResultSet result = statement.executeQuery(sb.toString());

      while (result.next()) {
        // Only class and oid are queued; nothing is loaded.
        toBeDeleted.add(new Proxy(query.getTarget(), result.getLong(1)));
      }

      result.close();
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in directGetListToDelete query="+query,se);
    }
  }






  /**
   * tries to fetch the Persistents delivers form OidIterator.OidIteratorBlockVector.next().
   * loads the leading proxies of the same class as the first one in one query
   * and sets the loaded Persistents into the proxies.
   *
   * @param toLoad
   */

  void fetchNextOidIteratorBlock(List<Proxy> toLoad) throws DBException{
    if (toLoad==null) return;
    if (toLoad.isEmpty()) return;

    Class clazz = toLoad.get(0).clazz;
    String table = getTableName(clazz);

    StringBuilder oidSequenz = new StringBuilder();
    for (int i=0; i< toLoad.size(); i++) {
      Proxy proxy = toLoad.get(i);
      // Stops at the first proxy of another class, because one SELECT reads one table; for example
      // proxies A:1, A:5, B:2, A:7 give "1,5", and the rest wait for a later block.
      if (proxy.clazz != clazz) break;

      if (i>0) oidSequenz.append(',');
      oidSequenz.append(proxy.oid);
    }


    ClassBinding classBinding = Dictionary.getClassBinding(clazz);
    String oidPrefix = getClassKey(clazz) + ":";

    try {
      Statement statement = getConnection().createStatement();

      StringBuilder sb = new StringBuilder("SELECT ");

      sb.append(       table)
        .append(".*")
        .append("  FROM ")
        .append(table)
        .append(" WHERE oid in(")
        .append(oidSequenz)
        .append(")");

      ResultSet result = statement.executeQuery(sb.toString());

      while (result.next()) {
        Persistent po = null;
        String oidString = oidPrefix + result.getString("oid");
        // Same caching rule as directGetObjects: a cached instance is reused without applying the
        // row.
        po = getCachedObject(oidString);
        if (po==null) {
          po = createObject(clazz);
          classBinding.setObjectValues(po, result);
          registerToBeSaved(po);
          po.setLoaded(true);
          po.onAfterLoad();
        }
        // Every proxy with the same class and oid gets the instance, so duplicate entries share
        // one object; proxies whose row was not returned are left unchanged.
        for (Proxy proxy : toLoad) {
          if (proxy.clazz == clazz && proxy.oid == po.getOid()) proxy.po = po;
        }
      }
      result.close();
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in fetchNextOidIteratorBlock class="+clazz.getName(), se);
    }
  }











  void directSave(Persistent o) throws DBException {
    // Clean objects are skipped, which lets commit() pass every registered object here.
    if (!o.isDirty()) return;
    if (commitStack.contains(o)) return;

    // The finally removes the last entry, which is this object as long as nested calls remove
    // theirs in the same order.
    commitStack.add(o);
    try {
      directUpdate(o);
    }
    finally {
      commitStack.remove(commitStack.size()-1);
    }
  }



  /**
   * returnes all classes currently registered in the scheme (catalog).
   */


  public List getAllClassesInCatalog() {
    // Returns a new list, so callers can change it without touching the cached map.
    return new ArrayList(getClassKeyMap().keySet());
  }







  private Map getClassKeyMap() {
    // If either map is missing, a full reread rebuilds both; flushSchemaInfo clears only one map,
    // and that is enough to trigger the reread.
    if ((classKeyMap == null) || (keyClassMap == null)) {
      readSchemaInfo();
    }
    return classKeyMap;
  }









  private Map getKeyClassMap() {
    if ((keyClassMap == null) || (classKeyMap == null) ) {
      readSchemaInfo();
    }
    return keyClassMap;
  }








  public String getClassKey(Class aClass) {
    // checkClass runs first, so an unknown class gets its table and class_table row before its key
    // is looked up.
    checkClass(aClass);
    return (String) getClassKeyMap().get(aClass);
  }








  public Class getClassForKey(String key) {
    // No checkClass here: an unknown key gives null, and getObject(String) relies on that to
    // trigger a reread.
    return (Class) getKeyClassMap().get(key);
  }








  public void flushSchemaInfo() {
    if (verbose) System.out.println("### Session.flushSchemaInfo ####");
      classKeyMap = null;
      // classKeyMap is read as needed
  }








  void readSchemaInfo() {
    classKeyMap = new HashMap();
    keyClassMap = new HashMap();

    try {
      Statement statement = getConnection().createStatement();
      String tmp = "SELECT * FROM class_table";
      ResultSet result = statement.executeQuery(tmp);

      while (result.next()) {
        // Column 1 is the class name and column 2 the integer key, stored as a decimal string; for
        // example a row with key 7 maps the class to "7" and "7" back to the class.
        String className = result.getString(1);
        Class c = Util.createClass(className);
        // A class name that cannot be loaded aborts the whole read.
        if (c==null) throw new DBException("Error in readSchemaInfo, can not instantiate Class "+className);
        
        String key = "" + result.getInt(2);

        classKeyMap.put(c, key);
        keyClassMap.put(key, c);
      }

      result.close();
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException("Error in readSchemaInfo",se);
    }
  }








  void flush() {
    // Forgets all cached objects and queued work without touching the database.
    index.clear();
    toBeDeleted.clear();
    toBeSaved.clear();
  }











  public void deRegister(Persistent po) {
    // The queues are cleaned only when the object was indexed, and the cleaning uses the instance
    // removed from the index.
    Persistent r = index.remove(po.getOidString());
    if (r != null) {
      toBeSaved.remove(r);
      toBeDeleted.remove(new Proxy(r));
    }
  }



  public Persistent getHollowObject(String oidString)  throws DBException {
    // Unlike getObject(String), an unknown class key is not retried after a schema reread.
    if (oidString.endsWith(":null")) return null;  // NULL
    return getHollowObject(parseBoClass(oidString), parseOid(oidString));
  }











  public void fillObject(Persistent o, long oid)  throws DBException{
    // Oid 0 means the object has no row, so nothing is read or registered.
    if (oid == 0) {
      return;
    }
    Class c = o.getClass();

    if (verbose) System.out.println("FILL OBJECT "+c.getName()+":"+oid);

    ResultSet result;
    Statement statement;
    try {
      ClassBinding classBinding = Dictionary.getClassBinding(c);
      statement = getConnection().createStatement();

      StringBuilder sb = new StringBuilder("SELECT * FROM ");

      sb.append(getTableName(c))
        .append(" where oid=")
        .append(oid);

      result = statement.executeQuery(sb.toString());

      // Only the first row is used; a missing row throws with code 2, the deleted-object code.
      if (result.next()) {
        classBinding.setObjectValues(o, result);
      }
      else {
        // 2: deleted object
        statement.close();
        throw new DBException(o.getClass().getName()+" with oid "+oid+" not found in table "+classBinding.getTableName(),2);
      }
      result.close();
      statement.close();
      // Registration happens only after a successful read, and the object is marked loaded before
      // onAfterLoad runs.
      registerToBeSaved(o);
      o.setLoaded(true);
      o.onAfterLoad();
    }
    catch (SQLException se) {
      throw new DBException("Error in fillObject class="+c.getName(),se);
    }
  }








  public String getTableName(Object o) {
    return getTableName(o.getClass());
  }








  public String getTableName(Class c) {
    return Dictionary.getClassBinding(c).getTableName();
  }








  public Connection getConnection() {
    return connection;
  }








  Persistent getCachedObject(String oidString) {
    Persistent po = index.get(oidString);
    return po;
  }









  ///////////////////////
  // touched Objects
  void registerToBeSaved(Persistent o) {
    // Null is ignored. An object without an oid gets one here, before its oid string becomes the
    // index key; for example a fresh instance with oid 0 gets the next oid of the current block.
    if (o == null) return;

    if (o.getOid()<=0) o.setOid(getNewOid());
    String oidString = o.getOidString();

    // Only the first registration under an oid string queues the object; a later put under the
    // same string replaces the index entry without queuing.
    if (index.put(oidString, o) == null) {
      toBeSaved.add(o);
    }
  }








  // oids are fetched from the oid sequence in blocks of 100
  private long getNewOid() {
    // Decrementing first means the block is used up after 100 calls: from oidRest 0 the first call
    // draws a block and returns its first oid with oidRest at 100, and the following 99 calls add
    // one each.
    oidRest--;
    if (oidRest <= 0) {
      // LAST_INSERT_ID returns the counter after adding 100, so subtracting 100 gives the first
      // oid of the block; for example counter 1 becomes 101, this block is 1 to 100 and the next
      // is 101 to 200.
      oidGen = getSequenzeNext(OID_SEQUENCE, 100) - 100;
      oidRest = 100;
      return oidGen;
    }
    else {
      oidGen += 1;
      return oidGen;
    }
  }








  protected ClassBinding getCB(Class c) {
    return Dictionary.getClassBinding(c);
  }

  


  private boolean lock(String oidString)  throws DBException{
    // Stale rows are removed first, so a lock row older than three times the timeout does not
    // block.
    flushOldLocks();

    // 10 Loops pro sekunde
    for (int i = 0; i < (lockwaitTimeOutSec * 10); i++) {
      try {
        // The insert succeeds only when no row for this oid string exists, because oidString is
        // lock_table's primary key; the default of 3 seconds gives 30 tries 100 ms apart.
        PreparedStatement statement = getConnection().prepareStatement("INSERT INTO lock_table (oidString) VALUES (?)");
        statement.setString(1, oidString);
        statement.executeUpdate();
        statement.close();
        return true;
      }
      catch (SQLException se) {
        if (se.getErrorCode() == 1062) {
          // duplicate key: locked by someone else, retry
          sleep(100);
        }
        else throw new DBException("Error in lock",se);
      }
    }
    // Returns false once every try has failed, leaving the caller to decide what to do.
    return false;
  }







  private void storeClass(String className) {
    try {
      int count=0;
      // An existing class_table row for the name ends the method, so a class is registered at most
      // once by this path.
      PreparedStatement statement = getConnection().prepareStatement("select count(*) from class_table where className=?");
      statement.setString(1, className);

      ResultSet result = statement.executeQuery();
      if (result.next()) {
        count = result.getInt(1);
      }
      result.close();
      statement.close();

      if (count > 0) return;

      // The new key comes from the class-key sequence, and after the insert DB is asked to refresh
      // this catalog's schema.
      long sequenzeNext = getSequenzeNext(CLASSKEY_SEQUENCE);
      PreparedStatement insert = getConnection().prepareStatement("INSERT INTO class_table (className,class_key) VALUES (?, ? )");
      insert.setString(1, className);
      insert.setLong(2, sequenzeNext);
      insert.executeUpdate();
      insert.close();

      DB.get().schemaRefresh(getCatalog());
    }
    catch (SQLException se) {
      throw new DBException("storeClass failed",se);
    }
  }







  private boolean unlock(String oidString)  throws DBException{
    flushOldLocks();
    try {
      // Deletes by oid string whether or not this session took the lock, and returns true whenever
      // the statement succeeds.
      PreparedStatement statement = getConnection().prepareStatement("DELETE FROM lock_table WHERE oidString=?");
      statement.setString(1, oidString);
      statement.executeUpdate();
      statement.close();
      return true;
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }








  private void flushOldLocks()  throws DBException{
    try {
      Statement statement=getConnection().createStatement();
      // Example: a timeout of 3 seconds removes rows stamped more than 9 seconds ago.
      String tmp = "DELETE FROM lock_table WHERE stamp < NOW() - INTERVAL " + (lockwaitTimeOutSec * 3) + " SECOND";
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }







  private void checkClass(Class c)  throws DBException{
    if (c == null) {
      return;
    }
    else if (getClassKeyMap().containsKey(c)) {
      return;
    }
    else {
      try {
        // A class that carries PersistentMarker without implementing Persistent is rejected here.
        if (PersistentMarker.class.isAssignableFrom(c) && !(Persistent.class.isAssignableFrom(c))) {
          throw new DBException("class [" + c.getName() + "] is not enhanced !");
        }
        // Persistent classes get a table; both Persistent and Embeded classes get a class_table
        // row and so a key.
        if (Persistent.class.isAssignableFrom(c)) {
          createTable(c);
        }
        if ((Persistent.class.isAssignableFrom(c)) || (Embeded.class.isAssignableFrom(c))) {
          storeClass(c.getName());
        }
      }
      catch (DBException e) {
        // fatal: the process is terminated
        System.out.println("****************** Session.checkClass failed FATAL ********************");
        System.out.println("*                  class = ["+c.getName()+"]");
        System.out.println("****************** Session.checkClass failed FATAL ********************");
        e.printStackTrace();
        // Any DBException from these checks, from table creation or from class registration ends
        // the JVM with status -3 instead of reaching the caller.
        System.exit(-3);
      }
    }
  }










  /**
   * creates table and defines columns if table does not exist
   * and creates the indexes delivered by getIndexes() of the class.
   */

  public void createTable(Class c)  throws DBException{
    String tablename = getTableName(c);



    try {
      Statement statement = getConnection().createStatement();

      // IF NOT EXISTS leaves an existing table and its columns as they are.
      String tmp = "CREATE TABLE IF NOT EXISTS " + tablename + " (" + getCB(c).getColumnCreationString() + ")";

      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException(se);
    }


    // Abstract classes cannot be instantiated for getIndexes, so their indexes are created through
    // concrete subclasses.
    if ((c.getModifiers() & Modifier.ABSTRACT) > 0 ) return;  // index creation is done by concrete class


    Persistent po = createObject(c);
    String[] indexes = po.getIndexes();


    if (indexes == null)      return;


    for (int i=0; i< indexes.length; i++) {

      String tmp = indexes[i];

      // index definition is "column:type"
      StringDivider sd = new StringDivider(tmp, ":");
      if (sd.ok()) {
        String index = sd.pre();
        String type  = sd.post();
        // Example: "name:BTREE" yields CREATE INDEX name_index USING BTREE on the table's column
        // name, skipped when any index already covers that column.
        if (!hasIndex(c,index)) {
          try {
            ClassBinding classBinding = Dictionary.getClassBinding(c);
            Statement statement = getConnection().createStatement();
            tmp = "CREATE INDEX " + index + "_index USING " + type + " ON " + classBinding.getTableName() + " (" + index + ")";
            statement.executeUpdate(tmp);
            statement.close();
          } catch (SQLException se) {
            throw new DBException("Error in createTable class="+c.getName(),se);
          }
        }
      }
      else {
        throw new DBException("wrong INDEX definition in "+po.getClass().getName()+".getIndexes() ["+tmp+"]");
      }
    }
  }








  




  private Persistent createObject(Class c)  throws DBException{
    try {
      // Needs an accessible no-argument constructor; any failure is wrapped in DBException.
      return (Persistent) c.newInstance();
    }
    catch (Exception e) {
      throw new DBException("could not create Object for class "+c.getName()+".", e);
    }
  }






  private boolean hasIndex(Class c, String colName) {
    boolean ret = false;
    try {
      ClassBinding cb = Dictionary.getClassBinding(c);

      Statement statement = getConnection().createStatement();

      // MySQL SHOW INDEX filtered to this column; any returned row means an index exists.
      ResultSet result = statement.executeQuery("SHOW INDEX FROM "
              + cb.getTableName()
              + " WHERE column_name ='"
              + colName
              + "'");
      if (result.next()) {
        ret = true;
      }

      result.close();
      statement.close();
      return ret;
    }
    catch (SQLException se) {
      throw new DBException("Error in getVersion class=" + c.getName(), se);
    }
  }








  private void sleep(long millis) {
    try {
      // An interruption is swallowed, so lock retries continue after an interrupt.
      Thread.sleep(millis);
    }
    catch (Exception e) {
    }
    // just to sleep
  }










  private Persistent getHollowObject(Class c, long oid) {
    Persistent po = null;

    // A cached object is returned if present. Otherwise the instance gets the oid, version 1 and a
    // clean state without its row being read, and it is registered so later lookups find this same
    // instance.
    po = getCachedObject(getClassKey(c) + ":" + oid);

    if (po == null) {
      po = createObject(c);
      po.setOid(oid);
      po.setVersion(1);
      po.setDirty(false);
      registerToBeSaved(po);
    }
    return po;
  }








  private int directGetObjectCount(Query query) throws DBException {
    int count = 0;
    checkClass(query.getTarget());
    try {
      Statement statement = getConnection().createStatement();
      // COUNT(*) over the query's tables and where clause; getObjectCount calls this once per
      // derivate table.
      String tmp = "SELECT COUNT(*) FROM "+query.getTables()+query.getWhereClause();

      ResultSet result = statement.executeQuery(tmp);

      if (result.next()) {
        count = result.getInt(1);
      }

      result.close();
      statement.close();
      return count;
    }
    catch (SQLException se) {
      throw new DBException("Error in directGetObjectCount query="+query, se);
    }
  }









  public void close() {
    try {
      // Closes the connection without committing any queued work.
      getConnection().close();
    }
    catch (SQLException e) {
      throw new DBException("Session.close failed ", e);
    }
  }










  public Thread getJoinedThread() {
    return joinedThread;
  }








  public synchronized void joinThread() {
    // A repeat join by the owning thread does nothing; any other thread fails at once instead of
    // waiting.
    if (Thread.currentThread() == joinedThread) {
      // lock is allready held bei calling thread
      return;
    }

    if (joinedThread != null) {
      throw new DBException("can not joinThread because an old thread is present ["+joinedThread.getName()+"]");
    }

    joinedThread = Thread.currentThread();
  }








  public synchronized void leaveThread() {
    // Only the joined thread can leave; both failure cases throw.
    if (joinedThread == null) {
      throw new DBException("can not leaveThread because no thread is present [joinedThread = null]");
    }
    if (joinedThread != Thread.currentThread()) {
      throw new DBException("can not leaveThread because joinedThread ["+joinedThread.getName()+"] does not match ["+Thread.currentThread().getName()+"]");
    }
    joinedThread = null;
  }





  public long parseOid(String oidString)  {
    long oid = 0;
    StringDivider sd = new StringDivider(oidString, ":");
    // Example: "7:1234" gives 1234 and "7:null" gives 0; when the divider does not report ok, the
    // result is 0.
    if ( sd.ok() && (!(sd.post().equals("null"))) ) {
      oid = Long.parseLong( sd.post() );
    }
    return oid;
  }





  public Class parseBoClass(String oidString)  {
    Class boClass = null;
    StringDivider sd = new StringDivider(oidString, ":");
    if ( sd.ok() ) {
      // Only the key before the colon is used; an unknown key gives null.
      boClass = getClassForKey( sd.pre());
    }
    return boClass;
  }




  public void initLockTable(Connection connection) {
    try {
      Statement statement = connection.createStatement();
      // oidString as primary key makes a second insert for the same object fail, which lock()
      // takes as locked by another holder; stamp is set by the database and drives the stale-lock
      // purge.
      String tmp = "CREATE TABLE IF NOT EXISTS lock_table(oidString VARCHAR (255) PRIMARY KEY, stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP ) ";
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }






  public void initClassTable(Connection connection) {
    try {
      Statement statement = connection.createStatement();
      // class_key is the primary key, so each key maps to one class name.
      String tmp = "CREATE TABLE IF NOT EXISTS class_table (className VARCHAR (255) , class_key INT PRIMARY KEY )";
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }





  public void initListItemsTable(Connection connection) {
    try {
      Statement statement = connection.createStatement();

      // Rows are tied to their owner column, which gets a BTREE index for lookups by owner.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS persistent_list_items ( sort_index INT, listval VARCHAR(255), owner BIGINT NOT NULL,  INDEX USING BTREE ( owner ) )");

      statement.close();
    }
    catch (Exception e) {
      throw new DBException(e);
    }
  }





  public void initMapItemsTable(Connection connection) {
    try {
      Statement statement = connection.createStatement();

      // Like the list table, rows are tied to an owner column with a BTREE index.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS persistent_map_items ( owner BIGINT NOT NULL, mapkey VARCHAR(255) , mapval VARCHAR(255),  INDEX USING BTREE ( owner ) )");

      statement.close();
    }
    catch (Exception e) {
      throw new DBException(e);
    }
  }





  public void initSequenzes(Connection connection) {
    try {
      Statement statement = connection.createStatement();
      // One row per named counter; name is the primary key, so createSequenze and getSequenzeNext
      // address a counter by name alone.
      String tmp = "CREATE TABLE IF NOT EXISTS sequenze_table (name VARCHAR (255) PRIMARY KEY , num BIGINT )";
      statement.executeUpdate(tmp);
      statement.close();
    }
    catch (SQLException se) {
      throw new DBException(se);
    }
  }

}
