/*
 * Holds the intent action names for a schedule that is reserved, cancelled or expired, and the
 * extra keys for its time, id, nickname and type.
 */
package com.obvetia.display.system;

public class ScheduleBroadcast {
    public static final String ACTION_CANCELED = "com.obvetia.intent.action.cancel";
    public static final String ACTION_EXPIRED = "com.obvetia.intent.action.expire";
    public static final String ACTION_RESERVED = "com.obvetia.intent.action.reserve";

    public static final String EXTRA_EXECUTION_TIME = "time";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NICKNAME = "nickname";
    public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";
}
