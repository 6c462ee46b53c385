/*
 * Runs one prepared HTTP request on a worker thread and reports the outcome to page script through
 * huf.pal._httpCallback with the arguments request id, status code and encoded body. Each instance
 * owns its own client, so requests share no connection state.
 */
package com.torletro.huf4android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import com.torletro.ads.NetworkHelper;
import com.torletro.jsbridge.JsBridge;

final class HttpRequestRunnable implements Runnable {
  Integer requestId;
  HttpUriRequest request;
  HttpClient client;
  final HufPalCore outer;
  JsBridge webView;

  // Escapes every character that is not a letter or digit as %xx or %uxxxx.
  private static String urlEncode(String strIn)
  {
          // Worst case is six characters per input char ("%uxxxx"), so the buffer is sized up
          // front for that.
          StringBuffer buf = new StringBuffer();
          buf.ensureCapacity(strIn.length() * 6);
                  
          for (int i = 0; i < strIn.length(); i++) {
                  char c = strIn.charAt(i);
                  // These checks accept letters outside ASCII too, so a char such as an accented
                  // letter is copied through unencoded.
                  if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) {
                          buf.append(c);
                          
                  } else if (c < 0x100) {
                          buf.append("%");
                          // Pads to two hex digits, e.g. newline (10) gives "%0a"; hex output is
                          // lower case.
                          if (c < 0x10) {
                                  buf.append("0");
                          }
                          buf.append(Integer.toString(c, 16));
                          
                  } else {
                          buf.append("%u");
                          // OR-ing in 0x10000 forces five hex digits and dropping the first leaves
                          // a zero-padded four, e.g. 0x3b1 gives "103b1", then "03b1", so
                          // "%u03b1".
                          buf.append(Integer.toString(c | 0x10000, 16).substring(1));
                  }
          }
          return buf.toString();
  }
  
  public HttpRequestRunnable(HufPalCore outer, JsBridge webView, Integer requestId, HttpUriRequest request) {
    this.outer = outer;
    this.webView = webView;
    this.requestId = requestId;
    this.request = request;
    // The client is built per runnable with the two 30000 values passed to NetworkHelper.
    this.client = NetworkHelper.createClientWithTimeouts(30000, 30000);
  }

  /**
   * Only ClientProtocolException and IOException lead to the "500" callback with an empty body;
   * any other exception escapes run and no callback is made.
   */
  public final void run() {
    try {
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      String[] params =
              new String[] { "" + this.requestId,
                             "" + statusCode,
                             urlEncode(EntityUtils.toString(response.getEntity())) };
      // The body is percent-encoded so arbitrary text can travel as a plain script argument.
      this.webView.CallJSFunction("huf.pal._httpCallback", params);
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      String[] params =
          new String[] { "" + this.requestId,
                         "500",
                         "" };
      this.webView.CallJSFunction("huf.pal._httpCallback", params);
    } catch (IOException e) {
      e.printStackTrace();
      String[] params =
          new String[] { "" + this.requestId,
                         "500",
                         "" };
      this.webView.CallJSFunction("huf.pal._httpCallback", params);
    }
  }
}
