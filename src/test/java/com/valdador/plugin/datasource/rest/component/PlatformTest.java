package com.valdador.plugin.datasource.rest.component;

import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceRegistry;

import example.RestQueryExample;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The platform as the example plays it, one context for all tests, and a server on 127.0.0.1.
 */
abstract class PlatformTest {

    static final AnnotationConfigApplicationContext PLATFORM = new AnnotationConfigApplicationContext(RestQueryExample.Platform.class);

    final MockWebServer server = new MockWebServer();

    @BeforeEach
    void startServer() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** GET with no input parameters and no columns, then the given ids and values. */
    static Map<String, Object> parameters(Object... idsAndValues) {
        Map<String, Object> parameters = new HashMap<>();
        for (String id : new String[]{"queryParametersId", "queryParametersName", "queryParametersType", "queryResultColumnsId",
                "queryResultColumnsName", "queryResultColumnsPath", "queryResultColumnsType"}) {
            parameters.put(id, new String[0]);
        }
        parameters.put("httpMethod", "GET");
        for (int i = 0; i < idsAndValues.length; i += 2) {
            parameters.put((String) idsAndValues[i], idsAndValues[i + 1]);
        }
        return parameters;
    }

    static String[] list(String... values) {
        return values;
    }

    /** An instance as the platform creates it: through the registry and the component. */
    static DataSourceInstance instance(Map<String, Object> parameters) throws Exception {
        return PLATFORM.getBean(DataSourceRegistry.class).create(RestQueryExample.DATASOURCE_ID, parameters);
    }
}
