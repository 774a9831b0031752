/*
 * Builds Mockito mocks of a servlet session and request whose attribute calls read and write a
 * real HashMap, so code under test sees attributes it set earlier. The request returns the given
 * session from both getSession forms and answers only the parameters passed in.
 */
package com.calvodex.servicedesk;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Requests and sessions whose attributes behave as a container's do. */
public final class ServletMocks {

    private ServletMocks() {
    }

    public static HttpSession session() {
        HttpSession session = mock(HttpSession.class);
        Map<String, Object> attributes = new HashMap<>();
        // Each session keeps its own map, captured by these answers, and removeAttribute is
        // stubbed too, so a removed key reads back as null.
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.<String>getArgument(0)));
        return session;
    }

    /** A request of the session, with parameters given as name, value, name, value, ... */
    public static HttpServletRequest request(HttpSession session, String... parameters) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, Object> attributes = new HashMap<>();
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.<String>getArgument(0)));
        // Parameters must come in name/value pairs: with an odd count the last name reads past the
        // array and throws, and any parameter not given returns the mock's default, null.
        for (int i = 0; i < parameters.length; i += 2) {
            when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
        }
        when(request.getSession()).thenReturn(session);
        when(request.getSession(anyBoolean())).thenReturn(session);
        return request;
    }
}
