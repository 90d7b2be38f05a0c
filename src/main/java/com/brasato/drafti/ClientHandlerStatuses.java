/*
 * One-letter status codes for the socket client: a new tracker starts as IDLE, and a challenge
 * starts as TARGETTING.
 */
package com.brasato.drafti;

public class ClientHandlerStatuses {

    public static final String IDLE = "I";
    public static final String TARGETTING = "T";
    public static final String RESPONDING = "R";
    public static final String MATCHSEARCHING = "M";
    public static final String STARTING = "S";
    public static final String PLAYING = "P";

}
