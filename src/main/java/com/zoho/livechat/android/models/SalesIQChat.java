/*
 * Holds one chat, either built from a few values when a chat is created or read from a cursor on a
 * row of the chats table. The cursor constructor reads every column except the row id through two
 * helpers that accept absent or null columns, so a cursor with only some columns gives nulls and
 * zeros instead of throwing. The two queue checks turn the stored status and queue fields into
 * what the chat screen may show. The rest are plain accessors, and the last message is never read
 * from the cursor.
 */
package com.zoho.livechat.android.models;

import android.database.Cursor;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.provider.ZohoLDContract;

/**
 * One conversation as stored in the chats table (see {@link ZohoLDContract.ChatConversation}).
 * Status: 1 open (waiting), 2 with an operator, 3 left as missed, 4 ended, 5 waiting for a trigger reply or a
 * form, 6 triggered, 7 proactive. Placeholder chat ids before the server gives one: "temp_chid",
 * "trigger_temp_chid".
 */
public class SalesIQChat {

    private long pkid;
    private String convID;
    private String chid;
    private String visitorid;
    private String rchatid;
    private String visitid;
    private String deptid;
    private String departmentName;
    private int status;
    private boolean botAttender;
    private String attenderName;
    private String attenderEmail;
    private String attenderid;
    private String attenderImgkey;
    private String draft;
    private String question;
    private long time;
    private long lastmsgtime;
    private long timerStartTime;
    private int timerEndTime;
    private long queueStartTime;
    private int queuePosition;
    private int queueEndTime;
    private long waitingTimerStartTime;
    private int unreadCount;
    private Message lastMessage;

    /**
     * The last-message time starts equal to the creation time. The row id stays 0 and every other
     * field stays null, 0 or false until a setter fills it.
     */
    public SalesIQChat(String convID, String chid, String visitorid, long time, int status) {
        this.convID = convID;
        this.chid = chid;
        this.visitorid = visitorid;
        this.time = time;
        this.lastmsgtime = time;
        this.status = status;
    }

    /** The chat in the cursor's current row of the chats table. */
    public SalesIQChat(Cursor cursor) {
        // Only the row id uses getColumnIndexOrThrow, so a cursor without the _ID column throws
        // IllegalArgumentException here, while any other missing column just reads as null or 0.
        pkid = cursor.getLong(cursor.getColumnIndexOrThrow(ZohoLDContract.ChatConversation._ID));
        convID = string(cursor, ZohoLDContract.ChatConversation.CONVID);
        chid = string(cursor, ZohoLDContract.ChatConversation.CHATID);
        visitorid = string(cursor, ZohoLDContract.ChatConversation.VISITORID);
        rchatid = string(cursor, ZohoLDContract.ChatConversation.RCHATID);
        visitid = string(cursor, ZohoLDContract.ChatConversation.VISITID);
        deptid = string(cursor, ZohoLDContract.ChatConversation.DEPTID);
        departmentName = string(cursor, ZohoLDContract.ChatConversation.DEPTNAME);
        // The status is read as a long and narrowed to int. A missing or null column gives 0,
        // which is none of the statuses listed on the class.
        status = (int) number(cursor, ZohoLDContract.ChatConversation.STATUS);
        // True only when the stored value is exactly 1. A value of 0, a null or a missing column
        // all give false.
        botAttender = number(cursor, ZohoLDContract.ChatConversation.ISBOTATTENDER) == 1;
        attenderName = string(cursor, ZohoLDContract.ChatConversation.ATTENDER);
        attenderEmail = string(cursor, ZohoLDContract.ChatConversation.ATTENDER_EMAIL);
        attenderid = string(cursor, ZohoLDContract.ChatConversation.ATTENDER_ID);
        attenderImgkey = string(cursor, ZohoLDContract.ChatConversation.ATTENDER_IMGKEY);
        draft = string(cursor, ZohoLDContract.ChatConversation.DRAFT);
        question = string(cursor, ZohoLDContract.ChatConversation.QUESTION);
        time = number(cursor, ZohoLDContract.ChatConversation.TIME);
        lastmsgtime = number(cursor, ZohoLDContract.ChatConversation.LMTIME);
        timerStartTime = number(cursor, ZohoLDContract.ChatConversation.TIMER_START_TIME);
        // The queue and timer durations and the queue position are held as int, so they are
        // narrowed from the long the cursor returns.
        timerEndTime = (int) number(cursor, ZohoLDContract.ChatConversation.TIMER_END_TIME);
        queueStartTime = number(cursor, ZohoLDContract.ChatConversation.QUEUE_START_TIME);
        queuePosition = (int) number(cursor, ZohoLDContract.ChatConversation.QUEUE_POSITION);
        queueEndTime = (int) number(cursor, ZohoLDContract.ChatConversation.QUEUE_END_TIME);
        waitingTimerStartTime = number(cursor, ZohoLDContract.ChatConversation.WAITING_TIMER_START_TIME);
        // The last message is not a column of this row, so it stays null until setLastMessage is
        // called.
        unreadCount = (int) number(cursor, ZohoLDContract.ChatConversation.UNREAD_COUNT);
    }

    /**
     * getColumnIndex returns -1 when the cursor lacks the column. Both that case and SQL NULL give
     * null instead of an exception.
     */
    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * A missing column and a NULL both give 0, so a caller cannot tell a stored 0 from an absent
     * value.
     */
    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** Whether the queue position and its timer can be shown. */
    public boolean canShowQueue() {
        // All three values must be positive. For example, position 3, start 1000 and end 60 gives
        // true, while a chat read without the queue columns has all three at 0 and gives false.
        return queuePosition > 0 && queueStartTime > 0 && queueEndTime > 0;
    }

    /** Whether the chat waits in a queue, so the queue banner shows. */
    public boolean canShowQueueLayout() {
        // Needs only status 1 or 5 and a positive position, not the timers. Status 2 at position 2
        // gives false, and status 1 at position 2 with no queue times gives true here while
        // canShowQueue gives false.
        return (status == 1 || status == 5) && queuePosition > 0;
    }

    public long getPkid() { return pkid; }
    public void setPkid(long pkid) { this.pkid = pkid; }
    public String getConvID() { return convID; }
    public void setConvID(String convID) { this.convID = convID; }
    public String getChid() { return chid; }
    public void setChid(String chid) { this.chid = chid; }
    public String getVisitorid() { return visitorid; }
    public void setVisitorid(String visitorid) { this.visitorid = visitorid; }
    public String getRchatid() { return rchatid; }
    public void setRchatid(String rchatid) { this.rchatid = rchatid; }
    public String getVisitid() { return visitid; }
    public void setVisitid(String visitid) { this.visitid = visitid; }
    public String getDeptid() { return deptid; }
    public void setDeptid(String deptid) { this.deptid = deptid; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isBotAttender() { return botAttender; }
    public void setBotAttender(boolean botAttender) { this.botAttender = botAttender; }
    public String getAttenderName() { return attenderName; }
    public void setAttenderName(String attenderName) { this.attenderName = attenderName; }
    public String getAttenderEmail() { return attenderEmail; }
    public void setAttenderEmail(String attenderEmail) { this.attenderEmail = attenderEmail; }
    public String getAttenderid() { return attenderid; }
    public void setAttenderid(String attenderid) { this.attenderid = attenderid; }
    public String getAttenderImgkey() { return attenderImgkey; }
    public void setAttenderImgkey(String attenderImgkey) { this.attenderImgkey = attenderImgkey; }
    public String getDraft() { return draft; }
    public void setDraft(String draft) { this.draft = draft; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getLastmsgtime() { return lastmsgtime; }
    public void setLastmsgtime(long lastmsgtime) { this.lastmsgtime = lastmsgtime; }
    public long getTimerStartTime() { return timerStartTime; }
    public void setTimerStartTime(long timerStartTime) { this.timerStartTime = timerStartTime; }
    public int getTimerEndTime() { return timerEndTime; }
    public void setTimerEndTime(int timerEndTime) { this.timerEndTime = timerEndTime; }
    public long getQueueStartTime() { return queueStartTime; }
    public void setQueueStartTime(long queueStartTime) { this.queueStartTime = queueStartTime; }
    public int getQueuePosition() { return queuePosition; }
    public void setQueuePosition(int queuePosition) { this.queuePosition = queuePosition; }
    public int getQueueEndTime() { return queueEndTime; }
    public void setQueueEndTime(int queueEndTime) { this.queueEndTime = queueEndTime; }
    public long getWaitingTimerStartTime() { return waitingTimerStartTime; }
    public void setWaitingTimerStartTime(long waitingTimerStartTime) { this.waitingTimerStartTime = waitingTimerStartTime; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public Message getLastMessage() { return lastMessage; }
    public void setLastMessage(Message lastMessage) { this.lastMessage = lastMessage; }
}
