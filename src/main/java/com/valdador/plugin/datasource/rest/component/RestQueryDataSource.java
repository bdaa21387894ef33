package com.valdador.plugin.datasource.rest.component;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.valdador.plugin.datasource.rest.component.auth.service.AuthorizationService;
import com.valdador.plugin.datasource.rest.component.enums.ParamType;
import com.valdador.plugin.datasource.rest.component.parsers.RequestParametersParser;
import com.valdador.plugin.datasource.rest.util.parameters.ParametersBuilder;
import com.valdador.plugin.datasource.rest.util.parameters.QueryParameter;
import com.valdador.plugin.datasource.rest.util.parameters.QueryResultColumn;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.datasource.DataSourceInstance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One use of the REST data source: the REST call built from the parameters and the caller's input
 * values, its answer turned into rows (READ).
 */
public class RestQueryDataSource implements DataSourceInstance {

    private static final Logger log = LoggerFactory.getLogger(RestQueryDataSource.class);

    private final AuthorizationService authorizationService;
    private final Parameters parameters;

    public RestQueryDataSource(AuthorizationService authorizationService, Parameters parameters) {
        this.authorizationService = authorizationService;
        this.parameters = parameters;
    }

    /**
     * Row i takes element i of each column's values, keyed by column id in column order; a column
     * with fewer values leaves null.
     */
    @Override
    public List<Map<String, Object>> read(Map<String, String> input) throws Exception {
        String answer = new String(execute(request(input)), StandardCharsets.UTF_8);
        List<QueryResultColumn> columns = ParametersBuilder.buildResultColumnsList(parameters.get("queryResultColumnsId"),
                parameters.get("queryResultColumnsName"), parameters.get("queryResultColumnsPath"),
                parameters.get("queryResultColumnsType"), parameters.get("queryResultColumnsChildNodeName"));
        boolean xml = "xml".equals(parameters.get("responseContentType"));
        Document xmlAnswer = xml ? DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8))) : null;
        DocumentContext jsonAnswer = xml ? null : JsonPath.parse(answer);

        List<List<Object>> columnValues = new ArrayList<>();
        for (QueryResultColumn column : columns) {
            columnValues.add(xml ? xmlValues(xmlAnswer, column) : jsonValues(jsonAnswer, column));
        }
        int rowCount = columnValues.stream().mapToInt(List::size).max().orElse(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                List<Object> values = columnValues.get(c);
                row.put(columns.get(c).getId(), i < values.size() ? convert(values.get(i), columns.get(c).getType()) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public WfDocument file(Map<String, String> input) {
        throw new UnsupportedOperationException("FILE");
    }

    /**
     * The request: URL_PARAM values fill the url, HEADER_PARAM values the custom headers and,
     * for every method but GET, the body is built by the content type.
     */
    private Request request(Map<String, String> input) {
        List<QueryParameter> queryParameters = ParametersBuilder.buildQueryParametersList(parameters.get("queryParametersId"),
                parameters.get("queryParametersName"), parameters.get("queryParametersType"),
                parameters.get("queryParametersArrayElement"));
        String url = RequestParametersParser.replaceInputParameter(parameters.get("url"), ParamType.URL_PARAM, queryParameters, input);
        Map<String, String> headers = RequestParametersParser.parseHeaderParams(
                ParametersBuilder.buildHeadersMap(parameters.get("customHeadersKeys"), parameters.get("customHeadersValues")),
                queryParameters, input);
        String method = parameters.<String>get("httpMethod").toUpperCase();
        RequestBody body = "GET".equals(method) ? null : RequestParametersParser.parseBodyParams(queryParameters, input,
                parameters.get("contentType"), StringUtils.defaultString(parameters.get("schema")), parameters.get("splitCharacter"),
                Collections.emptyList());
        return new Request.Builder().url(url).headers(Headers.of(headers)).method(method, body).build();
    }

    /**
     * The answer's bytes. With a blank statusCodeRegex any 2xx code passes, otherwise the code
     * must match it; a failed call names the code and the answer.
     */
    private byte[] execute(Request request) throws IOException, GeneralSecurityException {
        try (Response response = client().build().newCall(request).execute()) {
            byte[] answer = response.body().bytes();
            String statusCodeRegex = parameters.get("statusCodeRegex");
            if (StringUtils.isBlank(statusCodeRegex) ? !response.isSuccessful() : !String.valueOf(response.code()).matches(statusCodeRegex)) {
                throw new IOException("REST call failed with status code " + response.code() + ": "
                        + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        }
    }

    private OkHttpClient.Builder client() throws GeneralSecurityException {
        int timeout = parameters.get("connectionTimeout");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS);
        if (Boolean.TRUE.equals(parameters.get("isLoggingActive"))) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(log::info);
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
        if (Boolean.TRUE.equals(parameters.get("allowUntrustedCertificates"))) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
        }
        return builder;
    }

    /**
     * What the column's JsonPath finds, a list spread into its elements; with a child node name,
     * that member of each element.
     */
    private static List<Object> jsonValues(DocumentContext answer, QueryResultColumn column) {
        Object found = answer.read(column.getPath());
        List<Object> values = new ArrayList<>(found instanceof List ? (List<?>) found : Collections.singletonList(found));
        if (StringUtils.isNotBlank(column.getChildNodeName())) {
            values.replaceAll(value -> value instanceof Map ? ((Map<?, ?>) value).get(column.getChildNodeName()) : null);
        }
        return values;
    }

    /**
     * The text of each node the column's XPath finds or, with a child node name, of that child.
     */
    private static List<Object> xmlValues(Document answer, QueryResultColumn column) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(column.getPath(), answer, XPathConstants.NODESET);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (StringUtils.isNotBlank(column.getChildNodeName())) {
                Node child = node.getFirstChild();
                while (child != null && !column.getChildNodeName().equals(child.getNodeName())) {
                    child = child.getNextSibling();
                }
                node = child;
            }
            values.add(node == null ? null : node.getTextContent());
        }
        return values;
    }

    /**
     * integer gives a Long, float a Double, boolean a Boolean; any other type a String.
     */
    private static Object convert(Object value, String type) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        switch (StringUtils.defaultString(type)) {
            case "integer":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "float":
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            default:
                return String.valueOf(value);
        }
    }
}
