/*
 * Handles a DELETE request by resolving the context-relative path to an EOM object and destroying
 * it. The root and missing objects are refused, and a locked object is destroyed only for its lock
 * owner. Each failure is thrown as the nested Error carrying its HTTP status, and any other
 * exception gives 500.
 */
package web;

import EOM.ObjectInfo;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * RFC2518 DELETE method.
 * Removes resource(s).
 *
 */
public class Delete{
//----------------------------------------------------------------------
	final static Logger log =  Logger.getLogger("delete");
//----------------------------------------------------------------------
	/**
	* Keeps the names and HTTP code of resources.
	*/
	static class Status{
		Status next;		//	Linked list
		int httpCode;		//	HTTP code
		String resource;	//	Resource name
		Status(String resource,int httpCode){
			this.resource=resource;
			this.httpCode=httpCode;
		}
	}
//----------------------------------------------------------------------
	void addStatus(String resource,int httpCode){
		Status s=new Status(resource,httpCode);
		if(lastStatus!=null)
			lastStatus.next=s;
		else
			firstStatus=s;
		lastStatus=s;
	}
//----------------------------------------------------------------------
	/**
		Error carrying the HTTP status code to return.
	*/
	static class Error extends Exception{
		/**
		 * go() sets httpCode as the response status when the error is caught; resource is set only
		 * by the three-argument constructor.
		 */
		int httpCode;
		String resource;
		Error(String msg,int code){
			super(msg);
			httpCode=code;
		}
		Error(Exception ex,int code){
			super(ex);
			httpCode=code;
		}
		Error(String msg,int code,String resource){
			super(msg);
			httpCode=code;
			this.resource=resource;
		}
	}
//----------------------------------------------------------------------
	Status firstStatus;
	Status lastStatus;
//----------------------------------------------------------------------
	SessionData sdata;
	Dav dav;
	IfHeader ifh;
	String myname;
//----------------------------------------------------------------------
	boolean over=true;
//----------------------------------------------------------------------
	public void go(
		Dav dav,
		HttpServletRequest req,
		HttpServletResponse res,
		SessionData sdata
		)throws ServletException,IOException
	{
		int status=200;
		this.dav=dav;
		this.sdata=sdata;
		try{
			try{
				// Failing to read the session user's name is reported as 412, not 500.
				myname=sdata.eomSession.myself().get_name();
			}
			catch(Exception ex){
				throw new Error("error: "+ex,412);
			}
			String ifstr;
			if((ifstr=req.getHeader("If"))!=null)
				ifh=new IfHeader(ifstr);
			else
				ifh=null;
			String url=HttpServlet.getURL(req);
			String s=URI.decodeURL(HttpServlet.getContextRelativePath(req));
			s=EomObject.normalisePath(s);		// resource to delete
			// A one-character normalised path is taken as the root and refused with 403.
			if(s.length()==1)
				throw new Error("root cannot be deleted",403);
			EomObject o=new EomObject(sdata.fsRoot,s,false);
			ObjectInfo oi=null;
			Lock.DavXLock xlock=null;
			// A missing object and missing object info both end in 404.
			if(
				o.fso==null	// does it exist
				||	(oi=o.getObjectInfo())==null
				)
			{
				throw new Error("not found",404);
			}
			if(oi.locker.length()>0)
				xlock=Lock.DavXLock.getDavXLock(o.fso,oi);
			if(oi.locker.length()>0)
				{
				// A locked object needs all four: the locker equal to the session user, a found
				// lock, an If header, and a state token in it matching the lock token for this
				// URL; otherwise 412.
				if(	!oi.locker.equals(myname)
					||	xlock==null
					||	ifh==null
					||	!ifh.matchStateToken(url,xlock.token)
				)
					throw new Error("not lock owner for source",412);
			}
			o.fso.destroy();
		}
		catch(Error ex){
			log.error(ex.getMessage());
			res.setStatus(ex.httpCode);
		}
		catch(Exception e){
			// Any other failure logs only the code and returns 500.
			log.error(Integer.toString(500));
			res.setStatus(500);		// internal server error.
		}
	}
}
