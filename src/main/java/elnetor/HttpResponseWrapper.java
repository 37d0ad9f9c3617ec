/*
 * Wraps a servlet response so that body output goes into a supplied OutputStream of this package
 * instead of the wrapped response. osstat records which accessor was used first (0 none, 1 byte
 * stream, 2 writer) and lets only that one be used, as the servlet contract requires.
 * Content-length and buffer-size settings are ignored, while the buffer size, commit state and
 * resets go to that stream. Each content type, charset or locale change pushes the resulting
 * character encoding into the stream.
 */
package elnetor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class HttpResponseWrapper extends HttpServletResponseWrapper {

    static final Logger log = Logger.getLogger( HttpResponseWrapper.class );
    OutputStream os;
    PrintWriter pw;
    byte osstat;

    HttpResponseWrapper( HttpServletResponse r, OutputStream os ) {
        super( r );
        this.os = os;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Repeated calls return the same stream; once the writer has been handed out (osstat 2)
        // this throws.
        if( osstat <= 1 ) {
            osstat = 1;
            return os;
        }
        String s = "getOutputStream: getWriter already called";
        log.error( s );
        throw new IllegalStateException( s );
    }

    public PrintWriter getWriter() throws IOException {
        if( osstat == 2 )
            return pw;
        if( osstat != 1 ) {
            osstat = 2;
            // The writer takes the encoding current at this moment, so later content type or
            // charset changes do not alter what it produces.
            pw = new PrintWriter( new OutputStreamWriter( os, getCharacterEncoding() ) );
            return pw;
        }
        String s = "getWriter: getOutputStream already called";
        log.error( s );
        throw new IllegalStateException();
    }

    public void setContentLength( int len ) {
        //ignore
    }

    public void setBufferSize( int size ) {
        //ignore
    }

    public int getBufferSize() {
        return os.getBufferSize();
    }

    public void flushBuffer() throws IOException {
        // The writer may hold buffered characters, so it is flushed before the stream.
        if( pw != null )
            pw.flush();
        os.flush();
    }

    public boolean isCommitted() {
        // Committed means the stream has already flushed data out, after which reset and
        // resetBuffer throw.
        return os.isFlushed();
    }

    public void reset() {
        if( isCommitted() ) {
            String s = "reset: response is committed";
            log.error( s );
            throw new IllegalStateException( s );
        }
        os.reset();
    }

    public void resetBuffer() {
        if( isCommitted() ) {
            String s = "resetBuffer: response is committed";
            log.error( s );
            throw new IllegalStateException( s );
        }
        os.reset();
    }

    @Override
    public void setContentType( String type ) {
        String enc;
        // When the parent is another such wrapper, the type is set on the root response only to
        // learn the encoding it yields, and then the root's previous value is set back.
        if( getResponse() instanceof HttpResponseWrapper ) {
            ServletResponse r = getRootServletResponse();
            String prev = r.getContentType();
            r.setContentType( type );
            enc = r.getCharacterEncoding();
            r.setContentType( prev );
        } else {
            // At the outermost wrapper the type goes to the real response, which derives the
            // charset from it.
            super.setContentType( type );
            enc = getCharacterEncoding();
        }
        os.setEncoding( enc );
    }

    @Override
    public void setCharacterEncoding( String charset ) {
        String enc;
        if( getResponse() instanceof HttpResponseWrapper ) {
            ServletResponse r = getRootServletResponse();
            String prev = r.getCharacterEncoding();
            r.setCharacterEncoding( charset );
            enc = r.getCharacterEncoding();
            r.setCharacterEncoding( prev );
        } else {
            super.setCharacterEncoding( charset );
            enc = getCharacterEncoding();
        }
        os.setEncoding( enc );
    }

    @Override
    public void setLocale( Locale loc ) {
        String enc;
        if( getResponse() instanceof HttpResponseWrapper ) {
            ServletResponse r = getRootServletResponse();
            Locale prev = r.getLocale();
            r.setLocale( loc );
            enc = r.getCharacterEncoding();
            r.setLocale( prev );
        } else {
            super.setLocale( loc );
            enc = getCharacterEncoding();
        }
        os.setEncoding( enc );
    }

    private ServletResponse getRootServletResponse() {
        ServletResponse r = getResponse();
        do {
            // Unwraps at least once and continues while the result is still one of these wrappers;
            // it is called only when the direct parent is one.
            r = ( (ServletResponseWrapper) r ).getResponse();
        } while( r instanceof HttpResponseWrapper );
        return r;
    }

}
