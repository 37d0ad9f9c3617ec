/*
 * Formats a moment as a UTC "yyyyMMddHHmmss" string for an XPath extension function: with no
 * arguments it uses the current time, otherwise it reads whole seconds since the UNIX epoch from
 * the argument, e.g. "1234567890" becomes 1234567890000 ms and then "20090213233130".
 */
package com.evmefen.wa.webpub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class XpfDateTime implements Function {

    static final String FORMAT = "yyyyMMddHHmmss";

    public XpfDateTime() {}

    public Object call(Context context, List args) throws FunctionCallException {
        Date date;
        if (args.size() == 0) {
            date = new Date();
        } else {
            String timestampStr = null;
            try {
                Object arg0;
                // A single String argument is used as is; any other argument list is handed to the
                // context's XPath string() function to get the text.
                if (args.size() == 1 &&
                        (arg0 = args.get(0)) instanceof String) {
                    timestampStr = (String)arg0;
                } else {
                    Function stringFunc = context.getFunction(
                            null, null, "string");
                    timestampStr = (String)stringFunc.call(context, args);
                }
                // An empty or non-numeric string throws NumberFormatException, which the catch
                // below turns into a "bad arg" error.
                long l = Long.parseLong(timestampStr);
                date = new Date(l * 1000L);
            } catch (Exception ex) {
                // The message shows the converted text if conversion got that far, else the raw
                // first argument.
                Object arg = timestampStr;
                if (arg == null) {
                    arg = args.get(0);
                }
                throw new FunctionCallException("date-time: bad arg: " + arg);
            }
        }
        try {
            // A new SimpleDateFormat is built per call because SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat df = new SimpleDateFormat(FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(date);
        } catch (Exception ex) {
            throw new FunctionCallException("date-time internal error");
        }
    }
}
