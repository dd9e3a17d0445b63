/*
 * Holds a serializable response with a status code, a message, a count and a list of magic
 * entries.
 */
package com.ali.android.record.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MagicResponse implements Serializable {
    private static final long serialVersionUID = -3096332471136640855L;
    public int status;
    public String msg;
    public int count;
    public ArrayList<MagicInfo> data;
}
