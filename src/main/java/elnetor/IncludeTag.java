/*
 * Copies a file from the web application into the page output as a JSP tag. doStartTag takes the
 * rendering context stored in request scope and resolves the file attribute against that request's
 * JSP path. It then maps the result to a filesystem path through the servlet context and streams
 * the file through the page writer. Failures inside the include are logged rather than thrown, and
 * the tag body is evaluated afterwards.
 */
package elnetor;

import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.util.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

// resolves the file name against the path of the jsp being rendered and writes its content
public class IncludeTag extends TagSupport {

    static final Logger log = Logger.getLogger( "includeTag" );
    String fileName;

    public void setFile( String s ) {
        fileName = s;
        if( log.isDebugEnabled() ) {
            log.debug( "include file: " + fileName );
        }
    }

    @Override
    public int doStartTag() throws JspException {
        ServletContext sc = pageContext.getServletContext();
        HttpServletRequest req = (HttpServletRequest) pageContext.getAttribute( "javax.servlet.jsp.jspRequest" );
        HttpServletResponse res = (HttpServletResponse) pageContext.getAttribute( "javax.servlet.jsp.jspResponse" );

        try {
            RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute( "com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE );
            String rel = new URI( fileName ).resolve( new URI( rctx.getRequestInterpreter().getJspPath() ) ).getPath();
            if( log.isDebugEnabled() ) {
                log.debug( "resolved path: " + rel );
            }
            // getRealPath returns null when the path cannot be mapped to the filesystem, and then
            // nothing is written.
            String s = sc.getRealPath( rel );
            if( s != null ) {
                File fsf = new File( s );
                if( fsf.exists() && fsf.isFile() ) {
                    JspWriter w = pageContext.getOut();
                    // The file is read in the response's character encoding, so its bytes must be
                    // in that charset for the text to come out right.
                    InputStreamReader sr = new InputStreamReader( new FileInputStream( fsf ), res.getCharacterEncoding() );
                    int len = 16000;
                    char buf[] = new char[ len ];
                    int n = 0;
                    try {
                        // read returns -1 at end of stream, which ends the loop; content is copied
                        // at most 16000 characters at a time.
                        while( n >= 0 ) {
                            n = sr.read( buf, 0, len );
                            if( n > 0 ) {
                                w.write( buf, 0, n );
                            }
                        }
                    } catch( IOException e ) {
                        log.error( e.getMessage() );
                    } catch (java.lang.RuntimeException e) {
                        log.error( e.getMessage() );
                        e.printStackTrace(  );
                    }
                    // After a read error is logged, the content already written stays in the page,
                    // and the reader is still closed and the writer flushed.
                    sr.close();
                    w.flush();
                }
            }
        } catch( Exception ex ) {
            log.error( "include of " + fileName + " failed", ex );
        }
        // EVAL_BODY_INCLUDE makes any tag body render after the included content.
        return EVAL_BODY_INCLUDE;
    }
}
