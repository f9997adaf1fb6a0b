/*
 * Shared constants: the broadcast action that closes the call screen, and integer status codes for
 * internet, connection, phone and service states.
 */
package com.dorvovo.twilioid;

public  class Callstatus{
    public static final String intent_disconnected = "com.dorvovo.Twilioid.CLOSE_UI";
    public final static int NOT_CONNECTED_INTERNET = 0;
    public final static int CALL_CONNECTED = 1;
    public final static int PHONE_NULL = 2;
    public final static int NOT_CONNECTED = 3;
    public final static int PHONE_ONLINE = 4;
    public final static int PHONE_OFFLINE = 5;
    public final static int PHONE_BUSY = 6;
    public final static int SERVICE_OFFLINE = 7;
}
