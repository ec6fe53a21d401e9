/*
 * Splits a string on one or more delimiter strings, taking the earliest delimiter at each step,
 * and keeps empty tokens between adjacent delimiters and at the ends. currentPosition moves past
 * each returned token, and a position beyond the string's length means no tokens remain.
 */
package de.garsazo.util;

import java.util.Enumeration;

public class StrTokenizer implements Enumeration {

	private int currentPosition = 0;

	private int maxPosition;

	private String str;

	private String [] delimiters;

	public StrTokenizer(String str,String delim) {
		this(str,new String[] { delim } );
	}

	public StrTokenizer(String str,String [] delims) {
		this.str = str;
		maxPosition = str.length();
		delimiters = new String[delims.length];
		System.arraycopy(delims,0,delimiters,0,delims.length);
	}
	public StrTokenizer (String str) {
		this(str,new String[] { " ", "\t", "\n", "\r" } );	
	}

	
	public boolean hasMoreTokens () {		
		if(countTokens() > 0) {
			return true;
		}	
		return false;		
	}

	/**
	 * For a,,b with the delimiter , the calls return a, an empty token and b, and a further call
	 * throws. For a, the second token is empty.
	 */
	public String nextToken() throws RuntimeException {
		String ret = "";

		if(currentPosition > maxPosition) {
			throw new RuntimeException("StringTokenizer: last Token has allready been read.");
		}

		searchInfo info = getNextDelimiterPosition(currentPosition);
		if(info.getNextTokenStart() == -1) {
			ret = str.substring(currentPosition);
			currentPosition = maxPosition + 1;
		} else {
			ret = str.substring(currentPosition,info.getPos());
			currentPosition = info.getNextTokenStart();
		}
		return ret;
	}
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}
	public Object nextElement() {
		return nextToken();
	}


	/**
	 * Rescans from currentPosition without moving it; an empty string counts as one empty token.
	 */
	public int countTokens() {

		int count = 0;
		int currpos = currentPosition;
		searchInfo info = null;

		if(currpos > maxPosition) {
			return 0;
		}

		if(currpos == maxPosition) {
			for (int index = 0;index < delimiters.length ;index++ ) {
				if (str.endsWith(delimiters[index])) {
					return 1;
				}			
			}
		}

		while(currpos != -1) {
			info = getNextDelimiterPosition(currpos);
			count++;

			currpos = info.getNextTokenStart();
		}

		return count;
	}

	/**
	 * On a tie the delimiter that comes earlier in the array wins, so with : listed before :: the
	 * text a::b splits into a, an empty token and b. When no delimiter is found, both positions
	 * are -1 and the delimiter is EOL.
	 */
	protected searchInfo getNextDelimiterPosition(int start) {
		int ret = -1;
		int pos = 0;
		int index = 0;
		int next = -1;
		String del = "EOL";

		for (index =0;index < delimiters.length;index++) {
			pos = str.indexOf(delimiters[index],start);
			if(pos != -1) {
				if(ret == -1 || pos < ret) {
					ret = pos;
					del = delimiters[index];
				}      		
			}
		}
		if(ret != -1) {
			next = ret + del.length();
		}
		return new searchInfo(ret,next,del);
	}

	protected class searchInfo {
		private String delimiterM;
		private int posM;
		private int nextTokenStartM;
		public searchInfo(int pos,int tokenStart,String delimiter) {
			delimiterM = delimiter;
			posM = pos;
			nextTokenStartM = tokenStart;
		}

		public int getPos() {
			return posM;
		}

		public int getNextTokenStart() {
			return nextTokenStartM;
		}

		public String getDelimiter() {
			return delimiterM;
		}

	}
}
