/*
 * Builds an HTTP call from the configured parameters and the caller's input, runs it with OkHttp,
 * and either turns the answer into typed rows or stores it as an archive document. Both operations
 * follow the same order: create the client builder, build the request, then execute. Building the
 * request can change the client builder (NTLM adds an authenticator), so the same builder must
 * reach execute, which only builds the client then. A bearer token of source DATASOURCE is fetched
 * by reading another data source through the registry before the main call is sent.
 */
package com.valdador.plugin.datasource.rest.component;

import com.jayway.jsonpath.DocumentContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.jayway.jsonpath.JsonPath;
import com.valdador.plugin.datasource.rest.component.archive.enums.NewVersionOption;
import com.valdador.plugin.datasource.rest.component.archive.services.ArchiveService;
import com.valdador.plugin.datasource.rest.component.auth.authenticator.NTLMAuthenticator;
import com.valdador.plugin.datasource.rest.component.auth.domain.ApiKeyConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.AuthorizationConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.BearerTokenConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.NTLMAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.domain.OAuthConfiguration;
import com.valdador.plugin.datasource.rest.component.auth.enums.TokenSource;
import com.valdador.plugin.datasource.rest.component.auth.service.AuthorizationService;
import com.valdador.plugin.datasource.rest.component.enums.ParamType;
import com.valdador.plugin.datasource.rest.component.parsers.RequestParametersParser;
import com.valdador.plugin.datasource.rest.util.parameters.ClassIndexParameter;
import com.valdador.plugin.datasource.rest.util.parameters.ParametersBuilder;
import com.valdador.plugin.datasource.rest.util.parameters.QueryParameter;
import com.valdador.plugin.datasource.rest.util.parameters.QueryResultColumn;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceRegistry;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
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
 * values and authorized by a stored configuration, its answer turned into rows (READ) or stored in
 * the archive (FILE).
 */
public class RestQueryDataSource implements DataSourceInstance {

    private static final Logger log = LoggerFactory.getLogger(RestQueryDataSource.class);
    /**
     * LONG_OR_DOUBLE keeps whole numbers in datasourceParameters as Long instead of Double when
     * they are handed to the token data source.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    /**
     * The addTo value that puts an API key or OAuth token into the URL query; any other value puts
     * it into a header.
     */
    private static final String QUERY = "query";

    private final AuthorizationService authorizationService;
    /**
     * The configured values, read by key throughout; both operations read them and never change
     * them.
     */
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
        OkHttpClient.Builder client = client();
        byte[] answer = execute(client, request(input, client));
        // The five parameters are parallel lists that ParametersBuilder combines into one column
        // per position.
        List<QueryResultColumn> columns = ParametersBuilder.buildResultColumnsList(parameters.get("queryResultColumnsId"),
                parameters.get("queryResultColumnsName"), parameters.get("queryResultColumnsPath"),
                parameters.get("queryResultColumnsType"), parameters.get("queryResultColumnsChildNodeName"));
        // Only the exact value "xml" parses the answer as XML; anything else, including a missing
        // value, treats it as JSON decoded as UTF-8.
        boolean xml = "xml".equals(parameters.get("responseContentType"));
        Document xmlAnswer = xml ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer)) : null;
        DocumentContext jsonAnswer = xml ? null : JsonPath.parse(new String(answer, StandardCharsets.UTF_8));

        List<List<Object>> columnValues = new ArrayList<>();
        for (QueryResultColumn column : columns) {
            columnValues.add(xml ? xmlValues(xmlAnswer, column) : jsonValues(jsonAnswer, column));
        }
        // The longest column sets the number of rows. Example: column a finds 3 values and column
        // b finds 1, so there are 3 rows, and b is null in rows 2 and 3. With no columns there are
        // 0 rows.
        int rowCount = columnValues.stream().mapToInt(List::size).max().orElse(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                List<Object> values = columnValues.get(c);
                // Each value is converted to its column's type as the row is built.
                row.put(columns.get(c).getId(), i < values.size() ? convert(values.get(i), columns.get(c).getType()) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Stores the answer's bytes in the archive: NONE as a new document, INDICES with the new-version
     * flag set, FILEID as a new version of fileId. A blank filename takes the url's last path
     * segment; index names are mapped to the class's index ids.
     */
    @Override
    public WfDocument file(Map<String, String> input) throws Exception {
        OkHttpClient.Builder client = client();
        Request request = request(input, client);
        byte[] answer = execute(client, request);
        ArchiveService archiveService = SpringContext.getBean(ArchiveService.class);
        String documentClass = parameters.get("documentClass");
        // The segments come from the final URL, after the URL_PARAM values are filled in. An API
        // key added as a query parameter does not change them. For .../files/report.pdf the
        // fallback name is report.pdf; a URL ending in "/" yields an empty last segment.
        List<String> segments = request.url().pathSegments();
        String filename = StringUtils.defaultIfBlank(parameters.get("filename"), segments.get(segments.size() - 1));
        // The class's indices are fetched once and searched by name for every configured index.
        List<DocumentClassIndex> classIndices = archiveService.getClassIndices(documentClass);
        Map<Long, Object> indices = new HashMap<>();
        for (ClassIndexParameter index : ParametersBuilder.buildIndexParametersList(parameters.get("documentIndex"), parameters.get("documentIndexValue"))) {
            // An index name that the class lacks throws before anything is stored. When two
            // entries resolve to the same index id, the later value wins in the map.
            DocumentClassIndex classIndex = classIndices.stream().filter(candidate -> candidate.getName().equals(index.getName()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No index " + index.getName() + " in document class " + documentClass));
            indices.put(classIndex.getId(), index.getValue());
        }
        // A missing or unknown saveAsNewVersion value throws here, after the call has already been
        // made but before anything is stored.
        NewVersionOption newVersion = NewVersionOption.valueOf(parameters.get("saveAsNewVersion"));
        // Only FILEID needs fileId, and it must parse as a long or this throws
        // NumberFormatException.
        WfDocument document = newVersion == NewVersionOption.FILEID
                ? archiveService.addNewDocumentVersion(answer, Long.parseLong(parameters.get("fileId")), documentClass, filename,
                        parameters.get("fileDescription"), indices, parameters.get("processId"), parameters.get("activityId"))
                : archiveService.addNewDocumentToArchive(answer, documentClass, filename, parameters.get("fileDescription"), indices,
                        parameters.get("processId"), parameters.get("activityId"), newVersion == NewVersionOption.INDICES);
        // Boolean.TRUE.equals treats a missing flag as false.
        if (Boolean.TRUE.equals(parameters.get("executeDocumentAction"))) {
            archiveService.executeClassActions(document);
        }
        return document;
    }

    /**
     * The request: URL_PARAM values fill the url, HEADER_PARAM values the custom headers and,
     * for every method but GET, the body is built by the content type; then the authorization is
     * applied.
     */
    private Request request(Map<String, String> input, OkHttpClient.Builder client) throws Exception {
        List<QueryParameter> queryParameters = ParametersBuilder.buildQueryParametersList(parameters.get("queryParametersId"),
                parameters.get("queryParametersName"), parameters.get("queryParametersType"),
                parameters.get("queryParametersArrayElement"));
        // URL_PARAM values are substituted into the configured url before it is parsed.
        String url = RequestParametersParser.replaceInputParameter(parameters.get("url"), ParamType.URL_PARAM, queryParameters, input);
        Map<String, String> headers = RequestParametersParser.parseHeaderParams(
                ParametersBuilder.buildHeadersMap(parameters.get("customHeadersKeys"), parameters.get("customHeadersValues")),
                queryParameters, input);
        // Upper-casing lets a configured "get" or "post" work as GET or POST.
        String method = parameters.<String>get("httpMethod").toUpperCase();
        // No body is built for GET, since OkHttp's method() rejects a GET with a body. Every other
        // method gets the body that parseBodyParams builds from BODY_PARAM values, the content
        // type, schema and upload files.
        RequestBody body = "GET".equals(method) ? null : RequestParametersParser.parseBodyParams(queryParameters, input,
                parameters.get("contentType"), StringUtils.defaultString(parameters.get("schema")), parameters.get("splitCharacter"),
                ParametersBuilder.buildFilesToUploadList(parameters.get("uploadFileKey"), parameters.get("uploadFileId")));
        Request.Builder request = new Request.Builder().headers(Headers.of(headers)).method(method, body);
        // HttpUrl.get throws IllegalArgumentException if the filled-in url is not a valid http or
        // https URL.
        HttpUrl.Builder authorizedUrl = HttpUrl.get(url).newBuilder();
        // A blank authorization id sends the request without credentials.
        if (StringUtils.isNotBlank(parameters.get("authorization"))) {
            authorize(authorizationService.getConfiguration(parameters.get("authorization")), queryParameters, input,
                    request, authorizedUrl, client);
        }
        // The URL is set last so that query parameters added by authorize are part of it.
        return request.url(authorizedUrl.build()).build();
    }

    /**
     * Fills the configuration's AUTH_PARAM tokens, then adds its credentials to the request or its
     * url, or sets the NTLM authenticator on the client. The configuration is detached, so the
     * stored one stays as it is.
     */
    private static void authorize(AuthorizationConfiguration configuration, List<QueryParameter> queryParameters,
                                  Map<String, String> input, Request.Builder request, HttpUrl.Builder url,
                                  OkHttpClient.Builder client) throws Exception {
        // The AUTH_PARAM tokens are filled in before any credential field is read below, so the
        // switch sees the substituted values.
        RequestParametersParser.parseAuthorizationParams(configuration, queryParameters, input);
        switch (configuration.getType()) {
            case API_KEY:
                ApiKeyConfiguration apiKey = (ApiKeyConfiguration) configuration;
                if (QUERY.equals(apiKey.getAddTo())) {
                    url.addQueryParameter(apiKey.getKey(), apiKey.getValue());
                } else {
                    request.header(apiKey.getKey(), apiKey.getValue());
                }
                break;
            case BEARER_TOKEN:
                request.header(AUTHORIZATION, BEARER + bearerToken((BearerTokenConfiguration) configuration));
                break;
            case NTLM:
                // The authenticator answers the server's NTLM challenge. It takes effect only
                // because execute builds the client from this same builder afterwards.
                client.authenticator(new NTLMAuthenticator((NTLMAuthConfiguration) configuration));
                break;
            case OAUTH2:
                OAuthConfiguration oauth = (OAuthConfiguration) configuration;
                // A blank accessTokenUrl uses the stored token. Otherwise a fresh token is
                // requested on every call, through a client built from the builder as it is now,
                // with its timeouts and logging.
                String token = StringUtils.isBlank(oauth.getAccessTokenUrl()) ? oauth.getToken() : accessToken(oauth, client.build());
                if (QUERY.equals(oauth.getAddTo())) {
                    url.addQueryParameter("access_token", token);
                } else {
                    request.header(AUTHORIZATION, BEARER + token);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported authorization type: " + configuration.getType());
        }
    }

    /**
     * STATIC: the stored token. DATASOURCE: the first value of the first row that the data source
     * datasourceId reads, configured with the JSON object in datasourceParameters.
     */
    private static String bearerToken(BearerTokenConfiguration configuration) throws Exception {
        // Any source other than DATASOURCE, including a null source, returns the stored token.
        if (configuration.getTokenSource() != TokenSource.DATASOURCE) {
            return configuration.getToken();
        }
        Map<String, Object> values = GSON.fromJson(configuration.getDatasourceParameters(), new TypeToken<Map<String, Object>>() { }.getType());
        // The token data source is read with an empty input map.
        List<Map<String, Object>> rows = SpringContext.getBean(DataSourceRegistry.class)
                .create(configuration.getDatasourceId(), values).read(new HashMap<>());
        // Example: rows [{token: "abc", expires: 3600}] give "abc". An empty result throws
        // IndexOutOfBoundsException, and a null first value becomes the string "null".
        return String.valueOf(rows.get(0).values().iterator().next());
    }

    /**
     * Asks accessTokenUrl for a token by the grant type (client_credentials or password); the
     * client id and secret go in a Basic header with clientAuthentication "header", else in the form.
     */
    private static String accessToken(OAuthConfiguration configuration, OkHttpClient client) throws IOException {
        // grant_type is always sent; username and password are added only for the password grant.
        FormBody.Builder form = new FormBody.Builder().add("grant_type", configuration.getGrantType());
        Request.Builder request = new Request.Builder().url(configuration.getAccessTokenUrl());
        if ("password".equals(configuration.getGrantType())) {
            form.add("username", configuration.getUsername()).add("password", configuration.getPassword());
        }
        if ("header".equals(configuration.getClientAuthentication())) {
            request.header(AUTHORIZATION, Credentials.basic(configuration.getClientId(), configuration.getClientSecret()));
        } else {
            form.add("client_id", configuration.getClientId()).add("client_secret", configuration.getClientSecret());
        }
        if (StringUtils.isNotBlank(configuration.getScope())) {
            form.add("scope", configuration.getScope());
        }
        if (StringUtils.isNotBlank(configuration.getResource())) {
            form.add("resource", configuration.getResource());
        }
        try (Response response = client.newCall(request.post(form.build()).build()).execute()) {
            // The body is read before the status check so that the failure message can quote it.
            String answer = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("Access token request failed with status code " + response.code() + ": " + answer);
            }
            // An answer without access_token makes JsonPath throw a PathNotFoundException.
            return JsonPath.read(answer, "$.access_token");
        }
    }

    /**
     * The answer's bytes. With a blank statusCodeRegex any 2xx code passes, otherwise the code
     * must match it; a failed call names the code and the answer.
     */
    private byte[] execute(OkHttpClient.Builder client, Request request) throws IOException {
        // The client is built only here, after request() has finished configuring the builder.
        try (Response response = client.build().newCall(request).execute()) {
            byte[] answer = response.body().bytes();
            String statusCodeRegex = parameters.get("statusCodeRegex");
            // matches needs the whole code to match. Example: with regex "2\d\d|404" a 404 passes
            // and a 500 throws. A blank regex accepts only 200 to 299.
            if (StringUtils.isBlank(statusCodeRegex) ? !response.isSuccessful() : !String.valueOf(response.code()).matches(statusCodeRegex)) {
                throw new IOException("REST call failed with status code " + response.code() + ": "
                        + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        }
    }

    private OkHttpClient.Builder client() throws GeneralSecurityException {
        // The same number of seconds applies to both the connect and the read timeout.
        int timeout = parameters.get("connectionTimeout");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS);
        if (Boolean.TRUE.equals(parameters.get("isLoggingActive"))) {
            // BODY level sends request and response headers and bodies to this class's logger at
            // info level.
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
        // The path may find a single value or a list, so either is normalized into a list.
        Object found = answer.read(column.getPath());
        // The copy makes the list safe to change with replaceAll. Example: $.items[*].id over two
        // items gives [1, 2], while $.count gives [5].
        List<Object> values = new ArrayList<>(found instanceof List ? (List<?>) found : Collections.singletonList(found));
        if (StringUtils.isNotBlank(column.getChildNodeName())) {
            // An element that is not a JSON object becomes null. Example: [{"name":"a"}, "x"] with
            // child node name gives ["a", null].
            values.replaceAll(value -> value instanceof Map ? ((Map<?, ?>) value).get(column.getChildNodeName()) : null);
        }
        return values;
    }

    /**
     * The text of each node the column's XPath finds or, with a child node name, of that child.
     */
    private static List<Object> xmlValues(Document answer, QueryResultColumn column) throws Exception {
        // Each column gets its own XPath, evaluated over the whole document as a node set.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(column.getPath(), answer, XPathConstants.NODESET);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (StringUtils.isNotBlank(column.getChildNodeName())) {
                // Only direct children are searched, and the first with a matching name is used;
                // if none matches, that value is null.
                Node child = node.getFirstChild();
                while (child != null && !column.getChildNodeName().equals(child.getNodeName())) {
                    child = child.getNextSibling();
                }
                node = child;
            }
            // getTextContent joins the text of all descendants of the node.
            values.add(node == null ? null : node.getTextContent());
        }
        return values;
    }

    /**
     * integer gives a Long, float a Double, boolean a Boolean; any other type a String.
     */
    private static Object convert(Object value, String type) {
        // A missing value stays null whatever the column type.
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        // A null type becomes "", so it falls to the String default.
        switch (StringUtils.defaultString(type)) {
            case "integer":
                // A Number is truncated, so 3.7 gives 3. A string such as "42" is parsed after
                // trimming; a non-numeric string throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "float":
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case "boolean":
                // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give
                // false.
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            default:
                // The untrimmed value is returned; the trimmed text is used only by the typed
                // cases.
                return String.valueOf(value);
        }
    }
}
