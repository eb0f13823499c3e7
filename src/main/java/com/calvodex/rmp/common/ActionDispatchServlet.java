package com.calvodex.rmp.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to an action class (init parameter "action", a class with a static getInstance()):
 * the last segment of the path names the handler, a method taking the request and the response;
 * with no segment "unspecified" is called. A handler that returns a view name is forwarded to the
 * view's page, /WEB-INF/views/NAME.html.
 */
public class ActionDispatchServlet extends HttpServlet
{
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getPathInfo();
		// A path of "/" or none calls unspecified, and "/a/list" calls list.
		String name = path == null || path.length() < 2 ? "unspecified" : path.substring(path.lastIndexOf('/') + 1);	// No I18N
		Object view;
		try
		{
			// The class is resolved per request, so a missing class surfaces as a
			// ServletException.
			Class<?> action = Class.forName(getInitParameter("action"));	// No I18N
			Method handler = action.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
			view = handler.invoke(action.getMethod("getInstance").invoke(null), request, response);	// No I18N
		}
		catch (NoSuchMethodException e)
		{
			// An unknown handler name answers 404.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		catch (InvocationTargetException e)
		{
			// The cause is unwrapped so the handler's own exception reaches the container.
			throw new ServletException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServletException(e);
		}
		// A null or non-String result means the handler wrote the response itself.
		if (view instanceof String)
		{
			request.getRequestDispatcher("/WEB-INF/views/" + view + ".html").forward(request, response);	// No I18N
		}
	}
}
