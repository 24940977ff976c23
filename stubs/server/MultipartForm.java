package server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the replacement server (see {@link ReplacementServer}): reads a multipart/form-data
 * body. Text parts carry URL-encoded names and values (as the app's form encoding writes them);
 * {@link #fields()} gives them decoded, in order.
 */
final class MultipartForm {

    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static MultipartForm parse(String contentType, byte[] body) {
        MultipartForm form = new MultipartForm();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new IllegalArgumentException("multipart/form-data expected");
        }
        Matcher boundaryMatch = BOUNDARY.matcher(contentType);
        if (!boundaryMatch.find()) {
            throw new IllegalArgumentException("multipart boundary missing");
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineBreak(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the line break before the next delimiter belongs to it
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            form.readPart(body, start, end);
            position = next;
        }
        return form;
    }

    private void readPart(byte[] body, int start, int end) {
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, separator, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                Matcher nameMatch = NAME.matcher(line);
                if (nameMatch.find()) {
                    name = nameMatch.group(1);
                }
                Matcher filenameMatch = FILENAME.matcher(line);
                if (filenameMatch.find()) {
                    filename = filenameMatch.group(1);
                }
            }
        }
        int dataStart = headerEnd + separator.length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(body, dataStart, Math.max(0, end - dataStart));
        if (name != null) {
            parts.add(new Part(name, filename, data.toByteArray()));
        }
    }

    /** Text parts as decoded [name, value] pairs, in order. */
    List<String[]> fields() {
        List<String[]> fields = new ArrayList<>();
        for (Part part : parts) {
            if (part.filename == null) {
                fields.add(new String[]{decode(part.name), decode(new String(part.data, StandardCharsets.UTF_8))});
            }
        }
        return fields;
    }

    Part file(String name) {
        for (Part part : parts) {
            if (part.filename != null && part.name.equals(name)) {
                return part;
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static int skipLineBreak(byte[] body, int index) {
        if (index + 1 < body.length && body[index] == '\r' && body[index + 1] == '\n') {
            return index + 2;
        }
        return index;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
