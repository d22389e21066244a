/*
 * Runs one HTTP request off the UI thread and hands the outcome to a callback on the UI thread.
 * Callers pass five positional arguments to execute. doInBackground sends the request and packs
 * the status and body into an APIResult. onPostExecute reports failures, then runs the callback
 * that doInBackground saved in a field.
 */
package com.lanrilin.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanrilin.LanriLinApplication;
import com.lanrilin.lanrilin.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Background task to run an HTTP request (GET, POST, PUT, DELETE)
 * @private
 */
class APIAsyncRequest extends AsyncTask<Object, Void, APIResult> {
    /**
     * Values for the first execute argument; doInBackground picks its send branch by them.
     */
    public static final int TYPE_GET = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_PUT = 2;
    public static final int TYPE_DELETE = 3;

    private HttpClient client;
    /**
     * Set in doInBackground and read in onPostExecute, carrying the callback across the two
     * phases.
     */
    private RequestRunnable cb;

    @Override
    protected void onPostExecute(APIResult result) {
        // Failures also get a short toast: the server's body text, or the network_error string
        // when no status was received (NO_ANSWER).
        if (!result.ok()) {
            Log.e("Client", result.getStatusCode()+": "+result.getResponse());
            Context ctx = LanriLinApplication.getAppContext();
            if (ctx != null) {
                Toast.makeText(
                        ctx, 
                        (result.getStatusCode() != APIResult.NO_ANSWER ? result.getResponse() : ctx.getString(R.string.network_error)),
                        Toast.LENGTH_SHORT)
                    .show();
            }
        }
        Log.v("Client", result.getStatusCode()+": "+result.getResponse());
        // The callback receives the result before it runs, on failure too, so it must check the
        // result itself.
        cb.setResult(result);
        cb.run();
    }

    @Override
    protected APIResult doInBackground(Object... params) {
        // Arguments are positional: 0 type, 1 request, 2 HttpParams, 3 callback, 4 progress dialog
        // (may be null).
        client = new DefaultHttpClient((HttpParams)params[2]);
        HttpResponse response = null;
        int type = (Integer)params[0];
        HttpRequestBase request = (HttpRequestBase)params[1];
        cb = (RequestRunnable)params[3];
        ProgressDialog progress = (ProgressDialog)params[4];

        // These defaults stand if execution throws, so a dropped connection yields a result of
        // (NO_ANSWER, "{}").
        String content = "{}";
        int statusCode = APIResult.NO_ANSWER;

        Log.v("Client", request.getMethod()+" "+request.getURI());

        try {
            switch (type) {
                // Any type other than POST, PUT or DELETE is sent through the GET branch.
                default :    
                    response = client.execute((HttpGet)params[1]);
                    break;
                case TYPE_POST :
                    // The request body is logged before the request is sent.
                    Log.v("Client", EntityUtils.toString(((HttpPost)params[1]).getEntity()));
                    response = client.execute((HttpPost)params[1]);
                    break;
                case TYPE_PUT :
                    Log.v("Client", EntityUtils.toString(((HttpPut)params[1]).getEntity()));
                    response = client.execute((HttpPut)params[1]);
                    break;
                case TYPE_DELETE :
                    response = client.execute((HttpDelete)params[1]);
                    break;
            }
            if (response != null) {
                statusCode = response.getStatusLine().getStatusCode();
                if (response.getEntity() != null) {
                    content = streamToString(response.getEntity().getContent());
                    // The body is fully read into a string before the entity is consumed and the
                    // request aborted to release the connection.
                    response.getEntity().consumeContent();
                }
            }
            
            ((HttpRequestBase)params[1]).abort();
        } catch (ClientProtocolException e) {
            ((HttpRequestBase)params[1]).abort();
            e.printStackTrace();
        } catch (IOException e) {
            ((HttpRequestBase)params[1]).abort();
            e.printStackTrace();
        }

        // Reached on every path, including after a caught exception, so the dialog is dismissed
        // either way.
        if (progress != null)
            progress.dismiss();

        return new APIResult(statusCode, content);
    }


    /**
     * Helper to convert an InputStream to a string.
     * @param   is InputStream    stream to be read
     * @return  String  the stream as a string
     */
    private static String streamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
