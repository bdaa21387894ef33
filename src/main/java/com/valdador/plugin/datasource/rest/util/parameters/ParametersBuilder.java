/*
 * Turns parallel string arrays, where position i in each array describes one item, into a header
 * map and into lists of query parameters, upload files, result columns and index parameters. Each
 * static method walks indices 0 to n-1 and builds one entry per index, and four of the five first
 * assert that their arrays have equal length. The methods share no state, so they can be called in
 * any order.
 */
package com.valdador.plugin.datasource.rest.util.parameters;

import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.util.Assert;

public class ParametersBuilder {

    /**
     * Keys and values are paired by position without a length check, so a shorter values array
     * throws ArrayIndexOutOfBoundsException and extra values are ignored; a repeated key makes
     * Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, String> buildHeadersMap(String[] customHeadersKeys, String[] customHeadersValues) {
        return IntStream.range(0, customHeadersKeys.length)
                .boxed()
                .collect(Collectors.toMap(i -> customHeadersKeys[i], i -> customHeadersValues[i]));
    }

    public static List<QueryParameter> buildQueryParametersList(String[] queryParametersId
                                                                , String[] queryParametersName
                                                                , String[] queryParametersType
                                                                , String[] queryParametersArrayElement) {
        // An empty array-element array marks the field as absent, and every parameter then gets
        // null; otherwise its length must match the ids. For example, 3 ids with 0 elements
        // passes, but 3 ids with 2 elements fails Assert.isTrue with IllegalArgumentException.
        boolean optionalArray = queryParametersArrayElement.length > 0;
        Assert.isTrue(queryParametersId.length == queryParametersName.length
                && queryParametersId.length == queryParametersType.length
                && (!optionalArray || queryParametersId.length == queryParametersArrayElement.length));
        return IntStream.range(0, queryParametersId.length)
                .mapToObj(i -> new QueryParameter(queryParametersId[i]
                        , queryParametersName[i]
                        , queryParametersType[i]
                        , optionalArray ? queryParametersArrayElement[i] : null))
                .collect(Collectors.toList());
    }

    public static List<UploadFile> buildFilesToUploadList(String[] uploadFileKey, String[] uploadFileId) {
        // One finder is fetched and reused for every file in the list.
        FileFinder fileFinder = FinderFactory.getFileFinder();
        Assert.isTrue(uploadFileKey.length == uploadFileId.length);
        // Each id is parsed as a long, looked up through the finder, and its full path becomes the
        // File; a non-numeric id throws NumberFormatException.
        return IntStream.range(0, uploadFileId.length)
                .mapToObj(i -> new UploadFile(uploadFileKey[i]
                        , new File(fileFinder.get(Long.parseLong(uploadFileId[i])).getFullPath())))
                .collect(Collectors.toList());
     }

    public static List<QueryResultColumn> buildResultColumnsList(String[] queryResultColumnsId
                                                                 , String[] queryResultColumnsName
                                                                 , String[] queryResultColumnsPath
                                                                 , String[] queryResultColumnsType
                                                                 , String[] queryResultColumnsChildNodeName) {
        // Uses the same optional rule as the query parameters: an empty child-node-name array
        // gives null for every column.
        boolean optionalArray = queryResultColumnsChildNodeName.length > 0;
        Assert.isTrue(queryResultColumnsId.length == queryResultColumnsName.length
                && queryResultColumnsId.length == queryResultColumnsPath.length
                && queryResultColumnsId.length == queryResultColumnsType.length
                && (!optionalArray || queryResultColumnsId.length == queryResultColumnsChildNodeName.length));

        return IntStream.range(0, queryResultColumnsId.length)
                .mapToObj(i -> new QueryResultColumn(queryResultColumnsId[i]
                        , queryResultColumnsName[i]
                        , queryResultColumnsPath[i]
                        , queryResultColumnsType[i]
                        , optionalArray ? queryResultColumnsChildNodeName[i] : null))
                .collect(Collectors.toList());
    }

    public static List<ClassIndexParameter> buildIndexParametersList(String[] indices, String[] values) {
        // A length mismatch fails here, before any parameter is built.
        Assert.isTrue(indices.length == values.length);
        return IntStream.range(0, indices.length)
                .mapToObj(i -> new ClassIndexParameter(indices[i], values[i]))
                .collect(Collectors.toList());
    }
}
