/*
 * Turns payloads and templates into strings for process reporting. Objects become display text,
 * with JSON as the default form. Reference ids are rendered from a JSON payload through a Mustache
 * key expression. Property templates are resolved against a Spring Environment. JSON parsing uses
 * the shared ObjectMapper, and Mustache rendering uses either the shared factory or a per-call
 * factory with ${ } delimiters.
 */
package de.mivalio.process.reporting.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mustachejava.Code;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.core.env.Environment;

public class ProcessReportingUtil {

    private static final ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper();

    private static final MustacheFactory mustacheFactory = new DefaultMustacheFactory();

    public static String writeValueAsString(Object object) {

        if (Objects.isNull(object)) {
            return null;
        }

        if (object instanceof String) {

            return (String) object;
        }

        // Raw bytes are summarised by size instead of serialised, e.g. 2048 bytes give "Binary [ 2
        // KB ]".
        if (object instanceof byte[]) {

            int length = ((byte[]) object).length;

            return "Binary [ " + FileUtils.byteCountToDisplaySize(length) + " ]";
        }

        try {

            return objectMapper.writeValueAsString(object);

        } catch (JsonProcessingException e) {

            // When the mapper cannot serialise the object, its toString is used, so this method
            // does not throw JsonProcessingException.
            return object.toString();
        }
    }

    public static String getReferenceId(String payload, String keyExpression) {

        if (StringUtils.isEmpty(payload)) {

            return null;
        }

        if (StringUtils.isEmpty(keyExpression)) {

            return null;
        }

        Object context;

        try {

            // A top-level JSON array has no keys, so it is wrapped under "items" and the
            // expression can reach it with {{#items}}...{{/items}}.
            if (payload.startsWith("[")) {

                List<?> inputs = objectMapper.readValue(payload, List.class);

                context = Collections.singletonMap("items", inputs);

            } else {

                context = objectMapper.readValue(payload, Map.class);
            }

        } catch (Exception e) {

            // Any parse failure, including a payload that is neither an array nor an object, is
            // rethrown unchecked.
            throw new IllegalArgumentException(e);
        }

        Mustache mustache = mustacheFactory.compile(new StringReader(keyExpression), keyExpression);

        // Trimming drops the whitespace that section tags and line breaks in the expression leave
        // behind.
        return mustache.execute(new StringWriter(), context).toString().trim();
    }

    public static String getExceptionMessage(Exception exception) {

        if (Objects.isNull(exception)) {
            return null;
        }

        return ExceptionUtils.getStackTrace(exception);
    }

    public static String compileExpression(String template, Environment environment) {

        MustacheFactory mustacheFactory = createCustomMustacheFactory(new String[]{"${", "}"});

        Set<String> keys = getKeys(template, mustacheFactory);

        // Each key must exist in the environment, because getRequiredProperty throws for a missing
        // one; e.g. "${host}:${port}" needs both host and port.
        Map<String, Object> context = keys.stream()
                .collect(Collectors.toMap(it -> it, environment::getRequiredProperty));

        return compileExpression(template, context, mustacheFactory);
    }

    private static MustacheFactory createCustomMustacheFactory(String[] delimiters) {
        String first = delimiters[0];
        String last = delimiters[1];

        return new DefaultMustacheFactory() {

            @Override
            public Mustache compile(Reader reader, String file, String startDelimiter, String endDelimiter) {

                // The delimiters passed by the caller are replaced by the fixed pair, so every
                // template compiled through this factory uses that pair as tags.
                return super.compile(reader, file, first, last);
            }
        };
    }

    private static String compileExpression(String template, Map<String, Object> context, MustacheFactory mustacheFactory) {

        Mustache mustache = mustacheFactory.compile(new StringReader(template), template);

        return mustache.execute(new StringWriter(), context).toString();
    }

    private static Set<String> getKeys(String template, MustacheFactory mustacheFactory) {

        Mustache mustache = mustacheFactory.compile(new StringReader(template), template);

        Code[] codes = mustache.getCodes();

        // Codes whose names are blank or null are dropped, and the Set removes repeated keys
        // before toMap, which would otherwise throw on duplicates.
        return Stream.of(codes)
                .map(Code::getName)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
