/*
 * Contract for POST operation handlers, which Post looks up by the op parameter.
 */
package web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PostHandler {	
	public void handle(Dav dav, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;
}
