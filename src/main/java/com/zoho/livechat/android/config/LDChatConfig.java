package com.zoho.livechat.android.config;

import com.zoho.livechat.android.api.JoinProActiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;

/**
 * The live chat's clock and live link.
 */
public class LDChatConfig {

    /** The current time in epoch milliseconds, the time of every message (the device clock stands for the server's). */
    public static Long getServerTime() {
        // The device clock is used, so a wrong device time gives wrong message times.
        return System.currentTimeMillis();
    }

    /** Opens the live link to the server (LiveChatAdapter), unless it is open or opening. */
    public static void connectToWMS() {
        LiveChatAdapter.connect();
    }

    /**
     * Guarded by the LDChatConfig class lock, which getJoinProActive, the block below and
     * LiveChatAdapter's announce all take.
     */
    private static JoinProActiveChat joinProActive;

    /** The join of a proactive chat kept until the live link is connected; null when none is kept. */
    public static synchronized JoinProActiveChat getJoinProActive() {
        return joinProActive;
    }

    /**
     * Keeps {@code request} until the live link is connected, which starts it (at once when it is connected
     * already); null forgets the kept one.
     */
    public static void setJoinProActive(JoinProActiveChat request) {
        JoinProActiveChat toStart = null;
        synchronized (LDChatConfig.class) {
            joinProActive = request;
            // When connected, the join starts at once instead of being kept. Otherwise it replaces
            // any kept join, which then never starts.
            if (request != null && LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                joinProActive = null;
                toStart = request;
            }
        }
        // Started outside the lock.
        if (toStart != null) {
            toStart.start();
        }
    }
}
