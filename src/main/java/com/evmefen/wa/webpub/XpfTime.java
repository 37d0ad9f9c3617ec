/*
 * Turns a UTC date or date-time string into seconds since the UNIX epoch, returned as a decimal
 * string, for an XPath extension function. It accepts the 8- and 14-character layouts that the
 * date and date-time functions produce. With no arguments it returns the current time in seconds.
 */
package com.evmefen.wa.webpub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * time() XPath extension function.
 * If no arguments the result is the current time as seconds since the
 * UNIX epoch.  Otherwise, the first argument is parsed in UTC as a
 * "yyyyMMddHHmmss" or "yyyyMMdd" string and returned as seconds since
 * the UNIX epoch.
 */
public class XpfTime implements Function {

    static final String DATE_FORMAT = "yyyyMMdd";
    static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";

    public XpfTime() {}

    public Object call(Context context, List args)
            throws FunctionCallException {
        Date date;
        if (args.size() == 0) {
            date = new Date();
        } else {
            String timestampStr = null;
            try {
                Object arg0;
                // A single String argument is used directly; otherwise the context's XPath
                // string() function converts the whole argument list to text.
                if (args.size() == 1 &&
                        (arg0 = args.get(0)) instanceof String) {
                    timestampStr = (String)arg0;
                } else {
                    Function stringFunc = context.getFunction(
                            null, null, "string");
                    timestampStr = (String)stringFunc.call(context, args);
                }
                SimpleDateFormat df;
                // The layout is chosen only by length: 14 characters means date and time, 8 means
                // date only, e.g. "20090213" parses to midnight UTC and yields "1234483200".
                if (timestampStr.length() == 14) {
                    df = new SimpleDateFormat(DATE_TIME_FORMAT);
                } else if (timestampStr.length() == 8) {
                    df = new SimpleDateFormat(DATE_FORMAT);
                } else {
                    // This exception is raised inside the try, so the catch below replaces it with
                    // a "time: bad arg" error.
                    throw new FunctionCallException(
                            "invalid date/time: " + args.get(0));
                }
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13
                // roll over into the next year instead of failing.
                date = df.parse(timestampStr);
            } catch (Exception ex) {
                Object arg = timestampStr;
                if (arg == null) {
                    arg = args.get(0);
                }
                throw new FunctionCallException("time: bad arg: " + arg);
            }
        }
        try {
            // Integer division drops the milliseconds, so the result is whole seconds, e.g.
            // 1234483200000 ms gives "1234483200".
            return Long.toString(date.getTime() / 1000);
        } catch (Exception ex) {
            throw new FunctionCallException("time internal error");
        }
    }
}
