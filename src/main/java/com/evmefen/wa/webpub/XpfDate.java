package com.evmefen.wa.webpub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * date() XPath extension function.  If no arguments the result is the
 * current date in UTC, format UTC "yyyyMMdd".  Otherwise, the first
 * argument is formatted as seconds since the UNIX epoc, eg: "1234567890"
 * and is formatted in UTC as an "yyyyMMdd" string.
 */
public class XpfDate implements Function {

    static final String FORMAT = "yyyyMMdd";

    public XpfDate() {}

    /**
     * Returns the date as a "yyyyMMdd" string in UTC. For example, the argument "1234567890" gives
     * "20090213".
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
                // A single String argument is used as is. Anything else, such as a node-set or a
                // number, goes through the context's "string" function, which is passed the whole
                // argument list.
                if (args.size() == 1 &&
                        (arg0 = args.get(0)) instanceof String) {
                    timestampStr = (String)arg0;
                } else {
                    Function stringFunc = context.getFunction(
                            null, null, "string");
                    timestampStr = (String)stringFunc.call(context, args);
                }
                long l = Long.parseLong(timestampStr);
                // Seconds are multiplied by 1000 to get milliseconds. Negative values give dates
                // before 1970.
                date = new Date(l * 1000L);
            } catch (Exception ex) {
                Object arg = timestampStr;
                if (arg == null) {
                    arg = args.get(0);
                }
                throw new FunctionCallException("date: bad arg: " + arg);
            }
        }
        try {
            SimpleDateFormat df = new SimpleDateFormat(FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(date);
        } catch (Exception ex) {
            throw new FunctionCallException("date: internal error");
        }
    }
}
