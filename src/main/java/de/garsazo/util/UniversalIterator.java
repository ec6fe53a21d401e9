/*
 * Puts many kinds of source behind one object that is both an Enumeration and an Iterator: given
 * iterators and enumerations, collections, map entries, arrays of any element type, the characters
 * of a string, delimited tokens and fixed-length chunks of a string. Each constructor turns its
 * source into one delegate, an Iterator or, for the Enumeration constructor, the enumeration
 * itself. The nested classes build iterators for arrays and strings and box primitive values into
 * wrapper objects. A null source becomes an empty iteration rather than an error. Both interfaces
 * move the same cursor, and the as-methods drain whatever is left.
 */
package de.garsazo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

public class UniversalIterator implements Enumeration, Iterator {

    /**
     * Holds the source for every constructor except the Enumeration one; it stays null only after
     * that constructor, which is how hasNext, next and remove pick their source.
     */
    private Iterator iterator;
    /**
     * Set only by the Enumeration constructor, and then it is the sole source.
     */
    private Enumeration enumeration;

    public UniversalIterator() {
        this((Iterator)null);
    }

    /**
     * A null argument becomes an empty iterator, so the delegating methods never meet a null
     * source.
     */
    public UniversalIterator(Iterator ite) {
        iterator = (ite == null ? (new ArrayList()).iterator() : ite);
    }

    /**
     * Leaves iterator null, which sends every call to the enumeration; a null argument becomes an
     * empty Vector enumeration.
     */
    public UniversalIterator(Enumeration enu) {
        enumeration = (enu == null ? (new Vector()).elements() : enu);
    }

    public UniversalIterator(Collection coll) {
        this(coll == null ? (Iterator)null : coll.iterator());
    }

    /**
     * Walks the map's entry set, so each element is a Map.Entry and not a key or a value.
     */
    public UniversalIterator(Map map) {
        this(map == null ? (Iterator)null : map.entrySet().iterator());
    }

    // "dummy" wird nicht benutzt, es ist nur dazu da,
    // den Konstruktor von der folgenden Procedure zu unterscheiden.
    public UniversalIterator(Object[] dummy, Object array) {
        if (array == null) {
            iterator = (new ArrayList()).iterator();
            return;
        }
        // Anything that is not an array is rejected here, before any cast can fail.
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("The Object is no array.");
        } // end if
        // Primitive component types equal the wrapper TYPE constants, so each branch picks the
        // boxing iterator for its kind of array.
        Class arrayClass = array.getClass().getComponentType();
        if (arrayClass.equals(Integer.TYPE)) {
            iterator = new IntArrayIterator((int[])array);
        } // end if
        else if (arrayClass.equals(Double.TYPE)) {
            iterator = new DoubleArrayIterator((double[])array);
        } // end if
        else if (arrayClass.equals(Float.TYPE)) {
            iterator = new FloatArrayIterator((float[])array);
        } // end if
        else if (arrayClass.equals(Long.TYPE)) {
            iterator = new LongArrayIterator((long[])array);
        } // end if
        else if (arrayClass.equals(Character.TYPE)) {
            iterator = new CharArrayIterator((char[])array);
        } // end if
        else if (arrayClass.equals(Short.TYPE)) {
            iterator = new ShortArrayIterator((short[])array);
        } // end if
        else if (arrayClass.equals(Boolean.TYPE)) {
            iterator = new BooleanArrayIterator((boolean[])array);
        } // end if
        else if (arrayClass.equals(Byte.TYPE)) {
            iterator = new ByteArrayIterator((byte[])array);
        } // end if
        else {
            // Every reference component type lands here. Arrays of objects or of arrays are
            // Object[] at runtime, so a String[] or an int[][] casts without error and yields its
            // elements as they are.
            iterator = new ObjectArrayIterator((Object[])array);
        } // end else
    } // UniversalIterator(Object[] dummy, Object array)

    /**
     * Each typed array constructor sends a null array to the empty iterator and otherwise wraps
     * the array in the matching boxing iterator.
     */
    public UniversalIterator(int[] array) {
        this(array == null ? (Iterator)null : new IntArrayIterator(array));
    } // UniversalIterator(int[] array)

    public UniversalIterator(long[] array) {
        this(array == null ? (Iterator)null : new LongArrayIterator(array));
    } // UniversalIterator(long[] array)

    public UniversalIterator(float[] array) {
        this(array == null ? (Iterator)null : new FloatArrayIterator(array));
    } // UniversalIterator(float[] array)

    public UniversalIterator(double[] array) {
        this(array == null ? (Iterator)null : new DoubleArrayIterator(array));
    } // UniversalIterator(double[] array)

    public UniversalIterator(boolean[] array) {
        this(array == null ? (Iterator)null : new BooleanArrayIterator(array));
    } // UniversalIterator(boolean[] array)

    public UniversalIterator(char[] array) {
        this(array == null ? (Iterator)null : new CharArrayIterator(array));
    } // UniversalIterator(char[] array)

    public UniversalIterator(byte[] array) {
        this(array == null ? (Iterator)null : new ByteArrayIterator(array));
    } // UniversalIterator(byte[] array)

    public UniversalIterator(short[] array) {
        this(array == null ? (Iterator)null : new ShortArrayIterator(array));
    } // UniversalIterator(short[] array)

    public UniversalIterator(Object[] array) {
        this(array == null ? (Iterator)null : new ObjectArrayIterator(array));
    } // UniversalIterator(Object[] array)

    /**
     * Yields each char of the string as a Character.
     */
    public UniversalIterator(String string) {
        this(string == null ? (Iterator)null : new StringIterator(string));
    } // UniversalIterator(String string)

    /**
     * Splits on every occurrence of the whole delimiter text and keeps empty tokens;
     * StringTokenIterator shows how a trailing delimiter behaves.
     */
    public UniversalIterator(String string, String delimiter) {
        this(string == null || delimiter == null ? (Iterator)null : new StringTokenIterator(string, delimiter, false));
    } // UniversalIterator(String string, String delimiter)

    public UniversalIterator(String string, String delimiter, boolean trimTokens) {
        this(string == null || delimiter == null ? (Iterator)null : new StringTokenIterator(string, delimiter, trimTokens));
    } // UniversalIterator(String string, String delimiter, boolean trimTokens)

    /**
     * Rejecting a length of zero or less matters: with tokenLength 0 the chunk iterator would
     * return "" forever without ever shortening the string.
     */
    public UniversalIterator(String string, int tokenLength) {
        this(string == null || tokenLength <= 0 ? (Iterator)null : new FixedLengthStringTokenIterator(string, tokenLength));
    } // UniversalIterator(String string, int tokenLength)

    /**
     * Enumeration and Iterator calls share one cursor, so mixing them moves the same position
     * forward.
     */
    public boolean hasMoreElements() {
        return hasNext();
    } // hasMoreElements()

    public boolean hasNext() {
        if (iterator == null) {
            return enumeration.hasMoreElements();
        }
        else {
            return iterator.hasNext();
        } // end else
    } // hasNext()

    /**
     * Past the end, the exception comes from the source; the array and string iterators here throw
     * NoSuchElementException.
     */
    public Object next() {
        if (iterator == null) {
            return enumeration.nextElement();
        }
        else {
            return iterator.next();
        } // end else
    } // next()

    public Object nextElement() {
        return(next());
    } // nextElement()

    /**
     * An Enumeration cannot remove, and every array and string iterator in this class throws as
     * well, so removal works only when a wrapped Iterator supports it.
     */
    public void remove() {
        if (iterator == null) {
            throw new UnsupportedOperationException();
        }
        else {
            iterator.remove();
        } // end else
    } // remove()

    /**
     * Drains the remaining elements into a new Vector, so a second call, or a later hasNext, finds
     * nothing left.
     */
    public Vector asVector() {
        Vector v = new Vector();
        while (hasNext()) {
            v.add(next());
        } // end while
        return(v);
    } // asVector()

    /**
     * The cast only changes the declared type of the Vector, which already implements List.
     */
    public List asList() {
        return((java.util.List)(asVector()));
    } // asList()

    public Object[] asArray() {
        return(asList().toArray());
    } // asArray()

    /**
     * Follows Collection.toArray(Object[]): the given array is filled when it is large enough, and
     * otherwise a new array of its runtime type is made.
     */
    public Object[] asArray(Object[] a) {
        return(asList().toArray(a));
    } // asArray(Object[] a)

    /**
     * Moves an index through the array. hasNext treats a null array as empty, next throws
     * NoSuchElementException once the index reaches the length, and remove is never supported. The
     * primitive iterators below keep the same shape and box each value.
     */
    static class ObjectArrayIterator implements Iterator {
        private int iteratorIdx;
        private Object[] array;

        ObjectArrayIterator(Object[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // ObjectArrayIterator(Object[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            // Reads and then moves the index forward, so element 0 comes first and each element is
            // returned once.
            return(array[iteratorIdx++]);
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class ObjectArrayIterator

    static class IntArrayIterator implements Iterator {
        private int iteratorIdx;
        private int[] array;

        IntArrayIterator(int[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // IntArrayIterator(int[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            // Each call creates a new Integer wrapper for the element read.
            return(new Integer(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class IntArrayIterator

    static class DoubleArrayIterator implements Iterator {
        private int iteratorIdx;
        private double[] array;

        DoubleArrayIterator(double[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // DoubleArrayIterator(double[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Double(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class DoubleArrayIterator

    static class CharArrayIterator implements Iterator {
        private int iteratorIdx;
        private char[] array;

        CharArrayIterator(char[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // CharArrayIterator(char[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Character(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class CharArrayIterator

    static class BooleanArrayIterator implements Iterator {
        private int iteratorIdx;
        private boolean[] array;

        BooleanArrayIterator(boolean[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // BooleanArrayIterator(boolean[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Boolean(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class BooleanArrayIterator

    static class LongArrayIterator implements Iterator {
        private int iteratorIdx;
        private long[] array;

        LongArrayIterator(long[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // LongArrayIterator(long[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Long(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class LongArrayIterator

    static class FloatArrayIterator implements Iterator {
        private int iteratorIdx;
        private float[] array;

        FloatArrayIterator(float[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // FloatArrayIterator(float[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Float(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class FloatArrayIterator

    static class ShortArrayIterator implements Iterator {
        private int iteratorIdx;
        private short[] array;

        ShortArrayIterator(short[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // ShortArrayIterator(short[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Short(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class ShortArrayIterator

    static class ByteArrayIterator implements Iterator {
        private int iteratorIdx;
        private byte[] array;

        ByteArrayIterator(byte[] array) {
            this.array = array;
            this.iteratorIdx = 0;
        } // ByteArrayIterator(byte[] array)

        public boolean hasNext() {
            return(array == null || iteratorIdx >= array.length ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Byte(array[iteratorIdx++]));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class ByteArrayIterator

    /**
     * Counts chars and not code points, so a surrogate pair comes out as two Characters.
     */
    static class StringIterator implements Iterator {
        private int iteratorIdx;
        private String string;

        StringIterator(String string) {
            this.string = string;
            this.iteratorIdx = 0;
        } // StringIterator(String string)

        public boolean hasNext() {
            return(string == null || iteratorIdx >= string.length() ? false : true);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            return(new Character(string.charAt(iteratorIdx++)));
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class StringIterator

    /**
     * Walks the tokens by replacing its divider after each token with one built on the remaining
     * text. With "a,b" and ",", the divider holds "a,b,". next gives "a" and keeps "b,". The next
     * call gives "b", and post returns "" because the delimiter ends the text, so ok turns false
     * and iteration stops. Empty tokens survive: "a,,b" yields "a", "", "b", and "a," yields "a"
     * and "".
     */
    static class StringTokenIterator implements Iterator {
        private StringDivider stringDivider;
        private boolean trimTokens;
        StringTokenIterator(String string, String delimiter, boolean trimTokens) {
            // the delimiter is appended so that the last token is returned as well
            stringDivider = new StringDivider(string + delimiter, delimiter);
            this.trimTokens = trimTokens;
        } // StringTokenIterator(String string, String delimiter, boolean trimTokens)

        public boolean hasNext() {
            return(stringDivider.ok());
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            // The token is trimmed only after the split, so trimming never changes the remaining
            // text or the delimiters in it.
            String returnValue = stringDivider.pre();
            // The new divider searches forward, like ok, so tokens come out from left to right.
            stringDivider = new StringDivider(stringDivider.post(), stringDivider.delimiter());
            return(trimTokens ? returnValue.trim() : returnValue);
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class StringTokenIterator

    /**
     * Cuts the string into chunks of tokenLength chars from the left, and the last chunk holds
     * whatever remains: "abcdefg" with 3 yields "abc", "def", "g". The string field shrinks as
     * chunks are taken, and an empty string yields nothing.
     */
    static class FixedLengthStringTokenIterator implements Iterator {
        private String string;
        private int tokenLength;
        FixedLengthStringTokenIterator(String string, int tokenLength) {
            this.string = string;
            this.tokenLength = tokenLength;
        } // FixedLengthStringTokenIterator(String string, int tokenLength)

        public boolean hasNext() {
            return(string.length() > 0);
        } // hasNext()

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } // end if
            String returnValue;
            // Taking the whole rest when it fits also ends the iteration, because the empty string
            // that is left makes hasNext false.
            if (string.length() <= tokenLength) {
                returnValue = string;
                string = "";
            } // end if
            else {
                returnValue = string.substring(0, tokenLength);
                string = string.substring(tokenLength);
            } // end else
            return(returnValue);
        } // next()

        public void remove() {
            throw new UnsupportedOperationException();
        } // remove()
    } // class FixedLengthStringTokenIterator

}
