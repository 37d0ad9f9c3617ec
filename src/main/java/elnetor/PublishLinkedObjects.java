/*
 * Follows the hyperlinks found in a document being published and publishes each linked repository
 * object to the same resolved destination. It shares the sent set and the object stack with its
 * PubContext, so each path is handled once per destination, and linked objects are published
 * nested inside the current one. processHyperlink returns null on every path, so the hyperlink
 * itself is never rewritten.
 */
package elnetor;

import com.evmefen.wa.util.DocumentHyperlinkProcessor;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HyperlinkType;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.SystemMetadata;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

class PublishLinkedObjects implements DocumentHyperlinkProcessor
{

	EomDb eomDb;
	Set<String> sent;
	PubContext pubc;
	Map<String,String[]> linkElements;
	
	public PublishLinkedObjects( PubContext pubc )
	{
		this.eomDb = pubc.eomDb;
		this.sent = pubc.sent;
		this.pubc = pubc;
		// With filterDtx on, only links in elements listed in linkElements are followed; null
		// means every element is followed.
		linkElements = pubc.config.filterDtx ? pubc.config.getLinkElements() : null;
	}
	
	public String processHyperlink(String hyperlink, HyperlinkType ht, Element el )
	{
		if( hyperlink != null && hyperlink.length() > 0 )
		{
			if( linkElements != null )
			{
				String ns = el.getNamespaceURI();
				if( ns == null ) ns = "";
				// Keys have the {namespace}localName form, with an empty namespace when the
				// element has none, e.g. {}link.
				if( linkElements.get('{'+ns+'}'+el.getLocalName()) == null )
					return null;
			}
			try{
				MethodeURL u = new MethodeURL(hyperlink);
				// In-page fragments and links with a scheme or authority point outside the
				// repository and are skipped.
				if( hyperlink.charAt(0) == '#' || u.hasScheme() || u.hasAuthority() ) return null;
				EomDbObject dbobj = new EomDbObject(eomDb,u);
				if( !dbobj.isValidFile() ){
					Log.log.error("broken link: "+hyperlink);
					return null;
				}
				String path = dbobj.getPath();
				String pathKey;
				// Example key: /site/a.xml@web; it is added before publishing, so cycles of links
				// between objects stop here.
				if( sent.contains(pathKey = path+'@'+pubc.resolvedDestName) ) return null;
				sent.add( pathKey );
				SystemMetadata smeta = dbobj.getSystemMetadata();
				CurrentObject currObj = new CurrentObject(dbobj,path,null,null,pubc);
				// Unless publication is forced, an object that needs no publication is skipped but
				// stays marked as sent.
				if( !pubc.forcedPub && !pubc.needsPublication(currObj,dbobj.getLastModified(),pubc.resolvedDestName) ) return null;
				// A locked path is skipped because it is already being published.
				if( !Locker.isLocked( path ) )
				{
					if( Log.log.isDebugEnabled() )
						Log.log.debug("publish linked object, url: "+hyperlink);
					currObj.metadata = dbobj.buildDbMetadata(smeta);
					// The object stays on the stack only for the nested publish and is popped even
					// if that fails.
					pubc.objectsStack.push(currObj);
					try{
						pubc.publishCurrentObject(currObj,false);
					}finally{
						pubc.objectsStack.pop();
					}
				}
				else if( Log.log.isDebugEnabled() )
					Log.log.debug("\""+path+"\" already in progress, skipped");
			}catch( AbortPublicationException ex ){
				throw ex;
			}catch( Exception e ){
				Log.log.error("processHyperlink: "+EomDb.getError(e));
			}
		}
		return null;
	}
	
}
