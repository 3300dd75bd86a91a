/*
 * Sends a multipart/form-data POST over HttpURLConnection. post opens the connection with a random
 * UUID boundary and writes each non-empty file part, then each non-empty text field, then the
 * closing boundary. It reads the body only on HTTP 200. The outcome is kept in responseCode, and
 * post returns the response text or an empty string.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartUploader {

  /**
   * Byte pieces of the multipart framing, encoded with the platform default charset, the same
   * charset used for the names and values written between them.
   */
  private static final byte[] SEMICOLON_SPACE = "; ".getBytes();
  private static final byte[] CRLF = "\r\n".getBytes();
  private static final byte[] DASHES = "--".getBytes();
  private static final byte[] QUOTE = "\"".getBytes();
  private static final byte[] CONTENT_DISPOSITION =
      "Content-Disposition: form-data; name=\"".getBytes();
  private static final byte[] CONTENT_TYPE_OCTET = "Content-Type: application/octet-stream".getBytes();
  private static final byte[] FILENAME_PARAM = "filename=".getBytes();

  /**
   * -1 before any request. After post it holds the HTTP status, or -7 if anything in post threw.
   */
  protected int responseCode = -1;

  /**
   * Each file part is written as --boundary CRLF, then Content-Disposition: form-data; name="f";
   * filename="a.jpg" CRLF, then Content-Type: application/octet-stream CRLF CRLF, then the bytes,
   * then CRLF. Missing or zero-length files are left out.
   */
  private void writeFileParts(BufferedOutputStream bos, byte[] boundaryBytes, List<UploadRequest.UploadFile> files)
      throws Exception {
    if (files == null || files.size() <= 0) {
      return;
    }

    for (UploadRequest.UploadFile uploadFile : files) {
      File file = uploadFile.file;
      if (file != null && file.exists() && file.length() > 0) {
        bos.write(DASHES);
        bos.write(boundaryBytes);
        bos.write(CRLF);
        bos.write(CONTENT_DISPOSITION);
        bos.write(uploadFile.fieldName.getBytes());
        bos.write(QUOTE);
        bos.write(SEMICOLON_SPACE);
        bos.write(FILENAME_PARAM);
        bos.write(QUOTE);
        bos.write(uploadFile.fileName.getBytes());
        bos.write(QUOTE);
        bos.write(CRLF);
        bos.write(CONTENT_TYPE_OCTET);
        bos.write(CRLF);
        bos.write(CRLF);

        // A read error is logged and not rethrown. The part is still ended with CRLF, so it
        // carries whatever bytes were copied before the error.
        try (FileInputStream fis = new FileInputStream(file)) {
          byte[] buff = new byte[4 * 1024];
          int i;
          while ((i = fis.read(buff)) != -1) {
            bos.write(buff, 0, i);
          }
        } catch (Exception ex) {
          Logger.error("ssp_sdk", "ssp_multi_post", ex);
        }

        bos.write(CRLF);
        bos.flush();
      }
    }
  }

  /**
   * Text parts come after the files and use the same framing without filename or Content-Type.
   * Fields with null or empty values are left out, and the rest follow the map's iteration order.
   */
  private void writeFormFields(BufferedOutputStream bos, byte[] boundaryBytes, Map<String, String> formFields)
      throws Exception {
    if (formFields == null || formFields.size() <= 0) {
      return;
    }
    for (String field : formFields.keySet()) {
      String value = formFields.get(field);
      if (value == null || value.length() == 0) {
        continue;
      }
      bos.write(DASHES);
      bos.write(boundaryBytes);
      bos.write(CRLF);
      bos.write(CONTENT_DISPOSITION);
      bos.write(field.getBytes());
      bos.write(QUOTE);
      bos.write(CRLF);
      bos.write(CRLF);
      bos.write(value.getBytes());
      bos.write(CRLF);
      bos.flush();
    }
  }

  public String post(String requestUrl, UploadRequest request) {
    String result = "";
    BufferedOutputStream buff = null;
    OutputStream out = null;
    InputStream in = null;
    try {
      // A fresh boundary is made for each request, and it must match in the header and in every
      // part.
      String boundary = UUID.randomUUID().toString();
      byte[] boundaryBytes = boundary.getBytes();

      URL url = new URL(requestUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setConnectTimeout(10 * 1000);
      conn.setRequestProperty("Host", url.getHost());
      conn.setRequestProperty("User-Agent", DeviceInfo.getInstance().getUserAgent());
      conn.setRequestProperty("connection", "Keep-Alive");
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      out = conn.getOutputStream();
      buff = new BufferedOutputStream(out);

      writeFileParts(buff, boundaryBytes, request.getFiles());
      writeFormFields(buff, boundaryBytes, request.getFormFields());

      // The closing delimiter --boundary-- ends the body and marks the last part as complete.
      buff.write(DASHES);
      buff.write(boundaryBytes);
      buff.write(DASHES);
      buff.write(CRLF);

      buff.flush();

      // getResponseCode sends the buffered body and waits for the reply.
      responseCode = conn.getResponseCode();
      if (HttpURLConnection.HTTP_OK == responseCode) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        byte[] buf = new byte[1024];
        in = conn.getInputStream();
        while ((len = in.read(buf)) != -1) {
          bos.write(buf, 0, len);
        }
        // Decoded with the platform default charset. For any status other than 200, result stays
        // empty.
        result = bos.toString();
        conn.disconnect();
      }
    } catch (Exception ex) {
      // Any failure lands here, from a bad URL to a write error or a read error.
      responseCode = -7;
      Logger.error("ssp_sdk", "ssp_multi_post", ex);
    } finally {
      // The buffered stream wraps out, so closing it closes out as well; the later out.close is a
      // second close of the same stream.
      if (buff != null) {
        try {
          buff.close();
        } catch (IOException e) {
          Logger.error("ssp_sdk", "ssp_multi_post", e);
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          Logger.error("ssp_sdk", "ssp_multi_post", e);
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Logger.error("ssp_sdk", "ssp_multi_post", e);
        }
      }
    }

    return result;
  }
}
