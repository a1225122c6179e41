/*
 * Base server reply with a status flag, a message and a numeric result code.
 */
package com.prirerel.woorldssdk.server;

public class Response {

    public static final int WR_SUCCESS = 301;

    public boolean status;
    public String msg;
    public int res_code;
}
