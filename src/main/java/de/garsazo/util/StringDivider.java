/*
 * Splits one string at the first or, when asked, the last occurrence of a delimiter into the text
 * before and after it, and counts how often the delimiter occurs. Each divider keeps its input and
 * delimiter for its whole life. pre and post repeat the search on every call, so they can be
 * called in any order. Callers chain dividers by feeding one result into a new instance, as main
 * does to take a URL apart.
 */
package de.garsazo.util;

public class StringDivider {

    private String in;
    private String del;
    /**
     * Switches pre and post from indexOf to lastIndexOf; ok and countDelimiter always scan forward
     * whatever this is set to.
     */
    private boolean searchBackward = false;

    public StringDivider(String in, String del) {
        this(in, del, false);
    }
    /**
     * No argument is checked here, so a null input or delimiter fails only later, when a method
     * searches it.
     */
    public StringDivider(String in, String del, boolean searchBackward) {
        this.in  = in;
        this.del = del;
        this.searchBackward = searchBackward;
    }

    /**
     * Returns the text before the chosen delimiter, or "" when the delimiter is missing, so a
     * missing delimiter looks the same as one at position 0. Searching backward for "." in
     * "de.garsazo.util.StringDivider" gives "de.garsazo.util".
     */
    public String pre() {
        int start = 0;
        start = (searchBackward ? in.lastIndexOf(del) : in.indexOf(del));
        if (start >= 0) {
            return in.substring(0,start);
        }
        else {
            return "";
        }
    }

    /**
     * Returns the text after the chosen delimiter, or "" when the delimiter is missing or ends the
     * input. In "abcdef" the delimiter "f" sits at 5, and 5+1 is not below 6, so the result is "".
     * "a" sits at 0 and gives "bcdef".
     */
    public String post() {
        int start = 0;
        start = (searchBackward ? in.lastIndexOf(del) : in.indexOf(del));
        if ((start >= 0) && (start+del.length() < in.length())) {
            return in.substring(start+del.length(),in.length());
        }
        else {
            return "";
        }
    }

    public String source() {
        return in;
    }

    /**
     * Only reports whether the delimiter is present, so the search direction cannot change the
     * answer.
     */
    public boolean ok() {
        return (in.indexOf(del) >= 0);
    }

    public String delimiter() {
        return del;
    }

    /**
     * Each new search starts one character after the last match, so overlapping matches count:
     * "///" with "/" gives 3, and "aaa" with "aa" gives 2.
     */
    public int countDelimiter() {
        int count = 0;

        int lastPos = in.indexOf(del);
        while (lastPos != -1) {
            count ++;
            lastPos = in.indexOf(del,lastPos+1);
        }
        return count;
    }

    public static void main(String[] args) {
        // searching forward
        System.out.println("Search forward:");
        {
        String source = "///";
        StringDivider n = new StringDivider(source,"/");
        System.out.println("count /="+n.countDelimiter());
        }

        {
        // The URL comes apart in three steps: "://" leaves "http" and "host:80/servlet", "/"
        // leaves "host:80" and "servlet", and ":" separates the host from the port "80".
        String source = "http://host:80/servlet";
        System.out.println("Testbeispiel: "+source);
        StringDivider x = new StringDivider(source,"://");
        System.out.println("protokoll="+x.pre());
        StringDivider y = new StringDivider(x.post(),"/");
        System.out.println("servlet="+y.post());
        StringDivider z = new StringDivider(y.pre(),":");
        System.out.println("host="+z.pre());
        System.out.println("port="+z.post());
        System.out.println("Original="+x.source());
        System.out.println("");
        }

        {
        String source = "abcdef";
        System.out.println("Testbeispiel: "+source);
        StringDivider grenzwert = new StringDivider(source,"f");
        System.out.println("grenzwertf:pre="+grenzwert.pre());
        System.out.println("grenzwertf:post="+grenzwert.post());
        StringDivider grenzwert2 = new StringDivider(source,"a");
        System.out.println("grenzwerta:pre="+grenzwert2.pre());
        System.out.println("grenzwerta:post="+grenzwert2.post());
        StringDivider grenzwert3 = new StringDivider(source,"x");
        System.out.println("grenzwertx:pre="+grenzwert3.pre());
        System.out.println("grenzwertx:post="+grenzwert3.post());
        System.out.println("");
        }


        // searching backward
        System.out.println("Search backward:");
        {
        String source = "de.garsazo.util.StringDivider";
        System.out.println("Testbeispiel: "+source);
        StringDivider a = new StringDivider(source,".",true);
        System.out.println("package="+a.pre());
        System.out.println("class="+a.post());
        System.out.println("");
        }

        {
        String source = "abcdefabcdef";
        System.out.println("Testbeispiel: "+source);
        StringDivider grenzwert = new StringDivider(source,"f",true);
        System.out.println("grenzwertf:pre="+grenzwert.pre());
        System.out.println("grenzwertf:post="+grenzwert.post());
        StringDivider grenzwert2 = new StringDivider(source,"a",true);
        System.out.println("grenzwerta:pre="+grenzwert2.pre());
        System.out.println("grenzwerta:post="+grenzwert2.post());
        StringDivider grenzwert3 = new StringDivider(source,"x",true);
        System.out.println("grenzwertx:pre="+grenzwert3.pre());
        System.out.println("grenzwertx:post="+grenzwert3.post());
        System.out.println("");
        }
    }

}
