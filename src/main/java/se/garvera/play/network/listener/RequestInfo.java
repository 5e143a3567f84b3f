/*
 * Holds data about one request: one constructor sets a kind and an Android Context, another sets a
 * string payload, and getPayload reads back only the payload.
 */
package se.garvera.play.network.listener;

import android.content.Context;

public class RequestInfo {
    private String payload;
    private int count;
    private int index;
    private int kind;
    private Context context;

    public RequestInfo(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    public RequestInfo() {

    }

    public RequestInfo(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
