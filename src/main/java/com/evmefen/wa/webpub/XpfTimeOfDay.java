package com.evmefen.wa.webpub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * time-of-day() XPath extension function.
 * If no arguments the result is the current time-of-day in UTC, format
 * UTC "HHmmss".  Otherwise, the first
 * argument is formatted as seconds since the UNIX epoc, eg: "1234567890"
 * and is formatted in UTC as an "HHmmss" string.
 */
public class XpfTimeOfDay implements Function {

    static final String FORMAT = "HHmmss";

    public XpfTimeOfDay() {}

    /**
     * Only the UTC time of day is kept and the date part is dropped. For example, "1234567890"
     * gives "233130".
     */
    public Object call(Context context, List args)
            throws FunctionCallException {
        Date date;
        if (args.size() == 0) {
            date = new Date();
        } else {
            String timestampStr = null;
            try {
                Object arg0;
                if (args.size() == 1 &&
                        (arg0 = args.get(0)) instanceof String) {
                    timestampStr = (String)arg0;
                } else {
                    Function stringFunc = context.getFunction(
                            null, null, "string");
                    timestampStr = (String)stringFunc.call(context, args);
                }
                long l = Long.parseLong(timestampStr);
                date = new Date(l * 1000L);
            } catch (Exception ex) {
                Object arg = timestampStr;
                if (arg == null) {
                    arg = args.get(0);
                }
                throw new FunctionCallException("time-of-day: bad arg: " + arg);
            }
        }
        try {
            // A new SimpleDateFormat is made on every call because one instance must not be shared
            // between threads without locking. UTC is set explicitly; otherwise the JVM default
            // time zone would shift the hours.
            SimpleDateFormat df = new SimpleDateFormat(FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(date);
        } catch (Exception ex) {
            throw new FunctionCallException("time-of-day internal error");
        }
    }
}
