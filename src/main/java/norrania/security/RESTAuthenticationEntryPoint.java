package norrania.security;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Basic idea here (in this class) is to not redirect to login page for AJAX requests
 */
@Component
public class RESTAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response, AuthenticationException authException)
            throws IOException, ServletException {

        // Invoked when an unauthenticated user accesses a secured resource:
        // answer 401, redirecting to the root page unless it is an AJAX request
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        if(!isAjax(request)) {
            response.sendRedirect("/");
        }

        PrintWriter writer = response.getWriter();
        writer.write(authException.getMessage());
        writer.flush();

    }

    private boolean isAjax(HttpServletRequest request) {
        String requestedWithHeader = request.getHeader("X-Requested-With");
        return "XMLHttpRequest".equals(requestedWithHeader);
    }
}
