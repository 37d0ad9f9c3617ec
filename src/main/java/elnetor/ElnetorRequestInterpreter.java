/*
 * Acts as a fixed request interpreter. The web object, JSP path and destination are set once by
 * the constructor, init ignores its arguments and returns the same instance, and the getters hand
 * back those stored values. The parent object is always null, and the template name is a constant
 * placeholder.
 */
package elnetor;

import com.evmefen.wa.render.Configuration;
import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.RequestInterpreter;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ElnetorRequestInterpreter implements RequestInterpreter {

    WebObjectImpl wo;
    String jspPath;
    Destination dest;

    ElnetorRequestInterpreter( WebObjectImpl wo, String jspPath, Destination dest ) {
	this.wo = wo;
	this.jspPath = jspPath;
	this.dest = dest;
    }

    @Override
    public RequestInterpreter init( HttpServletRequest req, HttpServlet servlet, Configuration config,
	    EomDbHelper dbh ) {
	return this;
    }

    @Override
    public WebObject getWebObject() {
	return wo;
    }

    @Override
    public String getJspPath() {
	return jspPath;
    }

    @Override
    public WebObject getParentObject() {
	return null;
    }

    @Override
    public String getDestinationName() {
	// Reads the destination's name field on every call, so a null destination fails here rather
	// than in the constructor.
	return dest.name;
    }

    @Override
    public String getTemplateName() {
	return "== not implemented ==";
    }
}
