/*
 * Writes a ride's points as a GPX 1.1 track into a gpx folder under the app cache, one file per
 * ride id, then builds a share chooser for it. The writer is closed by try-with-resources before
 * the content URI is made, so whatever app receives the intent reads a finished file.
 */
package fr.bravetia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a ride as a GPX 1.1 file in the cache folder that res/xml/file_paths shares, and returns
 * the chooser intent that sends it.
 */
public final class GpxExporter {
    private GpxExporter() {}

    public static Intent share(Context context, Ride ride, List<TrackPoint> points) throws IOException {
        File folder = new File(context.getCacheDir(), "gpx");
        // An existing folder passes the isDirectory check. If creation fails, the method throws
        // before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("dossier " + folder + " impossible à créer");
        // The name depends only on ride.id, so exporting the same ride again overwrites the
        // earlier file.
        File file = new File(folder, "sortie-" + ride.id + ".gpx");
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers. UTC makes the literal Z correct; for example, timeMs 0 prints
        // 1970-01-01T00:00:00Z.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Cyclivio\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            out.write(" <trk>\n  <name>" + escape(ride.name) + "</name>\n  <trkseg>\n");
            for (TrackPoint p : points) {
                // Locale.US keeps '.' as the decimal separator, where a French default would write
                // commas. For example, latitude 45.85 becomes 45.8500000. Points are written in
                // list order, and an empty list leaves an empty trkseg.
                out.write(String.format(Locale.US, "   <trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                        p.latitude, p.longitude, p.altitude, time.format(new Date(p.timeMs))));
            }
            out.write("  </trkseg>\n </trk>\n</gpx>\n");
        }
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The read-URI grant lets the chosen receiving app open the content URI.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, ride.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(send, "Exporter en GPX");
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again:
     * A<B & C becomes A&lt;B &amp; C. text must be non-null.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
