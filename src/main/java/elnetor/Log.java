/*
 * Exposes one shared application logger under two names, and reads or sets the level of the log4j
 * root logger by name.
 */
package elnetor;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log {

    public static final Logger log = Logger.getLogger( "elnetor" );
    public static final Logger logger = log;

    public static String getLogLevel() {
	Level level = Logger.getRootLogger().getLevel();

	if (level != null)
	    return level.toString();
	// An empty string means the root logger has no level set.
	return "";
    }

    public static void setLogLevel( String levelName ) {
	// log4j maps a name it does not recognise to DEBUG.
	Logger.getRootLogger().setLevel( Level.toLevel( levelName ) );
    }

}
