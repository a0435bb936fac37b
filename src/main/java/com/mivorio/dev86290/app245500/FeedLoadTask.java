/*
 * Fetches a feed URL on a background thread and walks its XML with a pull parser. Each item
 * becomes one row of an in-memory MatrixCursor laid out as RSSActivityBase.COLUMNS. The cursor is
 * returned even after a network or parse failure, so onPostExecute hands the activity whatever
 * rows were completed, possibly none. Each item's image and thumbnail URLs are chosen from several
 * tags, with fallbacks between them.
 */
package com.mivorio.dev86290.app245500;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads and parses the RSS feed off the main thread and hands the entries to the activity.
 * A feed that cannot be read gives an empty cursor.
 */
final class FeedLoadTask extends AsyncTask<String, Void, Cursor> {
    private static final String TAG = "FeedLoadTask";
    /**
     * Captures the first src value of an img tag, in single or double quotes and in any letter
     * case. For example, <IMG alt="" src='a.jpg'> gives a.jpg.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    final RSSActivityBase activity;

    FeedLoadTask(RSSActivityBase activity) {
        this.activity = activity;
    }

    @Override
    protected final Cursor doInBackground(String... urls) {
        // A row is added only when an item closes, so a failure partway through keeps every item
        // already finished.
        MatrixCursor cursor = new MatrixCursor(RSSActivityBase.COLUMNS);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Both timeouts are 15 seconds. A stalled server ends in a SocketTimeoutException,
            // which the IOException catch logs.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                parse(in, cursor);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not load feed " + urls[0], e);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Could not parse feed " + urls[0], e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return cursor;
    }

    @Override
    protected final void onPostExecute(Cursor cursor) {
        this.activity.showEntries(cursor);
    }

    /**
     * Adds a row for every item: title, link, description, the photo (media:content,
     * enclosure, or the first img in the description) and its thumbnail (media:thumbnail, else the
     * photo).
     */
    private static void parse(InputStream in, MatrixCursor cursor) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed names such as media:content come through whole, which the
        // name checks below rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the document itself.
        parser.setInput(in, null);

        boolean inItem = false;
        String title = null, link = null, description = null, image = null, thumbnail = null;
        int id = 0;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    inItem = true;
                    // All fields are cleared at each item's start, so no value carries over from
                    // one item to the next.
                    title = link = description = image = thumbnail = null;
                } else if (!inItem) {
                    // Tags outside an item, such as the channel's own title and link, are skipped.
                    continue;
                } else if ("title".equals(name)) {
                    title = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    link = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    description = parser.nextText().trim();
                } else if ("media:content".equals(name) && image == null) {
                    image = parser.getAttributeValue(null, "url");
                } else if ("enclosure".equals(name) && image == null) {
                    String type = parser.getAttributeValue(null, "type");
                    if (type == null || type.startsWith("image/")) {
                        image = parser.getAttributeValue(null, "url");
                    }
                } else if ("media:thumbnail".equals(name) && thumbnail == null) {
                    thumbnail = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                inItem = false;
                if (image == null && description != null) {
                    Matcher matcher = IMG_SRC.matcher(description);
                    if (matcher.find()) {
                        // For example, a.jpg?w=1&amp;h=2 becomes a.jpg?w=1&h=2.
                        image = matcher.group(1).replace("&amp;", "&");
                    }
                }
                // The photo falls back in this order: media:content or enclosure, then the
                // description's first img, then the thumbnail. The thumbnail then falls back to
                // the photo, so the two end up both null or both set.
                if (image == null) {
                    image = thumbnail;
                }
                if (thumbnail == null) {
                    thumbnail = image;
                }
                // ids run 0, 1, 2 and on in feed order.
                cursor.addRow(new Object[] { id++, title, link, description, image, thumbnail });
            }
        }
    }
}
