/*
 * Builds one multipart/form-data POST body by streaming each part straight into an
 * HttpURLConnection's output stream, then reads the reply as text lines. The constructor sets up
 * and opens the connection, addFormField and addFilePart each add a part that opens with the
 * shared boundary, and finish adds the closing boundary and reads the response. Calls must come in
 * this order: the constructor, any number of parts in the order they should appear, then finish
 * once; nothing can be added after finish closes the stream.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends form fields and files to a URL as one multipart/form-data POST and returns the reply, a
 * line per entry.
 */
public final class MultipartUpload
{
    /**
     * Multipart headers and boundary lines are separated by CRLF, not a bare newline.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    public MultipartUpload(String requestUrl) throws IOException
    {
        // The boundary is the current time in hex after four dashes; each part below opens with
        // "--" plus this value.
        boundary = "----" + Long.toHexString(System.currentTimeMillis());
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream opens the connection, so every request property has to be set
        // above this line.
        outputStream = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException
    {
        // A field is a boundary line, its headers, an empty line (the doubled LINE_FEED) and then
        // the value.
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=UTF-8" + LINE_FEED + LINE_FEED);
        write(value + LINE_FEED);
    }

    public void addFilePart(File uploadFile) throws IOException
    {
        write("--" + boundary + LINE_FEED);
        // Every file goes under the field name "file", with only the file's own name, not its
        // path, as the filename.
        write("Content-Disposition: form-data; name=\"file\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED);
        write("Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        Files.copy(uploadFile.toPath(), outputStream);
        write(LINE_FEED);
    }

    /**
     * Ends the request and reads the whole reply; an error status throws IOException.
     */
    public List<String> finish() throws IOException
    {
        // The boundary with two trailing dashes ends the body, and closing the stream afterwards
        // completes the request.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        List<String> response = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            response.add(line);
        }
        reader.close();
        connection.disconnect();
        return response;
    }

    private void write(String text) throws IOException
    {
        outputStream.write(text.getBytes("UTF-8"));
    }
}
