/*
 * Renders a Groovy SimpleTemplateEngine template read from a file, recompiling it only when the
 * file's modification time grows past the last one seen. resolveTemplate is synchronized, so the
 * cached template and its timestamp change together across threads.
 */
package elnetor;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroovyTemplate {

    String groovyTemplateFile;
    private Template groovyTemplate;
    private long groovyTemplateLastModified;

    public GroovyTemplate( String path ) {
	groovyTemplateFile = path;
    }

    public synchronized String resolveTemplate( Map<String, Object> binding ) {
	if (groovyTemplateFile != null) {
	    File f = new File( groovyTemplateFile );
	    long lm = f.lastModified();
	    // The timestamp is recorded before compiling, so a broken or empty file is not retried
	    // until it changes again, and the template compiled earlier keeps serving meanwhile.
	    if (lm > groovyTemplateLastModified) {
		groovyTemplateLastModified = lm;
		if (f.isFile() && f.canRead() && f.length() > 0) {
		    try {
			groovyTemplate = new SimpleTemplateEngine().createTemplate( f );
		    } catch (Exception ex) {
			getlog().error( "create groovy template: " + groovyTemplateFile, ex );
		    }
		} else {
		    getlog().error( "No content for groovy template: " + groovyTemplateFile );
		}
	    }
	}

	if (groovyTemplate != null) {
	    return groovyTemplate.make( binding ).toString();
	}

	// Null when no template has compiled yet, for example for a missing file, whose lastModified
	// is 0.
	return null;
    }

    private Logger getlog() {
	return Logger.getLogger( GroovyTemplate.class );
    }

}
