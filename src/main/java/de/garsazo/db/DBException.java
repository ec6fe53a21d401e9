/*
 * Runtime exception for database failures that carries an integer code. Wrapping an SQLException
 * copies its vendor error code into it; otherwise the code stays UNSPECIFIED unless passed in, and
 * hasCode compares against it.
 */
package de.garsazo.db;

import java.sql.SQLException;

public class DBException extends RuntimeException {

	public static final int UNSPECIFIED=1;
	public static final int OBJECT_NOT_FOUND=2;
	public static final int OBJECT_MODIFIED=3;
	
	int code=UNSPECIFIED;


	public DBException(Exception e){
		super(e.getClass().getName()+" ["+e.getMessage()+"]");
		super.initCause(e);
		if(e instanceof SQLException){
			SQLException sqlException=(SQLException)e;
			code=sqlException.getErrorCode();
		}
	}

	public DBException(String pre,Exception e){
		// The message is the prefix, a CRLF, then the cause's class name with its message in
		// brackets.
		super(pre+"\r\n"+e.getClass().getName()+" ["+e.getMessage()+"]");
		super.initCause(e);
		if(e instanceof SQLException){
			SQLException sqlException=(SQLException)e;
			code=sqlException.getErrorCode();
		}
	}

	public DBException(String msg) {
		super(msg);
	}
	
	public DBException(String msg,int code) {
		super(msg);
		this.code=code;
	}
	
	public boolean hasCode(int code){
		return this.code==code;
	}

}
