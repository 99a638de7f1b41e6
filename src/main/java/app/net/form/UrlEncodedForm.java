package app.net.form;

import com.elvalio.http.Header;
import com.elvalio.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.net.entity.AbstractEntity;

/**
 * Form fields as an application/x-www-form-urlencoded body.
 */
public final class UrlEncodedForm extends AbstractEntity {

    public final byte[] content;

    public UrlEncodedForm(List<BasicNameValuePair> fields, String charset) throws UnsupportedEncodingException {
        String cs = charset != null ? charset : "ISO-8859-1";
        StringBuilder sb = new StringBuilder();
        for (BasicNameValuePair field : fields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(field.name, cs));
            if (field.value != null) {
                sb.append('=').append(URLEncoder.encode(field.value, cs));
            }
        }
        content = sb.toString().getBytes(cs);
        contentType = new Header("Content-Type", "application/x-www-form-urlencoded; charset=" + cs);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(content);
        outputStream.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
