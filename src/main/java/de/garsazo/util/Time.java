package de.garsazo.util;

import java.io.Serializable;

/**
 * This implements a time object of the format "hh.mm".<BR>
 * Examples: "7.55", "12.45", "23.15".<BR>
 * Other numbers other than 0-23 for hour and 0-59 for minute for hour, minute and second are not possible.<BR>
 * You can add, sub, or compare this object to another through the special methods.<BR>
 * You get a object with the variable hour, min, and sec.
 */
public class Time implements Serializable {
    /**
     * The setters clamp each field to its range (hour 0..23, min and sec 0..59), so getTimeInSec
     * never exceeds 23*3600+59*60+59 = 86399.
     */
    private int hour = 0;
    private int min = 0;
    private int sec = 0;

    public Time()
    {
    }

    /**
     * Creates a time from the given number of seconds.
     * @param long sec Seconds.
     */
    public Time(long sec)
    {
        setTimeInSec(sec);
    }

    /**
     * Creates a time with the given string. Accepts hour, hour.min, hour.min:sec.
     * @param String str Given time string.
     */
    public Time(String str)
    {
        // Only "." separates hour from minute, and only ":" separates minute from second.
        // "2.10:45" is 2h 10m 45s, while "12:30" fails to parse. Out-of-range parts are clamped,
        // so "25.70" becomes 23.59.
        try {
            StringDivider sd = new StringDivider(str,".");
            if (sd.ok()) {
                this.setHour(Integer.parseInt(sd.pre()));
                StringDivider sd2 = new StringDivider(sd.post(),":");
                if (sd2.ok()) {
                    this.setMin (Integer.parseInt(sd2.pre()));
                    this.setSec (Integer.parseInt(sd2.post()));
                }
                else {
                    this.setMin(Integer.parseInt(sd.post()));
                }
            }
            else {
                this.setHour(Integer.parseInt(str));
            }
        }
        catch (Exception e) {
            // Every failure is rethrown as IllegalArgumentException, including a null str and an
            // empty part as in "2.".
            throw new IllegalArgumentException("wrong input ["+str+"] for Time."+e.getMessage());
        }
    }

    public String toString()
    {
        String h = (hour < 10 ? "0"+hour : String.valueOf(hour));
        String m = "."+(min < 10 ? "0" + min : String.valueOf(min));
        // Seconds are printed only when nonzero: 2h 10m 45s prints "02.10:45" and 0h 10m prints
        // "00.10". Both forms parse back.
        if (sec > 0) {
            String s = ":"+(sec < 10 ? "0" + sec : String.valueOf(sec));
            return h+m+s;
        }
        else {
            return h+m;
        }
    }

    public long getTimeInSec()
    {
        return hour*3600+min*60+sec;
    }

    public void setTimeInSec(long t)
    {
        // The cast binds before the division, so t is cut to int first. Hour must be set before
        // minute and second, because both subtract the stored, already clamped hour. 9045 gives
        // hour 2, then (9045-7200)/60 = 30, then 45.
        setHour ((int)t/3600);
        setMin  ((int)(t-hour*3600)/60);
        setSec  ((int)t-hour*3600-min*60);
    }

    /**
     * The setters clamp the result, so a negative difference gives 00.00 and a sum past 86399
     * seconds saturates at 23.59:59.
     */
    public Time sub(Time other)
    {
        return new Time(this.getTimeInSec() - other.getTimeInSec());
    }

    public Time add(Time other)
    {
        return new Time(this.getTimeInSec() + other.getTimeInSec());
    }

    public boolean less(Time other)
    {
        return this.getTimeInSec() < other.getTimeInSec();
    }

    public boolean more(Time other)
    {
        return this.getTimeInSec() > other.getTimeInSec();
    }

    public boolean equal(Time other)
    {
        return this.getTimeInSec() == other.getTimeInSec();
    }

    public int getHour()
    {
        return hour;
    }

    public void setHour(int hour)
    {
        if (hour > 23) {
            hour = 23;
        }
        if (hour < 0) {
            hour = 0;
        }
        this.hour = hour;
    }

    public int getMin()
    {
        return min;
    }

    public void setMin(int min)
    {
        if (min > 59) {
            min = 59;
        }
        if (min < 0) {
            min = 0;
        }
        this.min = min;
    }

    public int getSec()
    {
        return sec;
    }

    public void setSec(int sec)
    {
        if (sec > 59) {
            sec = 59;
        }
        if (sec < 0) {
            sec = 0;
        }
        this.sec = sec;
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Time)) {
            return false;
        }
        Time o = (Time)other;
        if (this.hour != o.hour) {
            return false;
        }
        if (this.min != o.min) {
            return false;
        }
        if (this.sec != o.sec) {
            return false;
        }
        return true;
    }

    /**
     * Sums the fields, so equal times always hash alike; 1.02 and 2.01 collide.
     */
    public int hashCode() {
        return hour+min+sec;
    }

    public static void main(String[] args) {
        int H = 60*60; // number of secs in one hour:
        int M = 60;    // number of secs in one minute:
        Time t1 = new Time("2.10:45");
        Time t2 = new Time("5.07:02");
        Time t3 = new Time("0.10");
        System.out.println("t1 = "+t1);
        System.out.println("t2 = "+t2);
        System.out.println("t3 = "+t3);
        System.out.println("t2-t1 = "+t2.sub(t1));
        System.out.println("t2+t1 = "+t1.add(t2));
        System.out.println("t2+t1+t3 = "+t1.add(t2).add(t3));
    }

}
