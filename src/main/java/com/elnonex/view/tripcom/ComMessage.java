/*
 * Generic envelope that carries a payload of type T with an event type string and a timestamp. The
 * payload is reachable both through its accessors and as a public field.
 */
package com.elnonex.view.tripcom;

public class ComMessage<T> {

    String eventType;
    String timestamp;
    private int eventNum;
    public T obj;

    public ComMessage() {
    }


    public String getType() {
        return eventType;
    }

    public void setType(String type) {
        eventType = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
