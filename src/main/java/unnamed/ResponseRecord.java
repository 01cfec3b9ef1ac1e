/*
 * Parses a response of the form header:name, where the header holds at least six pipe-separated
 * fields, into public fields. toString joins the six header fields back with pipes and leaves out
 * name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

class ResponseRecord {
    public int id;
    public int status;
    public String host;
    public String token;
    public String payload;
    public long timestamp;
    public String name;

    public static ResponseRecord parse(String data) {
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(data);
        Iterator<String> it = splitter.iterator();
        if (!it.hasNext()) {
            throw new IllegalArgumentException("Blank response.");
        }
        String header = it.next();
        // Text after a second colon is ignored, and a missing name becomes an empty string.
        String post = it.hasNext() ? it.next() : "";
        String[] fields = TextUtils.split(header, Pattern.quote("|"));
        // Fields past the sixth are ignored. A non-numeric id, status or timestamp throws
        // NumberFormatException.
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }
        ResponseRecord record = new ResponseRecord();
        record.name = post;
        record.id = Integer.parseInt(fields[0]);
        record.status = Integer.parseInt(fields[1]);
        record.host = fields[2];
        record.token = fields[3];
        record.payload = fields[4];
        record.timestamp = Long.parseLong(fields[5]);
        return record;
    }

    @Override
    public String toString() {
        return TextUtils.join("|", new Object[]{id, status, host, token, payload, timestamp});
    }
}
