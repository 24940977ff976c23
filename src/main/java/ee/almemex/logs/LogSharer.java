/*
 * Dumps the device log to a timestamped text file in the temporary images directory and offers it
 * as an email attachment through a chooser. The subject combines device info with the same
 * timestamp. A toast reports a failed log dump or the absence of an email app.
 */
package ee.almemex.logs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ee.almemex.R;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.StoragePaths;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogSharer {

    public static void shareLogs(Context context) {
        long currentTime = System.currentTimeMillis();
        String logPath = StoragePaths.getTemporaryImagesDir(context) + "logs" + currentTime + ".txt";
        try {
            // exec returns without waiting for logcat; -d dumps the current buffer and exits, and
            // -f names the output file.
            Runtime.getRuntime().exec("logcat -d -v time -f" + logPath);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Getting logs failed", Toast.LENGTH_LONG).show();
        }

        // Formats the same currentTime used in the file name, so the subject and file share one
        // timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String subject = "logs - " + DeviceUtils.getDeviceInfo(context) + " - " + format.format(currentTime);
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        // Lets the receiving app open the attached URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(DeviceUtils.getFileUriForPath(context, logPath));
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            // The chooser lets the user pick the sending app; with none available,
            // ActivityNotFoundException leads to the toast below.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_email)));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
        }
    }

}
