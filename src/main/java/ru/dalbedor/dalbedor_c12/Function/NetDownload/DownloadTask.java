/*
 * Runs one HTTP GET and copies the response body to disk in 4096-byte chunks. The constructor
 * starts the task. onPreExecute and onPostExecute update the UI, while doInBackground streams the
 * data and publishes progress only when the whole-number percentage changes. The success flag is
 * set at the end of the background work and read by onPostExecute to choose the toast and to
 * decide whether the file is deleted.
 */
package ru.dalbedor.dalbedor_c12.Function.NetDownload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Скачивание файла прошивки с сервера.
 * <p>
 * Creating the task starts it: url is fetched on a background thread into the file path. While it
 * runs the button is disabled and shows the percentage; the start and the outcome are appended
 * to status as log lines and the outcome is also shown as a toast. A download that fails midway
 * leaves no partial file behind.
 */
public class DownloadTask extends AsyncTask<Void, Integer, String> {
    private static final String LOG_TAG = "DownloadTask";
    private static final String BUTTON_TEXT = "Скачать";

    private final Context context;
    private final TextView status;
    private final Button button;
    private final String url;
    private final String path;
    private boolean success = false;

    public DownloadTask(Context context, TextView status, Button button, String url, String path) {
        this.context = context;
        this.status = status;
        this.button = button;
        this.url = url;
        this.path = path;
        // Every field is assigned before this call because execution starts here. AsyncTask must
        // be started from the UI thread, so the constructor must be called there too. The thread
        // pool lets this task run alongside other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        button.setEnabled(false);
        button.setText("Загрузка...");
        status.append("Скачиваем прошивку: " + url + "\n");
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        File file = new File(path);
        // Set only just before the output file is opened, so a failed connection or a non-200
        // answer never deletes a file already at path.
        boolean written = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // Returns before any file is written; the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Ошибка скачивания: сервер ответил " + connection.getResponseCode();
            }
            // Is -1 when the server sends no length; then no progress is published and the button
            // keeps "Загрузка...".
            long total = connection.getContentLength();
            long received = 0;
            int lastPercent = -1;
            written = true;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    received += count;
                    if (total > 0) {
                        // For example, with total 10000 and 4096 bytes received, the percentage is
                        // 40.
                        int percent = (int) (received * 100 / total);
                        // Publishes at most 101 updates instead of one per chunk.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams, so an error while
            // closing also counts as a failure and removes the file.
            success = true;
            return "Прошивка сохранена: " + path + " (" + received + " байт)";
        } catch (Exception e) {
            Log.d(LOG_TAG, "download failed", e);
            return "Ошибка скачивания: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (written && !success) {
                file.delete();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        button.setText("Загрузка " + values[0] + "%");
    }

    @Override
    protected void onPostExecute(String result) {
        status.append(result + "\n");
        // Restores the idle label whatever progress text was last shown.
        button.setText(BUTTON_TEXT);
        button.setEnabled(true);
        Toast.makeText(context, success ? "Прошивка скачана" : "Не удалось скачать прошивку", Toast.LENGTH_SHORT).show();
    }
}
