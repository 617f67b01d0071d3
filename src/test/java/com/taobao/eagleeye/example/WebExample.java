package com.taobao.eagleeye.example;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import com.taobao.eagleeye.EagleEyeRequestTracer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The library example: an embedded Jetty on 127.0.0.1 (port: first argument, default 8080) whose one filter traces
 * every request with EagleEyeRequestTracer around a servlet that answers "hello".
 */
public class WebExample {

    public static class EagleEyeFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            EagleEyeHttpRequest eagleEyeRequest = new EagleEyeHttpRequest();
            eagleEyeRequest.setHttpServletRequest((HttpServletRequest) request);
            // The trace is started before the chain so that code in the servlet runs inside it.
            EagleEyeRequestTracer.startTrace(eagleEyeRequest);
            try {
                chain.doFilter(request, response);
            } finally {
                // The finally block ends the trace even when the servlet throws, so the thread is
                // not left with an open trace.
                EagleEyeRequestTracer.endTrace(new EagleEyeHttpResponse((HttpServletResponse) response));
            }
        }

        @Override
        public void destroy() {
        }
    }

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            resp.getWriter().println("hello");
        }
    }

    public static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // Only REQUEST dispatches pass through the filter, so forwards, includes and error
        // dispatches within the same request don't start a second trace.
        context.addFilter(new FilterHolder(new EagleEyeFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HelloServlet()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A first argument that is not a number makes parseInt throw before the server starts.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EagleEye web example on " + server.getURI());
        // join blocks the main thread for as long as the server runs.
        server.join();
    }
}
