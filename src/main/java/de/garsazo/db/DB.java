package de.garsazo.db;

import de.garsazo.db.binding.Dictionary;
import de.garsazo.util.WeakList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the startingpoint to create a Database connection and create new Threads/Sessions
 * A Singelton will be created with <code>createDB</code>.
 * you can call <code>DB.get()</code> to get the Singelton.
 */
public class DB{
	
	/**
	 * Set once by the first createDB call and never replaced afterwards.
	 */
	private static DB theSingleton;
	/**
	 * Each thread holds at most one joined session; session() and joinCatalog read it from here.
	 */
	private static ThreadLocal<Session>  sessionHolder=new ThreadLocal<Session>();  
	/**
	 * Every session made by createNewSession is recorded here so schemaRefresh and disconnect can
	 * reach it. Entries may be null, so readers check for null.
	 */
	private List sessions=new WeakList();
	/**
	 * Idle sessions keyed by catalog, so the pool holds at most one idle session per catalog.
	 */
	private Map<String, Session> sessionPool=new HashMap<String,Session>();
	/**
	 * Once the pool holds this many catalogs, keepSession closes a returned session instead of
	 * pooling it.
	 */
	private int sessionPoolSize=10;
	private String host;
	private String user;
	private String pwd;
	private String default_catalog;	
	private Connection maintenanceConnection;

	
	/**
	 * Only the first call builds the instance. Later calls return it and ignore their arguments.
	 */
	public static DB createDB(String host,String user,String catalog,String pwd)throws DBException{
		if(theSingleton==null)theSingleton=new DB(host,user,catalog,pwd);
		return theSingleton;
	}
	
	/**
	 * This method returns the singleton created with <code> createDB </code>
	 * @return A DB instance
	 */
	public static DB get(){
		// Fails until createDB has succeeded once.
		if(theSingleton==null)throw new DBException("you have to call DB(host,user,pwd) Constructor before");
		return theSingleton;
	}
	
	public static Session session(){
		Session session=sessionHolder.get();
		// A thread must have called joinCatalog before any session work.
		if(session==null)throw new DBException("there is no session started in this thread. Call joinCatalog() to create one.");
		return session;
	}

	/**
	 * Order: maintenance connection, then this thread's session, then every recorded session. The
	 * thread-local is cleared in finally, even when a close fails.
	 */
	public void disconnect(){
		try{
			maintenanceConnection.close();
			Session session=sessionHolder.get();
			if(session!=null)session.close();
			for(Iterator iter=sessions.iterator();iter.hasNext();){
				Session s=(Session)iter.next();
				if(s!=null)s.close();
			}
		}catch (Exception e) {
			throw new DBException("disconnect failed ",e);
		}finally{
			sessionHolder.set(null);
		}
	}

	/**
	 * This method causes the actual Thread to fetch a Session. This session is managed internaly in a 
	 * sessionPool and is used for all Persistent Objects of the given catalog.
	 * if there is already a Session, the leaveCatalog() is called, before. 
	 * You call leaveCatalog() when you have done what you want to do, and before the 
	 * application goes in idle state.
	 *  
	 * A thread can just have one session or joined no catalog
	 * the same session of the last catalog you worked in may be reused
	 * 
	 * @param catalog The database name
	 */
	public static void joinCatalog(String catalog){
		Session session=sessionHolder.get();
		if(session!=null){
			// Returns early only for the same catalog joined by this very thread. Any other
			// session is left first, so its changes are rolled back before the switch.
			if(session.getCatalog().equals(catalog) && session.getJoinedThread()==Thread.currentThread()){
				//you are already here!
				return;
			}else{
				leaveCatalog();
			}
		}
		// getPooledSession removes the session from the pool, so two threads never take the same
		// pooled session.
		session=get().getPooledSession(catalog);
		if(session==null){
			session=get().createNewSession(catalog);
		}
		get().joinThread(session);
	}
	
	/**
	 * Leave the current database catalog. All transistent changes  within the current session for the 
	 * current catalog will be rolled back.
	 */
	public static void leaveCatalog(){
		Session session=sessionHolder.get();
		if(session!=null){
			//do a cleanup
			session.rollback();
			session.leaveThread();
			get().keepSession(session);
			sessionHolder.set(null);
		}
	}

	/**
	 * execute SQL directly on the maintenance connection. 
	 * @throws DBException
	 */
	public void directExecuteSqlStatement(String _statement) throws DBException {
		// Runs on the maintenance connection, outside any session's transaction.
		try{
			Statement statement = maintenanceConnection.createStatement();
			statement.executeUpdate(_statement);
			statement.close();
		} catch (SQLException se){
			throw new DBException(_statement, se);
		} 
	}
	
	/**
	 * flushSchemaInfo for all sessions of the same catalog
	 */
	public void schemaRefresh(String catalog) {
		for (int i = 0; i < sessions.size(); i++) {
			Object session = sessions.get(i);
			if (session != null && ((Session) session).getCatalog().equals(catalog)) {
				((Session) session).flushSchemaInfo();
			}
		}
	}
	
	/**
	 * Locked on the session list so concurrent creators do not add to it at the same time.
	 */
	public Session createNewSession(String catalog) {
		synchronized (sessions){	
			Connection connection=DB.get().createConnection(catalog);
			Session session=new Session(connection,catalog);
			sessions.add(session);
			return session;
		}
	}

	/**
	 * A session can be used by one thread only.
	 * So this method just attaches the session to the actual thread and puts it into the threadLocal.
	 */
	public void joinThread(Session session){
		session.joinThread();
		sessionHolder.set(session);
	}

	public void leaveThread(Session session){
		session.leaveThread();
		sessionHolder.set(null);
	}

	/**
	 * Drop the catalog via normal SQL statement
	 */
	public void dropCatalog(String catalog) {
		directExecuteSqlStatement("DROP DATABASE IF EXISTS " + catalog);
	}
	
	/**
	 * Create the catalog via normal SQL statement
	 */
	public void createCatalog(String catalog) {
		directExecuteSqlStatement("CREATE DATABASE IF NOT EXISTS " + catalog);
	}

	public Connection getMaintenanceConnection() {
		return maintenanceConnection;
	}
	public String getHost() {
		return host;
	}
	public String getPwd() {
		return pwd;
	}
	public String getUser() {
		return user;
	}
	
	public String getDefault_catalog() {
		return default_catalog;
	}


	public void setSessionPoolSize(int sessionPoolSize) {
		this.sessionPoolSize=sessionPoolSize;
	}
	
	/**
	 * Connects to the default catalog, which must already exist. The mapping file is loaded only
	 * after that connection succeeds.
	 */
	private DB(String host,String user,String catalog,String pwd) throws DBException{
		this.host=host;
		this.user=user;
		this.pwd=pwd;
		this.default_catalog=catalog;
		try{
			maintenanceConnection=connectDB(this);
		}catch(Exception e){
			throw new DBException("could not create main conection. Be sure you have a database-default_catalog called ["+ catalog + "]",e);
		}
		Dictionary.loadMappingFile();
	}
	
	/**
	 * A null session is ignored. A full pool, or one that already keeps a session of the same
	 * catalog, closes the session rather than keeping it.
	 */
	private void keepSession(Session session){
		synchronized (sessionPool) {
			if(session!=null){
				if(sessionPool.size()<sessionPoolSize && !sessionPool.containsKey(session.getCatalog())){
					sessionPool.put(session.getCatalog(),session);
				}else{
					session.close();
				}
			}
		}
	}
	
	private Session getPooledSession(String catalog){
		synchronized (sessionPool) {
			Session session=sessionPool.remove(catalog);
			return session;
		}
	}
	
	
	private Connection connectDB(DB db){
		 try{
		       String url = null;
			   // Loads the MySQL driver class so DriverManager can find it for the jdbc:mysql URL.
			   Class.forName("com.mysql.jdbc.Driver").newInstance();
		       // Connect to named database 
		       url = "jdbc:mysql://"+db.getHost()+"/"+db.getDefault_catalog()+"?user="+db.getUser()+"&password="+db.getPwd();
		       Connection connection= DriverManager.getConnection(url);
		       return connection;
		 }catch (Exception e) {
			 throw new DBException(e);
		 }
	}

	/**
	 * Session connections run with auto-commit off, so their changes persist only on commit and
	 * leaveCatalog's rollback discards them. If the first connect fails, the catalog is created on
	 * the maintenance connection and the connect is retried once.
	 */
	private Connection createConnection(String catalog) {
		String url = "jdbc:mysql://"+getHost()+"/"+catalog+"?user="+this.getUser()+"&password="+this.getPwd();
        Connection connection =null;
		try {
			connection = DriverManager.getConnection(url);
			connection.setAutoCommit(false);
		} catch (Exception e) {
			try{
				directExecuteSqlStatement("create database if not exists " +catalog);
				connection = DriverManager.getConnection(url);
				connection.setAutoCommit(false);
			}catch(SQLException e1){
				// Reports the first connect failure e.
				throw new DBException("could not create connection for default_catalog ["+catalog+"] ", e);
			}
		}
		return connection;
	}
}
