package com.lanrilin.client;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 * Base client utility for LanriLinAPI
 */
public abstract class BaseClient {
  protected HttpParams httpParams;
  protected RequestCredentials credentials;
  protected Map<String, String> headers;
  /**
   * Handed to every request, which dismisses it when the response arrives. May be null.
   */
  protected ProgressDialog progress;
  protected Activity ctx;
  /**
   * When false, showProgress only closes any current dialog and opens none.
   */
  private boolean showProgress = true;

  /**
   * Returns the progress dialog, creating it if needed.
   * @return  {@link ProgressDialog}
   */
  public ProgressDialog getProgress() {
      // Created lazily on ctx, so ctx must be set before the first call.
      if (progress == null) {
          progress = new ProgressDialog(ctx);
      }
      return progress;
  }
  /**
   * Sets whether progress should be displayed.
   * @param   sp  {@link Boolean} show progress
   */
  public void setShowProgress(boolean sp) {
      this.showProgress = sp;
  }

  /**
   * Sends an HTTP POST request to {@code url}
   * @param url URL to send request to
   * @param cb a callback to execute when the response is received
   */
  protected void post(String url, RequestRunnable cb) {
      // Sends an empty form body.
      post(url, new HashMap<String, String>(), cb);
  }

  /**
   * Sends an HTTP GET request to {@code url}
   * @param url URL to send request to
   * @param cb a callback to execute when the response is received
   */
  protected void get(String url, RequestRunnable cb) {
      get(url, new HashMap<String, String>(), cb);
  }

  /**
   * Sends an HTTP PUT request to {@code url}
   * @param   url URL to send request to
   * @param   cb  callback to execute when the response is received
   */
  protected void put(String url, RequestRunnable cb) {
      // Sends an empty form body.
      put(url, new HashMap<String, String>(), cb);
  }

  /**
   * Sends a POST request to the specified URL.
   * @param   url Url for request
   * @param   params  Request paramaters
   * @param   cb  The RequestRunnable callback
   */
      protected void post(String url, Map<String, String> params, Runnable cb) {
          // The callback is typed Runnable, but APIAsyncRequest casts it to RequestRunnable, so
          // callers must pass one.
          try {
            HttpPost request = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // Form pairs follow the map's key order. UrlEncodedFormEntity encodes names and
            // values.
            for (String name : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(name, params.get(name)));
            }

            // Called before the request is queued so the custom headers and Authorization go out
            // with it.
            addHeaders(request);
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // The order of this array must match what doInBackground reads: type, request, params,
            // callback, progress.
            new APIAsyncRequest().execute(new Object[] {
                APIAsyncRequest.TYPE_POST,
                request,
                httpParams,
                cb,
                progress
            });
          } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
          } 
      }

      /**
       * Custom headers are set first, so Authorization from credentials replaces a custom header
       * of the same name. Only post and postJSON call this.
       */
      private void addHeaders(HttpRequest request) {
          // add our custom headers
          if (this.headers != null) {
              for (String h : this.headers.keySet()) {
                  request.setHeader(h, this.headers.get(h));
              }
          }
          // Without credentials the request is sent with no Authorization header.
          if (this.credentials != null) {
              request.setHeader("Authorization", this.credentials.getHeaderString());
          }
      }
      /**
       * Sends a POST request to the specified URL.
       * @param   url Url for request
       * @param   json    json body of the request
       * @param   cb  The RequestRunnable callback
       */
      protected void postJSON(String url, String json, Runnable cb) {
          try {
              HttpPost request = new HttpPost(url);
              request.setEntity(new StringEntity(json));

              addHeaders(request);

              new APIAsyncRequest().execute(new Object[] {
                  APIAsyncRequest.TYPE_POST,
                  request,
                  httpParams,
                  cb,
                  progress
              });

          } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
          }
      }
      /**
       * Sends a GET request to the specified URL.
       * @param   url Url for request
       * @param   params  Request paramaters
       * @param   cb  The RequestRunnable callback
       */
      protected void get(String url, Map<String, String> params, Runnable cb) {
          // Pairs are joined without encoding, so names and values must already be URL-safe.
          // Example: {a=1, b=2} gives "url?a=1&b=2", and an empty map gives "url?".
          String s = url + '?';
          // f marks the first pair so '&' goes only between pairs.
          boolean f = true;
          for (String name : params.keySet()) {
              if (!f) s += '&';
              else f = false;
              s += name + '=' + params.get(name);
          }
          HttpGet request = new HttpGet(s);

          if (credentials != null) {
              request.setHeader("Authorization", this.credentials.getHeaderString());
          }

          new APIAsyncRequest().execute(new Object[] {
            APIAsyncRequest.TYPE_GET,
            request,
            httpParams,
            cb,
            progress
          });
      }

      /**
       * Sends a DELETE request to the specified URL.
       * @param   url Url for the request
       * @param   cb  The RequestRunnable callback
       */
    protected void delete(String url, Runnable cb) {
      // Sends no body and only the Authorization header.
      HttpDelete request = new HttpDelete(url);
      if (this.credentials != null) {
          request.setHeader("Authorization", this.credentials.getHeaderString());
      }
      new APIAsyncRequest().execute(new Object[] {
          APIAsyncRequest.TYPE_DELETE,
          request,
          httpParams,
          cb,
          progress
      }); 
    }

    /**
     * Sends a PUT request to the specified URL.  
     * @param   url Url for the request
     * @param   params  Request paramaters
     * @param   cb  The RequestRunnable callback
     */
    protected void put(String url, Map<String, String> params, Runnable cb) {
        try {
              // Only Authorization is set here; custom headers are not added to PUTs.
              HttpPut request = new HttpPut(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (String name : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(name, params.get(name)));
            }

            if (this.credentials != null) {
              request.setHeader("Authorization", this.credentials.getHeaderString());
          }
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            new APIAsyncRequest().execute(new Object[] {
                APIAsyncRequest.TYPE_PUT,
                request,
                httpParams,
                cb,
                progress
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a PUT request to the specified URL.
     * @param   url Url for request
     * @param   json    body of the request
     * @param   cb    The RequestRunnable callback
     */
    protected void putJSON(String url, String json, Runnable cb) {
        try {
              HttpPut request = new HttpPut(url);
            request.setEntity(new StringEntity(json));

            if (this.credentials != null) {
              request.setHeader("Authorization", this.credentials.getHeaderString());
          }

            new APIAsyncRequest().execute(new Object[] {
                APIAsyncRequest.TYPE_PUT,
                request,
                httpParams,
                cb,
                progress
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets Client endpoint, defined by sub-class
     */
  protected abstract String getEndpoint();

  /**
    * Shows a request ProgressDialog.
    * @param   title   The title of the dialog.
    * @param   message The message of the dialog.
    */
    public void showProgress(String title, String message) {
      // Any open dialog is closed first, even when progress is off, so at most one is shown.
      if (progress != null) {
          progress.dismiss();
      }

      if (this.showProgress) {
          // Replaces the dialog that later requests pass to APIAsyncRequest for dismissal.
          progress = new ProgressDialog(this.ctx);
          progress.setTitle(title);
          progress.setMessage(message);
          progress.show();
      }
  }

  /**
   * Builds a URL from the specified path elements.
   * @param   pathElts    Path elements to be appended to endpoint
   */
  protected String buildUrl(String[] pathElts) {
    // Example: endpoint "api" with {"user", "5"} gives "api/user/5". An endpoint ending in "/"
    // would yield "//".
    String[] parts = new String[pathElts.length + 1];
    parts[0] = getEndpoint();
    for (int i = 0; i < pathElts.length; i++) {
      parts[i+1] = pathElts[i];
    }

    return join(parts, "/");
  }

  /**
   * Joins an array of strings, separating them by the specified separator.
   * @param   s   Strings to join
   * @param   delimiter   Delimeter to join by
   */
  protected static String join(String[] s, String delimiter) {
    // An empty array gives "" and a single element is returned unchanged. Example: {"a", "b", "c"}
    // with "/" gives "a/b/c".
    int k = s.length;
    if (k==0) return "";
    StringBuilder out = new StringBuilder();
    out.append(s[0]);
    for(int x=1; x < k; ++x)
      out.append(delimiter).append(s[x]);
    return out.toString();
  }
}
