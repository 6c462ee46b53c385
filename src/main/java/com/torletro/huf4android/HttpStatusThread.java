/*
 * Sends one HTTP GET on a background thread and reports the outcome to a JavaScript function as a
 * JSON object. run() does the request and maps each failure type to a negative code. Its finally
 * block builds and delivers the JSON, so the callback fires on success and on any caught
 * exception.
 */
package com.torletro.huf4android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import com.torletro.ads.NetworkHelper;

final class HttpStatusThread extends Thread {
	final NetworkMediaBridge bridge;
	final String url;
	final String ticket;
	final String callbackName;
	
	HttpStatusThread(final NetworkMediaBridge _bridge, final String _url, final String _ticket, final String _callbackName) {
		bridge = _bridge;
		url = _url;
		ticket = _ticket;
		callbackName = _callbackName;
	}
	
    @Override
    public final void run() {
        // These defaults are reported only if a throwable that is not an Exception escapes the try
        // block, because the finally block still runs.
        int statusCode = 0;
        String statusDesc = "";

        try {
        	HttpClient http_cli = NetworkHelper.createClientWithTimeouts(10000, 10000);

            HttpGet get_method = new HttpGet(url);
            HttpResponse response = http_cli.execute(get_method);
            
            statusCode = response.getStatusLine().getStatusCode();
            statusDesc = response.getStatusLine().toString();
            
            // Only the status line is needed, so the request is aborted instead of reading the
            // response body.
            if(!get_method.isAborted())
                get_method.abort();
        } 
        catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it is caught first to
            // report -1 rather than -2.
            e.printStackTrace();
            statusCode = -1;
            statusDesc = e.getLocalizedMessage();
        }
        catch (IOException e) {
            e.printStackTrace();
            statusCode = -2;
            statusDesc = e.getLocalizedMessage();
        }
        catch (Exception e) {
            e.printStackTrace();
            statusCode = -3;
            statusDesc = e.getLocalizedMessage();
        }
        finally{
        	// The result is a single-line object with the ticket, url, statusCode and status
        	// fields, for example statusCode 200 on success or -2 after an I/O error. The ticket
        	// lets the JavaScript side match the reply to its request.
        	StringBuilder jsCode = new StringBuilder(512);
        	jsCode.append("{\"ticket\":\"").append(escapeJsonString(ticket)).append("\",");
        	jsCode.append("\"url\":\"").append(escapeJsonString(url)).append("\",");
        	jsCode.append("\"statusCode\":").append(statusCode).append(",");
        	jsCode.append("\"status\":\"").append(escapeJsonString(statusDesc)).append("\"}");
        	bridge.host.CallJSFunction(callbackName, new String[] {jsCode.toString()});
        }
    }

    private static String escapeJsonString(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' || c == '\'') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
