package de.garsazo.util;

import de.garsazo.db.DB;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Util {
	public static final String DATE_TIME_FORMAT = "dd.MM.yyyy:HH.mm.ss";


	public static final String STD_DATE_FORMAT = "dd.MM.yyyy";


	public static final String DB_DATE_FORMAT = "yyyyMMdd";


	public static final String DATE_FORMAT_yyyyMMddHHmm = "yyyyMMddHHmm";


	public static final String FILENAME_DATE_FORMAT = "yyyyMMddHHmmssSSSS";

	public static final String CRLF = "\r\n";






	public static String asString(BigDecimal bd) {
		return asString(bd, 2);
	}






	public static String asString(BigDecimal p_bd, int scale)  {
		if (p_bd == null) {return "";}

		BigDecimal newBD = p_bd.setScale(scale, BigDecimal.ROUND_HALF_UP);

		return newBD.toString();

	}






	public static String asString(Date p_date)  throws IllegalArgumentException {
		return asString(p_date, STD_DATE_FORMAT);
	}






	public static Date asDate(String p_date)  throws IllegalArgumentException {
		return asDate(p_date, STD_DATE_FORMAT);
	}






	public static String asDBString(Time p_time)  throws IllegalArgumentException {
		return p_time.toString();
		
	}






	public static Time timeFromDBString(String p_date)  throws IllegalArgumentException {
		return new Time(p_date);
	}






	public static String asDBString(Date p_date)  throws IllegalArgumentException {
		return asString(p_date, DB_DATE_FORMAT);
	}






	public static Date fromDBString(String p_date) throws IllegalArgumentException {
		try {
			return asDate(p_date, DB_DATE_FORMAT);
		}
		catch (IllegalArgumentException iae) {
			return null;
		}
	}






	public static String asString(Date p_date, String p_format)  throws IllegalArgumentException {
		if (p_date == null) {return "";}

		SimpleDateFormat df = new SimpleDateFormat(p_format);

		return df.format(p_date);

	}






	public static Date asDate(String p_date_str, String p_format) throws IllegalArgumentException {

		if (p_date_str == null) {
			throw new IllegalArgumentException("str == null");
		}

		try {
			SimpleDateFormat df = new SimpleDateFormat(p_format);

			return df.parse(p_date_str);

		}
		catch (ParseException e) {
			throw new IllegalArgumentException("date parse Exception");
		}

	}

	public static int calcKW(Date d) {
		String w = asString(d, "w");
		return Integer.parseInt(w);
	}






	public static List asList(String p_line, String p_delim) {
		List list = new ArrayList();

		if (p_line != null && p_line.length() > 0) {
			StrTokenizer st = new StrTokenizer(p_line, p_delim);

			while (st.hasMoreTokens()) 
			list.add(st.nextToken());

		}

		return list;

	}






	public static String asString(List list, String delim) {
		StringBuffer ret = new StringBuffer("");

		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);

			ret.append(o).append(delim);

		}

		return ret.toString();

	}






	public static Class createClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (Throwable e) {
			System.out.println("Util.createClass failed for " + className);
			e.printStackTrace();
			return null;
		}
	}






	public static Object createObject(String className) {
		return createObject(createClass(className));
	}






	public static Object createObject(Class aClass) {
		if (aClass == null)
			throw new IllegalArgumentException("CreatObject with Class-value = null");

		Object obj = null;

		if (aClass != null) {
			try {
				obj = aClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Fehler beim Versuch " + aClass.getName() + " zu Instanziieren", e);
			}
		}

		if (obj == null)
			throw new RuntimeException("Fehler beim Versuch " + aClass.getName() + " zu Instanziieren");

		return obj;

	}






	public static List getDerivates(Class zuper, List classes) {
		List list = new ArrayList();

		for (Iterator iter = classes.iterator(); iter.hasNext(); ) {
			Class c = (Class) iter.next();

			if (zuper.isAssignableFrom(c)) {
				list.add(c);
			}
		}

		return list;
	}






	public static String asString(String caption, Collection list) {
		if (list == null) {
			return("");
		}

		if (caption == null) {
			caption = "List";
		}

		StringBuffer sb = new StringBuffer();

		Iterator iter = list.iterator();
		sb.append("-------------- " + caption + " (" + list.size() + ")----------------" + CRLF);

		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append(CRLF);
		}

		return sb.toString();
	}






	public static String makeCompareString(Collection list) {
		return makeCompareString(list, list == null ? 0 : list.size());
	}






	public static String makeCompareString(Collection list, int entries) {
		if (list == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		Iterator iter = list.iterator();

		while ((iter.hasNext()) && (entries > 0)) {
			entries--;
			Object o = iter.next();

			if (saveToString(o).length() > 0) sb.append(o.toString() + ",");
		}

		return sb.toString();
	}






	public static void printList(String caption, Collection list) {
		System.out.println(asString(caption, list));
	}






	public static void printArray(String caption, Object arr[]) {
		if (arr == null)
			return;

		if (caption == null) {
			caption = "Array";
		}

		System.out.println("-------------- " + caption + " (" + arr.length + ")----------------");

		for (int i = 0; i < arr.length; i++) {
			System.out.println(arr[i]);
		}

	}






	public static String firstCharToUpper(String in) {
		char ca[] = in.toCharArray();

		if (ca[0] > '`') {
			ca[0] = (char) (ca[0] - 32);
		}

		return new String(ca);
	}






	public static String firstCharToLower(String in) {
		char ca[] = in.toCharArray();

		if (ca[0] >= 'A' && ca[0] <= 'Z') {
			ca[0] = (char) (ca[0] + 32);
		}

		return new String(ca);
	}






	public static String getMethodeName(String pre, String field) {
		String re = pre + firstCharToUpper(field);

		return re;
	}






	public static String getUnqualifiedClassName(Class c) {
		if (c == null)
			return ("null");

		return getUnqualifiedClassName(c.getName());
	}






	public static String getUnqualifiedClassName(String cName) {
		StringDivider sd = new StringDivider(cName, ".", true);

		if (sd.ok()) {
			return sd.post();
		}

		return cName;
	}






	public static List getAllFields(Class c) {
		List fieldList = new ArrayList();

		fieldList.addAll(Arrays.asList(c.getDeclaredFields()));

		Class superClass = c.getSuperclass();

		while (superClass != null) {
			fieldList.addAll(Arrays.asList(superClass.getDeclaredFields()));
			superClass = superClass.getSuperclass();
		}

		return fieldList;
	}






	public static Field getField(Class c, String name) {
		List allFields = getAllFields(c);

		for (int i = 0; i < allFields.size(); i++) {
			Field field = (Field) allFields.get(i);

			if (field.getName().equals(name))
				return field;
		}

		return null;
	}






	public static String spaces = "                                                                                                   ";


	public static String formatString(String in, int len) {
		return formatString(in, len, true);
	}






	public static String formatString(String in, int len, boolean cut) {
		if (in == null) in = "null";

		String out = in;

		if ((cut) && (in.length() > len)) {
			out = in.substring(0, len);
		} else if (in.length() < len) {
			out = in + spaces.substring(0, len - in.length());
		}

		return out;
	}






	public static void checkClass(Class type, Class c) throws IllegalArgumentException {
		if (type == null)
			return;

		if (!type.isAssignableFrom(c)) {
			throw new IllegalArgumentException(
					"wrong class " + c.getName() + " should be of type " + type.getName());
		}
	}






	public static String excAsString(Throwable e) {
		if (e == null) return "";

		return CRLF + "cause: " + e.getClass().getName() + CRLF + " msg:[" + e.getMessage() + "]" + CRLF + " " + getExceptionStackTrace(e);
	}






	public static String getExceptionStackTrace(Throwable thr) {
		StringWriter strWriter = new StringWriter();

		PrintWriter prnWriter = new java.io.PrintWriter(strWriter);

		thr.printStackTrace(prnWriter);

		return strWriter.toString();

	}






	public static String getAllExceptionInfos(Throwable thr) {
		return thr.getMessage() + "\n" + getExceptionStackTrace(thr);

	}












	public static Method findMethod(Class c, String methodName) {
		List list = getAllMethods(c);

		Iterator iter = list.iterator();

		while (iter.hasNext()) {
			Method m = (Method) iter.next();

			if (m.getName().equals(methodName)) return m;
		}

		return null;
	}






	public static List getAllMethods(Class c) {
		return Arrays.asList(c.getMethods());
	}






	public static String saveToString(Object o) {
		return saveToString(o, "");
	}






	public static String saveToString(Object o, String def) {
		if (o != null)
			return o.toString();
		else
			return def;

	}






	public static void sleep(int milis) {
		try {
			Thread.sleep(milis);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

	}






	public static String createString(int laenge, String filler) {
		if (Util.isEmpty(filler))
			filler = " ";

		String ret = "";

		while (ret.length() < laenge)
			ret += filler;

		return ret;
	}






	public static final String CHARS_NUM = "1234567890";

	public static final String CHARS_ALPHA = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.,-:";

	public static final String CHARS_UMLAUT = "\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc";

	public static boolean isNumeric(char c) {
		return (CHARS_NUM.indexOf(c) >= 0);
	}






	public static boolean isNumeric(String aString) {
		char chars[] = aString.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (!isNumeric(chars[i])) return false;
		}

		return true;
	}






	public static boolean isAlpha(char c) {
		return (CHARS_ALPHA.indexOf(c) >= 0);
	}






	public static boolean isAlphaNumeric(char c) {
		return (isAlpha(c) || isNumeric(c));
	}






	public static boolean isUmlaut(char c) {
		return (CHARS_UMLAUT.indexOf(c) >= 0);
	}






	public static boolean isAlpha(String aString) {
		char chars[] = aString.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (!isAlpha(chars[i])) return false;
		}

		return true;
	}






	public static boolean isAlphaOrUmlaut(String aString) {
		char chars[] = aString.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (isAlpha(chars[i])) continue;

			if (isUmlaut(chars[i])) continue;

			return false;
		}

		return true;
	}






	public static final boolean isGanzzahl(String aString) {
		if (Util.isEmpty(aString)) return false;

		String pre;
		String post;

		int pointpos = aString.indexOf('.');

		if (pointpos == -1) {
			pre = aString;
			post = null;
		} else {
			pre = aString.substring(0, pointpos);
			post = aString.substring(pointpos + 1);
		}

		if (!isNumeric(pre)) return false;

		if (post == null) return true;

		char rest[] = post.toCharArray();

		for (int i = 0; i < rest.length; i++) {
			char c = rest[i];

			if (c == '0') continue;

			return false;
		}

		return true;
	}






	public static String asXMLString(String name, Object value)
	{
		return asXMLString(name, value, false);
	}






	public static String asXMLString(String name, Object value, boolean asCdata)
	{
		if (value == null)
			return "";

		if (value instanceof Date)
		{
			Date date = (Date) value;
			value = Util.asString(date);
		}
		else if (value instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal) value;
			value = Util.asString(bd);
		}

		if (asCdata)
			return "<" + name + "><![CDATA[" + value + "]]></" + name + ">";
		else
			return "<" + name + ">" + value + "</" + name + ">";

	}






	public static String asDBXMLString(String name, Object value, boolean asCdata)
	{
		if (value == null)
			return "";

		if (value instanceof Date)
		{
			Date date = (Date) value;
			value = Util.asString(date, DB_DATE_FORMAT);
		}

		if (asCdata)
			return "<" + name + "><![CDATA[" + value + "]]></" + name + ">";
		else
			return "<" + name + ">" + value + "</" + name + ">";

	}






	public static boolean isJavaVesion_1_3() {
		String version = System.getProperty("java.version", "na");

		return version.startsWith("1.3");
	}






	public static boolean isJavaVesion_1_4() {
		String version = System.getProperty("java.version", "na");

		return version.startsWith("1.4");
	}






	public static void beep() {
		System.out.print("\u0007");
		System.out.flush();
	}






	public static void showException(String msg, Throwable exception) {
		System.out.println(msg + CRLF + getAllExceptionInfos(exception));
	}






	public static String replaceSubString(String old, String from, String to) {
		return old.replace(from, to);
	}






	public static boolean isNotEmpty(String txt) {
		return (txt != null && txt.length() > 0);

	}







	public static String formatDouble(double v, int decimals) {
		return String.format(java.util.Locale.ROOT, "%." + decimals + "f", v);
	}






	public static int getAsInt(Properties props, String key, int defaultValue) {
		int ret = defaultValue;

		if ((props != null) && props.containsKey(key)) {
			String value = props.getProperty(key);

			try {
				ret = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				Log.write("Properties parseError", e);
			}

		}

		return ret;
	}






	public static long getAsLong(Properties props, String key, long defaultValue) {
		long ret = defaultValue;

		if ((props != null) && props.containsKey(key)) {
			String value = props.getProperty(key);

			try {
				ret = Long.parseLong(value);
			}
			catch (NumberFormatException e) {
				Log.write("Properties parseError", e);
			}

		}

		return ret;
	}






	public static boolean getAsBoolean(Properties props, String key, boolean defaultValue) {
		boolean ret = defaultValue;

		if ((props != null) && props.containsKey(key)) {
			String value = props.getProperty(key);
			ret = (Boolean.valueOf(value)).booleanValue();
		}

		return ret;

	}






	public static String getAsString(Properties props, String key, String defaultValue) {
		String ret = defaultValue;

		if ((props != null) && props.containsKey(key)) {
			ret = props.getProperty(key);
		}

		return ret;

	}






	public static String asString(boolean b) {
		return (b) ? "true" : "false";
	}






	public static Color getBrighterColor(Color color, int percent)
	{
		return new Color(getBrighterColorValue(color.getRed(), percent),
				getBrighterColorValue(color.getGreen(), percent),
				getBrighterColorValue(color.getBlue(), percent));
	}






	private static int getBrighterColorValue(int value, int percent)
	{
		int ret;
		ret = (value * (100 + percent)) / 100;
		ret = (ret > 255) ? 255 : ret;
		ret = (ret < 0) ? 0 : ret;

		return ret;
	}






	public static String[] concat(String[] array1, String[] array2) {
		if ((array1 == null) || (array1.length == 0))
			return (array2 == null) ? new String[0] : array2;

		if ((array2 == null) || (array2.length == 0))
			return (array1 == null) ? new String[0] : array1;

		String newArray[] = new String[array1.length + array2.length];

		for (int i = 0; i < array1.length; i++) {
			newArray[i] = array1[i];
		}

		for (int i = 0; i < array2.length; i++) {
			newArray[i + array1.length] = array2[i];
		}

		return newArray;
	}






	public static Class[] concat(Class[] array1, Class[] array2) {
		if ((array1 == null) || (array1.length == 0))
			return (array2 == null) ? new Class[0] : array2;

		if ((array2 == null) || (array2.length == 0))
			return (array1 == null) ? new Class[0] : array1;

		Class newArray[] = new Class[array1.length + array2.length];

		for (int i = 0; i < array1.length; i++) {
			newArray[i] = array1[i];
		}

		for (int i = 0; i < array2.length; i++) {
			newArray[i + array1.length] = array2[i];
		}

		return newArray;
	}






	public static String replaceFirstSubString(String gesamt, String oldString, String newString) {
		String result = "";

		if (newString == null) newString = "";

		if (oldString == null) oldString = "";

		if (oldString.equals("")) return (gesamt);

		if (oldString.equals(newString)) return (gesamt);

		int indexOldStr = gesamt.indexOf(oldString);

		int oldStringLength = oldString.length();

		if (indexOldStr != -1) {
			result = gesamt.substring(0, indexOldStr) + newString;

			gesamt = gesamt.substring(indexOldStr + oldStringLength);
		}

		result += gesamt;

		return result;
	}






	public static String removeTrailingStrings(String s, String suffix) {
		int l = suffix.length();

		while (s.endsWith(suffix))s = s.substring(0, s.length() - l);

		return s;
	}






	public static byte[] zipString(String source) {
		if (source == null) return new byte[0];

		try {
			Reader reader = new StringReader(source);

			ByteArrayOutputStream memoryOutput = new ByteArrayOutputStream();

			ZipOutputStream zipOutput = new ZipOutputStream(memoryOutput);

			Writer writer = new OutputStreamWriter(zipOutput);

			zipOutput.putNextEntry(new ZipEntry("dummy"));



			int ch;

			while ((ch = reader.read()) >= 0) {
				writer.write(ch);
			}

			writer.flush();
			memoryOutput.flush();
			zipOutput.closeEntry();
			zipOutput.close();

			return memoryOutput.toByteArray();
		}
		catch (Throwable  thr) {
			throw new RuntimeException(" Fehler beim Komprimieren eines Zip-Strings: \n" + Util.getAllExceptionInfos(thr));
		}

	}






	public static String unzipString(byte[] memory) {
		if (memory.length == 0) return null;

		try {
			InputStream memoryInput = new ByteArrayInputStream(memory);

			ZipInputStream zipInput = new ZipInputStream(memoryInput);

			Reader reader = new InputStreamReader(zipInput);

			Writer writer = new CharArrayWriter();

			zipInput.getNextEntry();



			int ch;

			while ((ch = reader.read()) >= 0) {
				writer.write(ch);
			}

			writer.flush();

			return writer.toString();
		}
		catch (Throwable  thr) {
			throw new RuntimeException(" Fehler beim Dekomprimieren eines Zip-Strings.\n " + Util.getAllExceptionInfos(thr));
		}

	}






	public static boolean isEmpty(String s) {
		if (s == null) return true;

		return s.trim().equals("");
	}






	public static void writeFile(String fileName, String txt)
	{
		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new FileWriter(fileName));
			out.write(txt);
			out.close();
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}






	public static void appendFile(String fileName, String txt)
	{
		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new FileWriter(fileName, true));
			out.write(txt);
			out.close();
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}

	}






	public static String removeSequenze(String str, String startChars, String stopChars) {
		int startBracet = str.indexOf(startChars);
		int stopBracet = str.indexOf(stopChars);

		if ((startBracet >= 0) && (stopBracet > 0)) {
			String a = str.substring(0, startBracet);
			String b = str.substring(stopBracet + stopChars.length());
			str = a + b;
		}

		return str;
	}






	public static DB createDB() {
		String catalog = Ini.getString("db.catalog", "jorm", "der default Catalog in Datenbank");

		return createDB(catalog);
	}






	public static DB createDB(String catalog) {
		String user = Ini.getString("db.user", "root", "login user fuer Datenbank");
		String host = Ini.getString("db.host", "localhost", "datenbank host IP oder Name");
		String pwd = Ini.getString("db.pwd", "", "das Passwort fuer die Datenbank");

		return DB.createDB(host, user, catalog, pwd);
	}



}
