package com.zoho.livechat.android.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;

/**
 * Holds the views of the chat screen (layout siq_fragment_chat) that ChatFragment reads.
 */
public class ChatViewHolder {

    public final EditText msgEditText;
    public final RecyclerView chatRecyclerView;
    public final View chatMessagesParentView;
    public final View messageLoadingView;

    public final TextView connectedToBanner;
    public final View queueParent;
    public final TextView queuePositionText;
    public final TextView queueTimerTextView;
    public final View timerLayout;
    public final TextView timerTextView;
    public final TextView offlineMessageView;
    private final View noInternetLayout;

    public final View botChatTransferLayout;
    public final TextView botChatTransferTextView;
    public final View botChatTransferAcceptLayout;
    public final TextView botChatTransferAcceptTextView;
    public final View advertiseBadgeParent;
    public final View advertiseBadgeLayout;
    public final View reopenGroup;
    public final TextView reopenChatButtonText;
    public final View separatorView;

    public final View bottomLayout;
    public final View inputParentLayout;
    public final View actionLayout;
    public final ImageView actionButton;
    public final View sendLayout;
    public final ImageView sendButton;
    public final View recordAudioParentView;
    public final View recordCancelLayout;
    public final View recordAudioAnimView;
    public final ImageView recordButtonIcon;
    public final TextView recordTimeView;

    public ChatViewHolder(View view) {
        msgEditText = view.findViewById(R.id.siq_message_edittext);
        chatRecyclerView = view.findViewById(R.id.siq_chat_recyclerview);
        chatMessagesParentView = view.findViewById(R.id.siq_chat_messages_parent);
        messageLoadingView = view.findViewById(R.id.siq_message_loading);

        connectedToBanner = view.findViewById(R.id.siq_connected_to_banner);
        queueParent = view.findViewById(R.id.siq_queue_layout);
        queuePositionText = view.findViewById(R.id.siq_queue_position);
        queueTimerTextView = view.findViewById(R.id.siq_queue_timer_text);
        timerLayout = view.findViewById(R.id.siq_endchat_timer_layout);
        timerTextView = view.findViewById(R.id.siq_endchat_timer_text);
        offlineMessageView = view.findViewById(R.id.siq_offline_message);
        noInternetLayout = view.findViewById(R.id.siq_no_internet_layout);

        botChatTransferLayout = view.findViewById(R.id.siq_bot_transfer_layout);
        botChatTransferTextView = view.findViewById(R.id.siq_bot_transfer_text);
        botChatTransferAcceptLayout = view.findViewById(R.id.siq_bot_transfer_accept_layout);
        botChatTransferAcceptTextView = view.findViewById(R.id.siq_bot_transfer_accept_text);
        advertiseBadgeParent = view.findViewById(R.id.siq_advertise_badge_parent);
        advertiseBadgeLayout = view.findViewById(R.id.siq_advertise_badge_layout);
        reopenGroup = view.findViewById(R.id.siq_reopen_group);
        reopenChatButtonText = view.findViewById(R.id.siq_reopen_button);
        separatorView = view.findViewById(R.id.siq_separator);

        bottomLayout = view.findViewById(R.id.siq_bottom_layout);
        inputParentLayout = view.findViewById(R.id.siq_input_parent_layout);
        actionLayout = view.findViewById(R.id.siq_action_layout);
        actionButton = view.findViewById(R.id.siq_action_button);
        sendLayout = view.findViewById(R.id.siq_send_layout);
        sendButton = view.findViewById(R.id.siq_send_button);
        recordAudioParentView = view.findViewById(R.id.siq_record_audio_parent);
        recordCancelLayout = view.findViewById(R.id.siq_record_cancel_layout);
        recordAudioAnimView = view.findViewById(R.id.siq_record_anim_view);
        recordButtonIcon = view.findViewById(R.id.siq_record_button_icon);
        recordTimeView = view.findViewById(R.id.siq_record_time);
    }

    /** The strip shown while the device has no internet connection. */
    public View getnoInternetLayout() {
        return noInternetLayout;
    }

    /** Shows "Connected to <name>" in the connected-to banner. */
    public void setConnectedToBannerTextWithPickedUpUserName(String name) {
        connectedToBanner.setText(connectedToBanner.getContext().getString(R.string.livechat_messages_connected_to, name));
    }
}
