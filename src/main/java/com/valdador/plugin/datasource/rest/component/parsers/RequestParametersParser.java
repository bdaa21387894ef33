/*
 * Builds the parts of an outgoing HTTP request by putting caller-supplied values into templates
 * that mark slots as {id}. These parts are form or JSON bodies, headers, authorization settings
 * and other strings. For a JSON schema, known tokens are first rewritten to quoted [id] markers so
 * the text parses, and the result is validated. Single values are then filled in by text
 * replacement. Each JSON path is then used to expand an array of objects into one copy per item of
 * a split list value. All methods are static and share only immutable constants: the regex
 * patterns, a Tika detector and a Gson instance.
 */
package com.valdador.plugin.datasource.rest.component.parsers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.valdador.plugin.datasource.rest.component.auth.domain.AuthorizationConfiguration;
import com.valdador.plugin.datasource.rest.component.enums.ParamType;
import com.valdador.plugin.datasource.rest.util.parameters.QueryParameter;
import com.valdador.plugin.datasource.rest.util.parameters.UploadFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import net.minidev.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParametersParser {

    private final static Logger log = LoggerFactory.getLogger(RequestParametersParser.class);
    /**
     * Detects a MIME type for each uploaded file from its content and name.
     */
    private static final Tika TIKA = new Tika();
    private static final String PATTERN_GROUP_NAME = "token";
    /**
     * Matches a bare {id} token; the named group "token" captures the id, which may use letters,
     * digits, '-' and '_'.
     */
    private static final String PRIMITIVE_TOKEN_PATTERN = "\\{(?<token>[A-Za-z0-9-_]+)}";
    /**
     * Matches a whole quoted "{id}", so string slots can be told apart from bare primitive slots.
     */
    private static final String STRING_TOKEN_PATTERN = "\"\\{(?<token>[A-Za-z0-9-_]+)}\"";
    /**
     * Matches the "[id]" marker left in a primitive slot.
     */
    private static final String REPLACE_PRIMITIVE_TOKEN_PATTERN = "\"\\[(?<token>[A-Za-z0-9-_]+)]\"";
    private static final String REPLACE_ALL_TOKEN_PATTERN = "(\\\\)?\"\\[(?<token>[A-Za-z0-9-_]+)](\\\\)?\"";
    /**
     * Matches \"[id]\" as it appears inside serialized JSON text, which is how a string slot
     * marker looks once its object is turned back into a JSON string.
     */
    private static final String REPLACE_STRING_TOKEN_PATTERN = "\\\\\"\\[(?<token>[A-Za-z0-9-_]+)]\\\\\"";
    /**
     * Drops a horizontal space only when the next character is another space, a quote, ':' or a
     * brace. For example, { "a" : 1 } becomes {"a": 1}.
     */
    private static final String NO_WHITE_SPACES_PATTERN = "\\h(?=[\\h\":{}])";
    /**
     * Parsed numbers become Long when integral and Double otherwise, so 1 stays 1 rather than 1.0.
     * serializeNulls keeps null fields in the output.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls()
            .create();

    private RequestParametersParser() {
    }

    /**
     * Chooses the body by contentType: "formData" gives multipart, "formUrlencoded" gives a
     * URL-encoded form, and any other value gives JSON.
     */
    public static RequestBody parseBodyParams(List<QueryParameter> queryParameters, Map<String, String> parameters, String contentType, String schema,
                                              String splitCharacter, List<UploadFile> filesToUpload) {
        switch (contentType) {
            case "formData":
                MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
                multipartBodyBuilder.setType(MultipartBody.FORM);

                // Every query parameter is added whatever its type, with the value looked up in
                // parameters by its id.
                IntStream.range(0, queryParameters.size()).boxed()
                        .forEach(i -> multipartBodyBuilder.addFormDataPart(queryParameters.get(i).getId(), parameters.get(queryParameters.get(i).getId())));

                // Each file becomes a part named by its key, carrying the file name and the MIME
                // type Tika detects.
                filesToUpload.forEach(fileToUpload -> multipartBodyBuilder.addFormDataPart(fileToUpload.getKey(), fileToUpload.getFile().getName(),
                        RequestBody.create(fileToUpload.getFile(), getMediaType(fileToUpload.getFile()))));

                return multipartBodyBuilder.build();
            case "formUrlencoded":
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                IntStream.range(0, queryParameters.size()).boxed()
                        .forEach(i -> formBodyBuilder.add(queryParameters.get(i).getId(), parameters.get(queryParameters.get(i).getId())));

                return formBodyBuilder.build();
            default:
                // The JSON path uses the schema and split character, while the form cases ignore
                // them.
                return RequestBody.create(getJsonString(queryParameters, parameters, schema, splitCharacter), MediaType.get("application/json;charset=utf-8"));

        }
    }

    public static String getJsonString(List<QueryParameter> queryParameters, Map<String, String> parameters, String schema, String splitCharacter) {
        // A blank schema gives a flat JSON object of body parameter ids mapped to their values.
        if (StringUtils.isEmpty(schema.trim())) {
            return GSON.toJson(IntStream.range(0, queryParameters.size()).boxed()
                    .filter(i -> queryParameters.get(i).getType().equals(ParamType.BODY_PARAM.getValue()))
                    .collect(Collectors.toMap(i -> queryParameters.get(i).getId(), i -> parameters.get(queryParameters.get(i).getId()))));
        } else {
           String noWhiteSpaces = schema.replaceAll(NO_WHITE_SPACES_PATTERN, "");

            // Quoted tokens must be handled before bare ones, or "{n}" would turn into ""[n]"".
            // For example, {"name":"{n}","age":{a}} becomes {"name":"\"[n]\"","age":"[a]"}, which
            // is valid JSON.
            String escapedJsonStrings = escapeJsonString(noWhiteSpaces, parameters);
            String escapedJsonPrimitives = escapeJsonPrimitives(escapedJsonStrings, parameters);
            if (!validateJsonString(escapedJsonPrimitives)) {
                throw new JsonSyntaxException("Error: Malformed JSON schema string!");
            }
            // Only body parameters take part in filling the schema.
            return modifyJson(escapedJsonPrimitives, filterQueryParameters(queryParameters), parameters, splitCharacter);
        }
    }

    /**
     * Any IOException from detection is rethrown unchecked.
     */
    @SneakyThrows
    private static MediaType getMediaType(File file) {
        String mimeType = TIKA.detect(file);
        return MediaType.parse(mimeType);
    }

    // Turns known {id} tokens into quoted "[id]" markers so the schema becomes valid JSON
    private static String escapeJsonPrimitives(String json, Map<String, String> parameters) {
        // Ids that are not among the parameter keys map to null, which leaves the {id} text as it
        // was. A bare one outside a string then fails validation.
        return replaceTokenInString(json, Pattern.compile(PRIMITIVE_TOKEN_PATTERN), m -> {
            String paramId = parameters.keySet().stream().filter(key -> key.equals(m.group(PATTERN_GROUP_NAME))).findFirst().orElse(null);
            if (paramId != null) {
                paramId = "\"[" + paramId + "]\"";
            }
            return paramId;
        });
    }

    /**
     * Turns a known quoted "{id}" into a JSON string whose content is "[id]", escaped quotes
     * included. This lets a string slot be told apart from a primitive slot later on.
     */
    private static String escapeJsonString(String json, Map<String, String> parameters) {
        return replaceTokenInString(json, Pattern.compile(STRING_TOKEN_PATTERN), m -> {
            String paramId = parameters.keySet().stream().filter(key -> key.equals(m.group(PATTERN_GROUP_NAME))).findFirst().orElse(null);
            if (paramId != null) {
                paramId = "\"\\\"[" + paramId + "]\\\"\"";
            }
            return paramId;
        });
    }

    /**
     * Parsing as a generic JsonElement reports bad syntax as false instead of throwing.
     */
    private static boolean validateJsonString(String json) {
        try {
            GSON.getAdapter(JsonElement.class).fromJson(json);
            return true;
        } catch (JsonSyntaxException | IOException e) {
            return false;
        }
    }

    /**
     * Replaces every {id} occurrence in param, but only for query parameters whose type equals the
     * given one.
     */
    public static String replaceInputParameter(String param, ParamType paramType, List<QueryParameter> queryParameters, Map<String, String> parameters) {
        for (QueryParameter queryParameter : queryParameters) {
            if (queryParameter.getType().equals(paramType.getValue())) {
                param = param.replace("{" + queryParameter.getId() + "}", parameters.get(queryParameter.getId()));
            }
        }

        return param;
    }

    /**
     * Fills {id} tokens in the string properties of the configuration with AUTH_PARAM values; the
     * type check here ignores case.
     */
    public static void parseAuthorizationParams(AuthorizationConfiguration configuration, List<QueryParameter> queryParameters, Map<String, String> parameters) {
        try {
            // Only fields declared on the runtime class itself are visited, since
            // getDeclaredFields does not include inherited ones.
            Field[] fields = configuration.getClass().getDeclaredFields();
            String currentValue;

            for (QueryParameter queryParameter : queryParameters) {
                if (queryParameter.getType().equalsIgnoreCase(ParamType.AUTH_PARAM.getValue())) {
                    for (Field field : fields) {
                        currentValue = BeanUtils.getProperty(configuration, field.getName());
                        // The cheap test looks for the bare id, while the replacement targets the
                        // braced {id}. A value that contains the id without braces is written back
                        // unchanged.
                        if (currentValue != null && currentValue.contains(queryParameter.getId())) {
                            BeanUtils.setProperty(configuration, field.getName(), currentValue.replace("{" + queryParameter.getId() + "}", parameters.get(queryParameter.getId())));
                        }
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Reflection failures from BeanUtils are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static List<QueryParameter> filterQueryParameters(List<QueryParameter> queryParameters) {
        return queryParameters.stream()
                .filter(queryParameter -> queryParameter.getType().equals(ParamType.BODY_PARAM.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Values of parameters that have a JSON path are JSON-escaped and then split on the literal
     * split character. Limit -1 keeps trailing empty items, so "a,b," with "," gives [a, b, ""].
     */
    private static Map<String, List<String>> getArrayValueParameters(List<QueryParameter> queryParameters, Map<String, String> parameters, String splitCharacter) {
        return parameters.entrySet().stream()
                .filter(entry -> queryParameters.stream().anyMatch(queryParameter -> !queryParameter.getJsonPath().isEmpty() &&
                        queryParameter.getId().equals(entry.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> Arrays.asList(JSONObject.escape(entry.getValue()).split(Pattern.quote(splitCharacter), -1))));
    }

    /**
     * Values of parameters without a JSON path are JSON-escaped so they can be put straight into
     * the schema text.
     */
    private static Map<String, String> getSingleValueParameters(List<QueryParameter> queryParameters, Map<String, String> parameters) {
        return parameters.entrySet().stream()
                .filter(entry -> queryParameters.stream().anyMatch(queryParameter -> queryParameter.getJsonPath().isEmpty() && queryParameter.getId().equals(entry.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, param -> JSONObject.escape(param.getValue())));
    }

    /**
     * Groups parameter ids by JSON path and skips blank paths. This gives each array location the
     * ids that expand it.
     */
    private static Map<String, List<String>> getQueryParametersIdByJsonPath(List<QueryParameter> queryParameters) {
        return queryParameters.stream()
                .filter(queryParameter -> StringUtils.isNotBlank(queryParameter.getJsonPath()))
                .collect(Collectors.groupingBy(QueryParameter::getJsonPath)).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                        .map(QueryParameter::getId).collect(Collectors.toList())
                ));
    }

    /**
     * Fills single values first, then expands the array paths in the parsed document and returns
     * the final JSON text.
     */
    private static String modifyJson(String schema, List<QueryParameter> queryParameters, Map<String, String> parameters, String splitCharacter) {
        Map<String, String> singleValueParameters = getSingleValueParameters(queryParameters, parameters);
        Map<String, List<String>> arrayValueParameters = getArrayValueParameters(queryParameters, parameters, splitCharacter);
        Map<String, List<String>> queryParametersIdByJsonPath = getQueryParametersIdByJsonPath(queryParameters);

        // Fills only parameters without a JSON path. The pattern matches both \"[id]\" (a string
        // slot, whose outer quotes stay) and "[id]" (a primitive slot, where the value goes in
        // bare and an empty value becomes null). Array markers get null from the map and are left
        // for the expansion below.
        String updatedSchema = replaceTokenInString(schema, Pattern.compile(REPLACE_ALL_TOKEN_PATTERN), match -> {
            String value = singleValueParameters.get(match.group(PATTERN_GROUP_NAME));
            return "".equals(value) && match.group(1) == null ? "null" : value;
        });

        // From here on the text is handled as a parsed document, so the paths can be read and set.
        DocumentContext jsonContext = JsonPath.parse(updatedSchema);

        queryParametersIdByJsonPath.forEach((key, value) -> {
            // Indefinite paths (wildcards, filters) are rejected, since each path must name one
            // array to replace.
            if (!JsonPath.compile(key).isDefinite()) {
                throw new IllegalArgumentException("Indefinite path found: " + key);
            }
            List<List<String>> list = arrayValueParameters.entrySet().stream()
                    .filter(en -> value.contains(en.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());

            // All list values sharing a path must have the same number of items, because copy i
            // takes item i from each. For example, a="1,2" and b="x,y,z" on the same path throws.
            if (!list.stream().allMatch(l -> l.size() == list.get(0).size())) {
                throw new IllegalArgumentException("Arrays lengths are not equal!");
            }
        });

        // Shallower paths (fewer dots) are expanded first. The root "$" is skipped here and
        // handled last.
        queryParametersIdByJsonPath.entrySet().stream()
                .filter(entry -> !entry.getKey().equals("$"))
                .sorted((o1, o2) -> Long.compare(o1.getKey().chars().filter(ch -> ch == '.').count(), o2.getKey().chars().filter(ch -> ch == '.').count()))
                .forEach(entry -> {
                    // The path must point at a JSON array; its objects are expanded and the
                    // flattened list is written back in place.
                    Object jsonElements = jsonContext.read(entry.getKey());

                    if (!(jsonElements instanceof List)) {
                        throw new IllegalArgumentException("Array not found at: " + entry.getKey());
                    }

                    Object replacedElements = replaceTokens(arrayValueParameters, entry.getValue(), jsonElements);
                    jsonContext.set(entry.getKey(), replacedElements);
                });

        // When the root itself is the array, the expanded list becomes the whole result rather
        // than being set inside the document.
        Optional<Map.Entry<String, List<String>>> rootElementIds = queryParametersIdByJsonPath.entrySet().stream()
                .filter(entry -> entry.getKey().equals("$"))
                .findFirst();

        if (rootElementIds.isPresent()) {
            Object jsonElements = jsonContext.read(rootElementIds.get().getKey());

            if (!(jsonElements instanceof List)) {
                throw new IllegalArgumentException("Array not found at: " + rootElementIds.get().getKey());
            }

            Object result = replaceTokens(arrayValueParameters, rootElementIds.get().getValue(), jsonElements);
            // The result is serialized with Gson and then re-rendered through JsonPath, so the
            // output format matches the non-root case.
            return JsonPath.parse(GSON.toJson(result)).jsonString();
        }

        log.info("Result JSON string: {}", jsonContext.jsonString());
        return jsonContext.jsonString();
    }

    /**
     * Flattens nested lists, expands each object into copies, and keeps other values as they are.
     * The replacer gives each marker only the list values of ids that belong to this path.
     */
    private static List<Object> replaceTokens(Map<String, List<String>> arrayParameters, List<String> ids, Object element) {
        List<Object> result = new ArrayList<>();

        if (element instanceof List) {
            ((List<?>) element).forEach(el -> result.addAll(replaceTokens(arrayParameters, ids, el)));
        } else if (element instanceof Map) {
            result.addAll(replaceTokensInJsonMap(GSON.toJson(element), Pattern.compile(REPLACE_ALL_TOKEN_PATTERN),
                    m -> arrayParameters.entrySet().stream()
                            .filter(entry -> ids.contains(entry.getKey()))
                            .filter(entry -> entry.getKey().equals(m.group(PATTERN_GROUP_NAME)))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
        } else {
            result.add(element);
        }
        return result;
    }

    // Produces one copy of the JSON object per array value, filling each copy with the value at the same index
    private static List<Map<String, Object>> replaceTokensInJsonMap(String input, Pattern regex, Function<Matcher, Map<String, List<String>>> replacer) {
        List<Map<String, Object>> list = new ArrayList<>();
        Matcher matcher = regex.matcher(input);
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, List<String>> matches = new HashMap<>();
        List<String> copies = new ArrayList<>();

        // Every list on a path has the same length, so the size of any matched list is the number
        // of copies. An object with no matching markers gives a count of 0 and yields no copies.
        int count = 0;
        while (matcher.find()) {
            Map<String, List<String>> newMatches = replacer.apply(matcher);
            if (newMatches != null && !newMatches.isEmpty()) {
                matches.putAll(newMatches);
                count = newMatches.entrySet().stream().findFirst().get().getValue().size();
            }
        }

        // Each copy starts from the same serialized object text.
        IntStream.range(0, count).forEach(idx -> copies.add(input));

        // The counter is the index of the current copy and of the list item it takes. It is an
        // AtomicInteger so the lambdas can change it.
        AtomicInteger counter = new AtomicInteger();
        copies.forEach(el -> {
            // String slots \"[id]\" get item i without extra quotes, leaving "value". A marker
            // with no item at this index becomes an empty string.
            String swappedStrings = replaceTokenInString(el, Pattern.compile(REPLACE_STRING_TOKEN_PATTERN), m -> matches.entrySet().stream()
                    .filter(entry -> entry.getKey().equals(m.group(PATTERN_GROUP_NAME)))
                    .filter(entry -> entry.getValue().size() > counter.get())
                    .map(entry -> entry.getValue().get(counter.get()))
                    .findFirst()
                    .orElse(""));

            // Primitive slots "[id]" get item i bare, so "[n]" with item 2 becomes 2. An empty or
            // missing item becomes null.
            String swappedPrimitives = replaceTokenInString(swappedStrings, Pattern.compile(REPLACE_PRIMITIVE_TOKEN_PATTERN), m -> matches.entrySet().stream()
                    .filter(entry -> entry.getKey().equals(m.group(PATTERN_GROUP_NAME)))
                    .filter(entry -> entry.getValue().size() > counter.get())
                    .map(entry -> entry.getValue().get(counter.get()))
                    .filter(s -> !s.isEmpty())
                    .findFirst().orElse("null"));

            // Parsing back with the shared Gson turns integral numbers into Long and others into
            // Double.
            list.add(GSON.fromJson(swappedPrimitives, type));

            counter.getAndIncrement();
        });

        return list;
    }

    /**
     * Rebuilds input with each match swapped for the replacer's result. A null result keeps the
     * matched text, because index does not move past it and the text is copied with the next
     * append or the tail.
     */
    private static String replaceTokenInString(String input, Pattern regex, Function<Matcher, String> replacer) {
        int index = 0;
        StringBuilder output = new StringBuilder();
        Matcher matcher = regex.matcher(input);
        while (matcher.find()) {
            String replacement = replacer.apply(matcher);
            if (replacement != null) {
                output.append(input, index, matcher.start()).append(replacement);
                index = matcher.end();
            }
        }
        if (index < input.length()) {
            output.append(input, index, input.length());
        }

        return output.toString();
    }

    /**
     * Fills {id} tokens in each static header value with HEADER_PARAM values. Unknown ids give
     * null and stay as written. The id-to-value map is rebuilt for each token found.
     */
    public static Map<String, String> parseHeaderParams(Map<String, String> staticHeaders, List<QueryParameter> queryParameters, Map<String, String> parameters) {
        return staticHeaders.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> replaceTokenInString(entry.getValue(), Pattern.compile(PRIMITIVE_TOKEN_PATTERN),
                        m -> queryParameters.stream().filter(queryParameter -> queryParameter.getType().equals(ParamType.HEADER_PARAM.getValue()))
                                .collect(Collectors.toMap(QueryParameter::getId, o -> parameters.get(o.getId()))).get(m.group(PATTERN_GROUP_NAME)))));
    }
}
