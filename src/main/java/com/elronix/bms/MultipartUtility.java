/*
 * Builds one multipart/form-data POST and streams it straight into an HttpURLConnection. The
 * constructor opens the connection and its output stream. Each add call writes one complete part,
 * framed by a per-instance boundary. finish writes the closing boundary, reads the status and
 * disconnects. Calls must come in that order: parts go out as they are added, and the stream is
 * closed in finish.
 */
package com.elronix.bms;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends one multipart/form-data POST: a JSON part, then any file parts. finish() sends the request
 * and throws an IOException for an answer outside 2xx.
 */
class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    /**
     * Random for each instance, so part content is unlikely to contain the separator. The same
     * value goes into the Content-Type header and into every delimiter line.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    MultipartUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so every request property has to be set above this
        // line.
        outputStream = connection.getOutputStream();
    }

    /**
     * Each part is written as a delimiter line, the disposition and type headers, a blank line,
     * the raw bytes and a CRLF. The next delimiter, or the closing one, follows directly.
     */
    private void writePart(String disposition, String contentType, byte[] content) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; " + disposition + LINE_FEED
                + "Content-Type: " + contentType + LINE_FEED + LINE_FEED);
        outputStream.write(content);
        write(LINE_FEED);
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }

    void addJSON(JSONObject json) throws IOException {
        writePart("name=\"json\"", "application/json; charset=" + charset, json.toString().getBytes(charset));
    }

    void addFilePart(String fileName, byte[] content) throws IOException {
        // Every file part is labelled image/png, whatever the bytes are.
        writePart("name=\"file\"; filename=\"" + fileName + "\"", "image/png", content);
    }

    void finish() throws IOException {
        try {
            // The trailing "--" marks the last boundary. Closing the stream before getResponseCode
            // ends the body.
            write("--" + boundary + "--" + LINE_FEED);
            outputStream.close();
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Server answered " + status);
            }
        } finally {
            // Runs on the error path too, so a non-2xx status or a failed write still releases the
            // connection.
            connection.disconnect();
        }
    }
}
