package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudResponse {

    private static final String TAG = CloudResponse.class.getSimpleName();

    /**
     * Starts true and stays true if the status field cannot be read.
     */
    private boolean success = true;
    private CloudException error;
    private JSONObject json;

    /**
     * Instantiates a new Cloud response.
     *
     * @param exception the exception
     */
    public CloudResponse(CloudException exception) {
        this.success = false;
        this.error = exception;
    }

    /**
     * Instantiates a new Cloud response.
     *
     * @param json the json
     */
    public CloudResponse(JSONObject json) {
        // The JSON is kept even when the status or error fields cannot be parsed.
        this.json = json;

        try {
            // Any status other than "success" marks the response as failed.
            this.success = "success".equals(json.getString("status"));

            if (!this.success) {
                int code = json.getInt("errorCode");
                ErrorCode errorCode = ErrorCode.fromCode(code);
                String message = json.getString("errorMessage");
                this.error = new CloudException(errorCode, message);
                Log.e(TAG, "Cloud server said error occurred: [" + code + "] " + message);
                // Codes unknown to ErrorCode still produce a CloudException, carrying UNKNOWN.
                if (ErrorCode.UNKNOWN == errorCode) {
                    Log.w(TAG, "Error code is undefined in spec: " + code);
                }
            }
        } catch (JSONException ex) {
            Log.w(TAG, "Cannot recognize request result is successful or not.");
            Log.d(TAG, "> JSON: " + json.toString());
        }
    }

    /**
     * Check this request job is successful or failure.
     *
     * @return the boolean is success apply
     */
    public final boolean isSuccess() {
        return success;
    }

    /**
     * Get the exception of this job.
     *
     * @return the exception
     */
    public final CloudException getError() {
        return error;
    }

    /**
     * Get the structured data from HTTP request.
     *
     * @return the json data
     */
    public final JSONObject getJson() {
        return json;
    }
}
