package net.velridor.ranso.classes;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.velridor.ranso.interfaces.ITask;

/**
 * Downloads _urlStr into _outputFile. onPreExecute opens the connection and both streams,
 * doInBackground copies the bytes, and onPostExecute closes the streams and reports to task.
 */
public class AsyncFileLoader extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = "AsyncFileLoader";

    private URL _url;
    private URLConnection _urlConnection;
    private InputStream _inputStream;
    private BufferedInputStream _bufferedInputStream;
    private FileOutputStream _fileOutputStream;

    // for load from server
    private String _urlStr;
    /**
     * Both timeouts are in milliseconds, as URLConnection expects.
     */
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;

    // for save to disk
    private File _outputFile;

    // for buffer
    private byte buff[] = new byte[5 * 1024];

    // for status
    private int _totalByte = 0;
    private int _currentByte = 0;
    private ITask task = null;

    public AsyncFileLoader(String urlStr, File outputFile, ITask task)
    {
        _urlStr = urlStr;
        _outputFile = outputFile;
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // If connect() threw, onPreExecute has already cancelled the task and the streams are
        // unset, so this returns before using them; onCancelled then reports the error.
        if (isCancelled())
            return false;

        int len;
        try {
            while ((len = _bufferedInputStream.read(buff)) != -1) {
                _fileOutputStream.write(buff, 0, len);
                _currentByte += len;

                // A cancel during the copy leaves the loop and still returns true, so the partly
                // written file is kept.
                if (isCancelled())
                    break;
            }
        }catch (IOException e)
        {
            Log.d(TAG,"error on read file:" + e.toString());
            // onPostExecute closes the streams only after a success, so they are closed here.
            try
            {
                close();
            }catch (IOException ex)
            {
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPreExecute() {

        // Connecting to the source
        try
        {
            connect();
        }catch (Exception e)
        {
            Log.d(TAG,"error on preExecute:"+e.toString());
            cancel(true);
        }
    }
    @Override
    protected void onPostExecute(Boolean result) {
        if (result)
        {
            // Flush & close stream
            try
            {
                close();
            }catch (IOException e) // IOException
            {
                Log.d(TAG,"error on postExecute:"+e.toString());
            }
            task.Success();
        }
        else
        {
            Log.d(TAG,"result: load error");
            task.Error();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // A cancelled task is finished here rather than in onPostExecute (result is null when it
        // was cancelled before doInBackground ran).
        onPostExecute(Boolean.TRUE.equals(result));
    }

    private void connect() throws IOException {
        // Re-initiate all objects again
        _url = new URL(_urlStr);
        _urlConnection = _url.openConnection();
        _urlConnection.setReadTimeout(TIMEOUT_READ);
        _urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
        _inputStream = _urlConnection.getInputStream();
        _bufferedInputStream = new BufferedInputStream(_inputStream, 5 * 1024);
        _fileOutputStream = new FileOutputStream(_outputFile);

        // getContentLength gives -1 when the server sends no length, and getLoadedBytePercent then
        // stays at 0.
        _totalByte = _urlConnection.getContentLength();
        _currentByte = 0;
    }

    private void close() throws IOException {
        _fileOutputStream.flush();
        _fileOutputStream.close();
        _bufferedInputStream.close();
    }

    public int getLoadedBytePercent()
    {
        if (_totalByte <= 0)
            return 0;

        // The cast to long stops _currentByte*100 overflowing int past about 21 MB. For example,
        // 3,000,000 of 12,000,000 bytes gives 25.
        return (int) Math.floor((long) _currentByte*100/_totalByte);
    }
}
