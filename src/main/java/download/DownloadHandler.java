/*
 * Has two roles. The instance made with the activity alone is the browser's download listener: it
 * picks the target file and starts a new thread on a second instance that holds the URL and the
 * file. That instance's run creates the folder, downloads and posts the result text to the
 * activity's handler.
 */
package download;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import java.io.File;

import app.net.HttpDownload;

import com.cyratia.activity.WebViewActivity;

import support.UiPostRunnable;

/**
 * A download link in the browser: the file is fetched on its own thread, tracks (.trk) into the
 * app's Courses folder, anything else into "download"; the browser shows where it went.
 */
public final class DownloadHandler implements DownloadListener, Runnable {

    public final WebViewActivity activity;
    public final String url;
    public final File file;

    public DownloadHandler(WebViewActivity activity) {
        this(activity, null, null);
    }

    public DownloadHandler(WebViewActivity activity, String url, File file) {
        this.activity = activity;
        this.url = url;
        this.file = file;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Example: a guessed name "route.trk" goes to Courses/route.trk under the app's files
        // directory, and "report.pdf" to download/report.pdf.
        File folder = new File(activity.getFilesDir(), name.endsWith(".trk") ? "Courses" : "download");
        new Thread(new DownloadHandler(activity, url, new File(folder, name))).start();
    }

    @Override
    public final void run() {
        // Creates the target folder on first use; an existing folder is left as it is.
        file.getParentFile().mkdirs();
        HttpDownload download = new HttpDownload(url, 20000);
        String text = download.download(file) ? "Saved: " + file.getPath() : "Error: " + download.errorMessage;
        // UiPostRunnable kind 13 carries the saved path or the error text to the activity on the
        // UI thread.
        activity.handler.post(new UiPostRunnable(activity, text, 13));
    }
}
