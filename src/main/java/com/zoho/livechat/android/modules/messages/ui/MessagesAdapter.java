/*
 * Turns a list of chat messages, with nulls as placeholders, into RecyclerView rows:
 * getItemViewType sorts each entry into one of seven row types, onCreateViewHolder inflates that
 * type's layout, and onBindViewHolder hands the row to the bind method for that type. The list is
 * only ever replaced, either silently by updateData or row by row by updateDataWithDiffUtil, and
 * every bind reads it through newestMessage and oldestMessage, whose direction follows
 * reverseLayout. Upload percentages and decoded thumbnails live in two maps beside the list, so a
 * progress update only rebinds rows and reuses the cached bitmap. The chat object decides whether
 * widgets can still be answered and whether the feedback row offers the transcript by email.
 */
package com.zoho.livechat.android.modules.messages.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.DataModule;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.parser.SmileyParser;
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener;
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the chat's message list. A null entry is a placeholder row: "load older messages" at the
 * older end of the list, a progress wheel at the newer end while newer messages sync. With
 * {@code reverseLayout} (the list laid out from the bottom) the list runs newest first, otherwise oldest
 * first. Taps on the rows go to the {@link MessagesItemClickListener}, answers given through the widgets
 * (choices, input card, skip) to the {@link MessagesWidgetListener}.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.RowHolder> {

    /**
     * Row types shared by getItemViewType, onCreateViewHolder and onBindViewHolder; TYPE_LOAD_MORE
     * covers both placeholder kinds, and bindLoadMore tells them apart by position.
     * TYPE_OPERATOR_TEXT has no case of its own in either switch and is handled by their default
     * branches.
     */
    private static final int TYPE_LOAD_MORE = 0;
    private static final int TYPE_VISITOR_TEXT = 1;
    private static final int TYPE_OPERATOR_TEXT = 2;
    private static final int TYPE_WIDGET = 3;
    private static final int TYPE_INFO = 4;
    private static final int TYPE_ATTACHMENT = 5;
    private static final int TYPE_FEEDBACK = 6;

    /** The {@link Message.Meta#getAction()} of an operator's message that asks the visitor for the request log. */
    private static final String ACTION_REQUEST_LOG = "request_log";

    /** The longest side, in pixels, an image is decoded to for its row. */
    private static final int THUMBNAIL_SIZE = 360;

    /**
     * Fixed tints used by bindStatus for the sending and read dots; the failed and sent tints come
     * from color resources instead.
     */
    private static final int COLOR_SENDING = Color.parseColor("#9E9E9E");
    private static final int COLOR_READ = Color.parseColor("#2ECC71");

    /**
     * Replaced, never edited in place, by the constructor and both update methods, each copying
     * the caller's list, so changes the caller makes later reach the rows only through the next
     * update.
     */
    private List<Message> messages;
    /**
     * Read at bind time by isChatClosed and bindFeedback; setSalesIQChat does not rebind, so rows
     * already on screen keep their state until they are bound again.
     */
    private SalesIQChat salesIQChat;
    private final boolean reverseLayout;
    /**
     * Called from click handlers with no null check, so it is expected to be non-null.
     */
    private final MessagesItemClickListener itemClickListener;
    /**
     * May be null: bindWidgets then shows no choices, input card or skip button. Setting it later
     * does not rebind rows already shown.
     */
    private MessagesWidgetListener widgetListener;

    /** The upload progress in percent of the messages being sent, by message id. */
    private final Map<String, Integer> progress = new HashMap<>();

    /** Decoded images by path, so that a row bound again (progress, status) does not decode again. */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache is sized in bytes rather than entries, so its 8 MiB limit bounds memory: a
            // 500x375 bitmap at 4 bytes a pixel takes 750,000 bytes, so about 11 of them fit
            // before the least recently used one is dropped.
            return value.getByteCount();
        }
    };

    public MessagesAdapter(List<Message> messages, SalesIQChat salesIQChat, boolean reverseLayout, MessagesItemClickListener itemClickListener) {
        // A private copy, so the DiffUtil callback in updateDataWithDiffUtil can compare it
        // against the next list without the caller's list changing underneath.
        this.messages = new ArrayList<>(messages);
        this.salesIQChat = salesIQChat;
        this.reverseLayout = reverseLayout;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Does not rebind; rows bound earlier keep their widgets hidden until they are bound again.
     */
    public void setWidgetListener(MessagesWidgetListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    public SalesIQChat getSalesIQChat() {
        return salesIQChat;
    }

    public void setSalesIQChat(SalesIQChat salesIQChat) {
        this.salesIQChat = salesIQChat;
    }

    /** Shows [list]; the caller refreshes the rows (notifyDataSetChanged). */
    public void updateData(List<Message> list) {
        // No notify call here, so the caller must call notifyDataSetChanged or the rows and
        // getItemCount disagree.
        messages = new ArrayList<>(list);
    }

    /** Shows [list], refreshing only the rows that changed. */
    public void updateDataWithDiffUtil(List<Message> list) {
        // The old list is held before messages is replaced, so the callback below compares the
        // list on screen with the new copy.
        final List<Message> oldList = messages;
        final List<Message> newList = new ArrayList<>(list);
        // calculateDiff runs on the calling thread and compares the two lists in full before any
        // row changes.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Message oldMessage = oldList.get(oldItemPosition);
                Message newMessage = newList.get(newItemPosition);
                // Placeholders have no id: two nulls count as the same row, a null and a message
                // never do.
                if (oldMessage == null || newMessage == null) {
                    return oldMessage == newMessage;
                }
                // Rows are matched by message id, so any non-placeholder message needs a non-null
                // id here.
                return oldMessage.getMessageId().equals(newMessage.getMessageId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Content comparison relies on Message.equals; a false result makes DiffUtil
                // rebind that row.
                Message oldMessage = oldList.get(oldItemPosition);
                Message newMessage = newList.get(newItemPosition);
                // A placeholder row changes with its place (older or newer end).
                return oldMessage != null && oldMessage.equals(newMessage);
            }
        });
        // Read before the list is swapped, since newestMessage reads whatever messages holds.
        Message oldNewest = newestMessage();
        messages = newList;
        // The list is swapped before dispatching, so the rebinds triggered here already see the
        // new rows.
        result.dispatchUpdatesTo(this);
        // The widgets answer the newest message only: when another message becomes the newest, both rows change.
        Message newNewest = newestMessage();
        // Example: with reverseLayout, a reply B is inserted at position 0 above A; A is no longer
        // the newest, so its row rebinds and drops its choices, and B's row rebinds so it can show
        // them.
        if (oldNewest != null && (newNewest == null || !oldNewest.getMessageId().equals(newNewest.getMessageId()))) {
            notifyMessageChanged(oldNewest.getMessageId());
            if (newNewest != null) {
                notifyMessageChanged(newNewest.getMessageId());
            }
        }
    }

    /** Shows [progress] percent (null: none) on the row of the message [messageId] while it uploads. */
    public void updateProgress(String messageId, Integer progress) {
        // Removing the entry makes bindAttachment show an indeterminate bar again instead of a
        // stale percentage.
        if (progress == null) {
            this.progress.remove(messageId);
        } else {
            this.progress.put(messageId, progress);
        }
        // Only rows with this id are rebound; the other rows keep their bindings.
        notifyMessageChanged(messageId);
    }

    private void notifyMessageChanged(String messageId) {
        // A linear scan over all rows; every row carrying this id is notified, so duplicates are
        // all rebound.
        for (int position = 0; position < messages.size(); position++) {
            Message message = messages.get(position);
            if (message != null && message.getMessageId().equals(messageId)) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the checks decides the type: info and feedback come first, any attachment
        // or image comes before the sender check, so a visitor's file uses the attachment layout,
        // and only non-visitor text is tested for widgets.
        Message message = messages.get(position);
        if (message == null) {
            return TYPE_LOAD_MORE;
        } else if (message.getType() == Message.Type.InfoMessage) {
            return TYPE_INFO;
        } else if (message.getType() == Message.Type.Feedback) {
            return TYPE_FEEDBACK;
        } else if (message.getAttachment() != null || message.getType() == Message.Type.Image) {
            return TYPE_ATTACHMENT;
        } else if (isVisitor(message)) {
            return TYPE_VISITOR_TEXT;
        } else if (hasWidgets(message)) {
            return TYPE_WIDGET;
        } else {
            return TYPE_OPERATOR_TEXT;
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown types, TYPE_OPERATOR_TEXT among them, get the operator layout.
        int layout;
        switch (viewType) {
            case TYPE_LOAD_MORE:
                layout = R.layout.siq_row_message_loadmore;
                break;
            case TYPE_VISITOR_TEXT:
                layout = R.layout.siq_row_message_visitor;
                break;
            case TYPE_WIDGET:
                layout = R.layout.siq_row_message_widget;
                break;
            case TYPE_INFO:
                layout = R.layout.siq_row_message_info;
                break;
            case TYPE_ATTACHMENT:
                layout = R.layout.siq_row_message_attachment;
                break;
            case TYPE_FEEDBACK:
                layout = R.layout.siq_row_message_feedback;
                break;
            default:
                layout = R.layout.siq_row_message_operator;
        }
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        // Null for placeholder rows; bindLoadMore never reads it.
        Message message = messages.get(position);
        // The holder's type was set from getItemViewType for this position, so each case gets the
        // message shape it expects.
        switch (holder.getItemViewType()) {
            case TYPE_LOAD_MORE:
                bindLoadMore(holder, position);
                break;
            case TYPE_VISITOR_TEXT:
                bindVisitorText(holder, message);
                break;
            case TYPE_WIDGET:
                // Widget rows are operator text rows with extra controls, so the text is bound
                // first with the same method.
                bindOperatorText(holder, message);
                bindWidgets(holder, message);
                break;
            case TYPE_INFO:
                bindInfo(holder, message);
                break;
            case TYPE_ATTACHMENT:
                bindAttachment(holder, message);
                break;
            case TYPE_FEEDBACK:
                bindFeedback(holder);
                break;
            default:
                bindOperatorText(holder, message);
        }
    }

    private void bindLoadMore(RowHolder holder, int position) {
        // The older end is the last position with reverseLayout and the first without. Example:
        // five rows with reverseLayout, a null at position 4 shows the load-more button and a null
        // at position 0 shows the spinner.
        boolean atOlderEnd = reverseLayout ? position == messages.size() - 1 : position == 0;
        // With no real message in the list, even the older-end placeholder shows the spinner,
        // since there is nothing to page from.
        final Message oldest = oldestMessage();
        if (atOlderEnd && oldest != null) {
            holder.loading.setVisibility(View.GONE);
            holder.loadMore.setVisibility(View.VISIBLE);
            // The listener gets the oldest real message, captured at bind time.
            holder.loadMore.setOnClickListener(v -> itemClickListener.onLoadMoreClick(oldest));
        } else {
            holder.loading.setVisibility(View.VISIBLE);
            holder.loadMore.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from paging on tap while it shows the
            // spinner.
            holder.loadMore.setOnClickListener(null);
        }
    }

    private void bindVisitorText(final RowHolder holder, final Message message) {
        holder.text.setText(formatText(message.getText()));
        holder.time.setText(formatTime(holder.itemView.getContext(), message.getTime()));
        bindStatus(holder, message);
        // Stays null unless the send failed, so a recycled row loses the failure handler of the
        // message it showed before.
        View.OnClickListener onFailed = null;
        if (message.getStatus() == Message.Status.Failure) {
            onFailed = v -> {
                // A failed reopen question is retried as a reopen request rather than through the
                // failed-message options.
                if (message.getType() == Message.Type.ReopenQuestion) {
                    // The reopen request carries the question's id, the time the question was written.
                    if (message.getText() != null) {
                        itemClickListener.onReopenClick(message.getChatId(), message.getText(), message.getId());
                    }
                } else {
                    // The position is read at tap time, so it follows rows that moved since
                    // binding; it is -1 when the row is no longer in the adapter.
                    itemClickListener.onMessageFailedIconClick(message, holder.getBindingAdapterPosition());
                }
            };
        }
        holder.failed.setOnClickListener(onFailed);
        holder.statusIcon.setOnClickListener(onFailed);
        // The icon is only clickable on failure, so it does not swallow taps otherwise.
        holder.statusIcon.setClickable(onFailed != null);
        setLongClick(holder.bubble, message);
    }

    private void bindOperatorText(RowHolder holder, Message message) {
        Context context = holder.itemView.getContext();
        bindSender(holder, message);
        // The typing indicator shows fixed text, no time and no long-press action.
        if (Boolean.TRUE.equals(message.isTyping())) {
            holder.text.setText(R.string.siq_adapter_typing);
            holder.time.setText("");
            holder.bubble.setOnLongClickListener(null);
        } else {
            holder.text.setText(formatText(message.getText()));
            holder.time.setText(formatTime(context, message.getTime()));
            setLongClick(holder.bubble, message);
        }
    }

    private void bindWidgets(final RowHolder holder, final Message message) {
        final Context context = holder.itemView.getContext();
        final Message.Meta meta = message.getMeta();
        // The card is null when there is no meta. Whether the message can be answered is checked
        // by reference against newestMessage, so it holds only for the object in the current list.
        Message.Meta.DisplayCard card = meta != null ? meta.getDisplayCard() : null;
        // Choices, the input card and skip answer the latest message only, and only while the chat is open.
        boolean answerable = message == newestMessage() && !isChatClosed();

        // The card image row shows whenever the card names an image; if that file is not on the
        // device the view is bound empty but stays tappable.
        if (card != null && card.getImage() != null) {
            holder.cardImage.setVisibility(View.VISIBLE);
            showImage(holder.cardImage, existingFile(card.getImage()));
            holder.cardImage.setOnClickListener(v -> itemClickListener.onBotCardImageClick(message));
        } else {
            holder.cardImage.setVisibility(View.GONE);
            holder.cardImage.setOnClickListener(null);
        }

        // Children are rebuilt on every bind, since a recycled row still holds the previous
        // message's images.
        holder.carousel.removeAllViews();
        List<Message.Meta.DisplayCard.Element> elements = card != null ? card.getElements() : null;
        holder.carouselScroll.setVisibility(elements != null && !elements.isEmpty() ? View.VISIBLE : View.GONE);
        if (elements != null) {
            // Each element gets a fresh 120x90 dp view with a 4 dp right margin; at a density of
            // 2.0 that is 240x180 pixels with an 8 pixel margin.
            for (int i = 0; i < elements.size(); i++) {
                // Copied into a final local so each click lambda reports its own element index.
                final int index = i;
                ImageView image = new ImageView(context);
                int width = dp(context, 120);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(context, 90));
                params.rightMargin = dp(context, 4);
                image.setLayoutParams(params);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.drawable.siq_shape_image_placeholder);
                image.setContentDescription(context.getString(R.string.siq_adapter_image));
                Message.Meta.DisplayCard.Element element = elements.get(i);
                // A null element still gets a tile, with no image, so indexes stay aligned with
                // the elements.
                showImage(image, element != null ? existingFile(element.getImage()) : null);
                image.setOnClickListener(v -> itemClickListener.onCarouselBotCardImageClick(message, index));
                holder.carousel.addView(image);
            }
        }

        // Choices are rebuilt on every bind; when the message is no longer answerable the
        // container stays empty and is hidden below.
        holder.suggestions.removeAllViews();
        // All choices need the message to be answerable, the meta present and a widget listener
        // set.
        if (answerable && meta != null && widgetListener != null) {
            List<String> campaignSuggestions = meta.getCampaignSuggestions();
            if (campaignSuggestions != null) {
                // The index decides the selection flag: only the first choice reports true.
                for (int i = 0; i < campaignSuggestions.size(); i++) {
                    final String text = campaignSuggestions.get(i);
                    // The form lists "yes" first, then "no".
                    final boolean selection = i == 0;
                    addChoice(holder, text, v -> widgetListener.onCampaignSuggestionSelection(text, selection));
                }
            }
            List<Object> suggestions = meta.getSuggestions();
            if (suggestions != null) {
                for (Object suggestion : suggestions) {
                    // Plain strings are ordinary choices; each one reports the message's type, id
                    // and sender.
                    if (suggestion instanceof String) {
                        final String text = (String) suggestion;
                        addChoice(holder, text, v -> widgetListener.onSuggestionClick(text, message.getType(), message.getId(), message.getSender()));
                    } else if (suggestion != null && message.isDepartmentForm()) {
                        // A form's department choice: the departments as Gson read them from the meta.
                        final Department department = DataModule.getGson().fromJson(DataModule.getGson().toJsonTree(suggestion), Department.class);
                        // A department without a name gets no button.
                        if (department != null && department.name != null) {
                            addChoice(holder, department.name, v -> widgetListener.onDepartmentSelection(department));
                        }
                    }
                }
            }
        }
        // Hidden when no choice was added, so an empty container takes no space.
        holder.suggestions.setVisibility(holder.suggestions.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        if (answerable && message.isInputCard() && widgetListener != null) {
            holder.inputCard.setVisibility(View.VISIBLE);
            // A recycled row keeps the text typed for another message: clear it then.
            if (!message.getId().equals(holder.input.getTag())) {
                // The tag holds the id of the message the box was last bound to, so rebinding the
                // same message keeps what was typed and its error.
                holder.input.setText("");
                holder.input.setError(null);
                holder.input.setTag(message.getId());
            }
            // Taken from the display card; with no validation any non-blank text is sent.
            final Message.Meta.Validation validation = card != null ? card.getValidation() : null;
            holder.inputSend.setOnClickListener(v -> {
                // Surrounding whitespace is dropped, and blank input is ignored without an error.
                String text = holder.input.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                // Invalid text stays in the box with the validation's error shown, and nothing is
                // sent.
                if (validation != null && !validation.validate(text)) {
                    holder.input.setError(validation.getError());
                    return;
                }
                // The box is cleared before the listener runs.
                holder.input.setText("");
                widgetListener.doSendMessage(text, message.getType(), message.getId(), message.getSender());
            });
        } else {
            holder.inputCard.setVisibility(View.GONE);
            holder.inputSend.setOnClickListener(null);
        }

        // Skip appears only for an answerable message whose meta marks it skippable.
        if (answerable && meta != null && Boolean.TRUE.equals(meta.isSkippable()) && widgetListener != null) {
            holder.skip.setVisibility(View.VISIBLE);
            holder.skip.setOnClickListener(v -> widgetListener.onFormMessageSkip());
        } else {
            holder.skip.setVisibility(View.GONE);
            holder.skip.setOnClickListener(null);
        }

        // Unlike the choices, the inline form entry does not depend on the message being the
        // newest.
        if (message.getType() == Message.Type.InlineForm) {
            holder.inlineForm.setVisibility(View.VISIBLE);
            holder.inlineForm.setOnClickListener(v -> itemClickListener.onInlineForm());
        } else {
            holder.inlineForm.setVisibility(View.GONE);
            holder.inlineForm.setOnClickListener(null);
        }

        // The request-log button shows whenever the meta's action matches, answerable or not.
        if (isRequestLog(meta)) {
            holder.requestLog.setVisibility(View.VISIBLE);
            holder.requestLog.setOnClickListener(v -> itemClickListener.onRequestLog());
        } else {
            holder.requestLog.setVisibility(View.GONE);
            holder.requestLog.setOnClickListener(null);
        }
    }

    private void addChoice(RowHolder holder, String text, View.OnClickListener onClick) {
        Button button = new Button(holder.itemView.getContext());
        // Choice text is shown as written rather than in capitals.
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(onClick);
        holder.suggestions.addView(button);
    }

    private void bindInfo(RowHolder holder, Message message) {
        CharSequence text = null;
        if (message.getInfoMessage() != null) {
            text = MessagesUtil.InfoMessage.getMessage(holder.itemView.getContext(), message.getInfoMessage());
        }
        // Falls back to the message's own text when there is no info message or it yields no text.
        holder.info.setText(text != null ? text : formatText(message.getText()));
    }

    private void bindAttachment(final RowHolder holder, final Message message) {
        final Context context = holder.itemView.getContext();
        boolean visitor = isVisitor(message);
        // Visitor attachments sit at the end of the row in the visitor bubble, others at the start
        // with the sender's name.
        holder.row.setGravity(visitor ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(visitor ? R.drawable.siq_shape_bubble_visitor : R.drawable.siq_shape_bubble_operator);
        if (visitor) {
            holder.sender.setVisibility(View.GONE);
        } else {
            bindSender(holder, message);
        }

        Message.Attachment attachment = message.getAttachment();
        final File file = localFile(message);
        // The attachment's file name is preferred, then the one in the extras.
        String fileName = attachment != null ? attachment.getFileName() : null;
        if (fileName == null && message.getExtras() != null) {
            fileName = message.getExtras().getFileName();
        }
        // Images show as a thumbnail from the local file; anything else shows its file name.
        if (isImage(message, fileName)) {
            holder.image.setVisibility(View.VISIBLE);
            holder.file.setVisibility(View.GONE);
            showImage(holder.image, file);
            holder.image.setOnClickListener(v -> itemClickListener.onImageClick(holder.image, message));
            holder.file.setOnClickListener(null);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image.setOnClickListener(null);
            holder.file.setVisibility(View.VISIBLE);
            // The name may be null, which leaves the label empty.
            holder.fileName.setText(fileName);
            // Only a file on the device can be opened; nothing is downloaded here.
            holder.file.setOnClickListener(file != null ? v -> itemClickListener.onFileClick(file) : null);
        }

        if (message.getStatus() == Message.Status.Sending) {
            holder.upload.setVisibility(View.VISIBLE);
            Integer percent = progress.get(message.getMessageId());
            // With no percentage recorded yet the bar is indeterminate; updateProgress fills it
            // in.
            holder.progress.setIndeterminate(percent == null);
            if (percent != null) {
                holder.progress.setProgress(percent);
            }
            // Cancel reports the chat id and the message's id, not its message id.
            holder.cancel.setOnClickListener(v -> itemClickListener.onCancelIconClick(message.getChatId(), message.getId()));
        } else {
            holder.upload.setVisibility(View.GONE);
            holder.cancel.setOnClickListener(null);
        }

        holder.time.setText(formatTime(context, message.getTime()));
        if (visitor) {
            bindStatus(holder, message);
            // On failure the failed line retries the upload directly, while the status icon opens
            // the failed-message options instead.
            boolean failed = message.getStatus() == Message.Status.Failure;
            holder.failed.setOnClickListener(failed ? v -> itemClickListener.onRetry(message.getChatId(), message.getId()) : null);
            holder.statusIcon.setOnClickListener(failed ? v -> itemClickListener.onMessageFailedIconClick(message, holder.getBindingAdapterPosition()) : null);
            holder.statusIcon.setClickable(failed);
        } else {
            // Operator attachments carry no send status, so both views are hidden and their
            // handlers cleared.
            holder.statusIcon.setVisibility(View.GONE);
            holder.statusIcon.setOnClickListener(null);
            holder.failed.setVisibility(View.GONE);
            holder.failed.setOnClickListener(null);
        }
        // Long-press is set for both visitor and operator attachments.
        setLongClick(holder.bubble, message);
    }

    private void bindFeedback(RowHolder holder) {
        // The email option needs a chat with a visitor id and both transcript settings on;
        // otherwise it is hidden and not clickable.
        boolean canEmail = salesIQChat != null && !TextUtils.isEmpty(salesIQChat.getVisitorid())
                && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript();
        holder.emailTranscript.setVisibility(canEmail ? View.VISIBLE : View.GONE);
        holder.emailTranscript.setOnClickListener(canEmail ? v -> itemClickListener.onEmailTranscriptClick() : null);
    }

    /** The send status of a visitor's message: the tinted dot, and the failure line. */
    private void bindStatus(RowHolder holder, Message message) {
        Context context = holder.itemView.getContext();
        int color;
        int description;
        // A switch over the enum, so the status must be non-null. Read and plain sent statuses
        // share the default branch.
        switch (message.getStatus()) {
            case Sending:
                color = COLOR_SENDING;
                description = R.string.siq_adapter_status_sending;
                break;
            case Failure:
                color = ContextCompat.getColor(context, R.color.siq_recording);
                description = R.string.siq_adapter_status_failed;
                break;
            default:
                // A null read flag counts as not read.
                boolean read = Boolean.TRUE.equals(message.isRead());
                color = read ? COLOR_READ : ContextCompat.getColor(context, R.color.siq_primary);
                description = read ? R.string.siq_adapter_status_read : R.string.siq_adapter_status_sent;
        }
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.statusIcon.setColorFilter(color);
        holder.statusIcon.setContentDescription(context.getString(description));
        // The failure line is shown only for failed sends; callers set its click handler.
        holder.failed.setVisibility(message.getStatus() == Message.Status.Failure ? View.VISIBLE : View.GONE);
    }

    private void bindSender(RowHolder holder, Message message) {
        // The display name wins over the sender name; with neither, the sender line is hidden.
        String name = !TextUtils.isEmpty(message.getDisplayName()) ? message.getDisplayName() : message.getSenderName();
        if (TextUtils.isEmpty(name)) {
            holder.sender.setVisibility(View.GONE);
        } else {
            holder.sender.setVisibility(View.VISIBLE);
            holder.sender.setText(formatText(name));
        }
    }

    private void setLongClick(View view, final Message message) {
        view.setOnLongClickListener(v -> {
            itemClickListener.onMessageLongClick(message);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    private void showImage(ImageView imageView, File file) {
        Bitmap bitmap = file != null ? thumbnail(file) : null;
        // A null bitmap clears the view, so a recycled row does not keep the previous image.
        imageView.setImageBitmap(bitmap);
    }

    /** [file] decoded to at most {@link #THUMBNAIL_SIZE} pixels a side; null when it can't be decoded. */
    private Bitmap thumbnail(File file) {
        // The modification time is part of the key, so a file rewritten at the same path is
        // decoded again rather than served from the cache.
        String key = file.getAbsolutePath() + ":" + file.lastModified();
        Bitmap bitmap = thumbnails.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read here; no pixels are allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file that is not a decodable image reports no size and yields null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while half the current longest side is still at least 360.
        // Example: 4000x3000 steps through 2, 4 and 8, then 4000/16 = 250 stops it, giving
        // sampleSize 8 and a 500x375 bitmap; a 700 pixel side gives 350 at once, so it decodes at
        // full size.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        // Fresh options, since the first ones still ask for bounds only and would return no
        // bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Failed decodes are not cached, so they are tried again on the next bind.
        if (bitmap != null) {
            thumbnails.put(key, bitmap);
        }
        return bitmap;
    }

    private boolean isVisitor(Message message) {
        String sender = message.getSender();
        // Questions and reopen questions count as the visitor's whatever their sender.
        if (message.getType() == Message.Type.Question || message.getType() == Message.Type.ReopenQuestion) {
            return true;
        }
        // The visitor writes as "$" + its id; a message built before the visitor has an id has no sender.
        return sender == null ? !message.isBot() : sender.startsWith("$");
    }

    /**
     * Decides TYPE_WIDGET: inline forms always qualify, other messages need meta with at least one
     * widget part.
     */
    private static boolean hasWidgets(Message message) {
        if (message.getType() == Message.Type.InlineForm) {
            return true;
        }
        Message.Meta meta = message.getMeta();
        if (meta == null) {
            return false;
        }
        Message.Meta.DisplayCard card = meta.getDisplayCard();
        // Empty suggestion lists and an empty carousel do not count; a card image, an input card,
        // skippable or the request-log action each do on their own.
        return (meta.getSuggestions() != null && !meta.getSuggestions().isEmpty())
                || (meta.getCampaignSuggestions() != null && !meta.getCampaignSuggestions().isEmpty())
                || meta.getInputCard() != null
                || Boolean.TRUE.equals(meta.isSkippable())
                || (card != null && (card.getImage() != null || (card.getElements() != null && !card.getElements().isEmpty())))
                || isRequestLog(meta);
    }

    private static boolean isRequestLog(Message.Meta meta) {
        // The action is matched ignoring case, and a null action never matches.
        return meta != null && ACTION_REQUEST_LOG.equalsIgnoreCase(meta.getAction());
    }

    private static boolean isImage(Message message, String fileName) {
        Message.Attachment attachment = message.getAttachment();
        // The MIME type comes from the attachment, then its content type, then the file name's
        // extension, e.g. report.pdf maps to application/pdf and is not an image.
        String mimeType = attachment != null ? attachment.getMimeType() : null;
        if (mimeType == null && attachment != null) {
            mimeType = attachment.getContentType();
        }
        if (mimeType == null && fileName != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        }
        // Only when no MIME type is found does the message type decide.
        return mimeType != null ? mimeType.startsWith("image") : message.getType() == Message.Type.Image;
    }

    /** The message's file on the device: its extras' path, or the attachment's path; null when neither exists. */
    private static File localFile(Message message) {
        // The path in the extras wins over the attachment's path when both exist.
        File file = message.getExtras() != null ? existingFile(message.getExtras().getName()) : null;
        if (file == null && message.getAttachment() != null) {
            file = existingFile(message.getAttachment().getPath());
        }
        return file;
    }

    private static File existingFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Directories and missing paths give null, so callers can treat null as not on the device.
        return file.isFile() ? file : null;
    }

    private boolean isChatClosed() {
        // Statuses 3 and 4 count as closed; any status with a null chat counts as open.
        return salesIQChat != null && (salesIQChat.getStatus() == 3 || salesIQChat.getStatus() == 4);
    }

    /** The newest message shown, not counting placeholders and the typing row. */
    private Message newestMessage() {
        for (int i = 0; i < messages.size(); i++) {
            // Walks from the newest end: with four rows and no reverseLayout it checks positions
            // 3, 2, 1, 0 and returns the first real, non-typing message.
            Message message = messages.get(reverseLayout ? i : messages.size() - 1 - i);
            if (message != null && !Boolean.TRUE.equals(message.isTyping())) {
                return message;
            }
        }
        return null;
    }

    /** The oldest message shown, not counting placeholders and the typing row. */
    private Message oldestMessage() {
        for (int i = 0; i < messages.size(); i++) {
            // The same walk from the other end, giving the oldest real message.
            Message message = messages.get(reverseLayout ? messages.size() - 1 - i : i);
            if (message != null && !Boolean.TRUE.equals(message.isTyping())) {
                return message;
            }
        }
        return null;
    }

    private static CharSequence formatText(String text) {
        // HTML entities are unescaped before smiley spans are added.
        return SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(text));
    }

    private static String formatTime(Context context, long time) {
        // A zero or negative time shows no time at all.
        if (time <= 0) {
            return "";
        }
        // Uses the device's time format, so it follows the 12 or 24 hour setting.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        return format.format(new Date(time));
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 4 dp at density 1.5 is 6.0, 120 dp at 2.625 is 315.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** One row; the views a row's layout lacks are null. */
    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Each bind method reads only the views of its own row type, so each layout is expected to
         * define the ids that its bind method uses.
         */
        final LinearLayout row;
        final TextView sender;
        final ViewGroup bubble;
        final TextView text;
        final TextView time;
        final ImageView statusIcon;
        final TextView failed;
        final TextView info;
        final ImageView image;
        final View file;
        final TextView fileName;
        final View upload;
        final ProgressBar progress;
        final View cancel;
        final ImageView cardImage;
        final View carouselScroll;
        final LinearLayout carousel;
        final LinearLayout suggestions;
        final View inputCard;
        final EditText input;
        final View inputSend;
        final View skip;
        final View inlineForm;
        final View requestLog;
        final View emailTranscript;
        final View loadMore;
        final View loading;

        /**
         * All views are looked up once when the row is created, so binding does no lookups.
         */
        RowHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.siq_msg_row);
            sender = itemView.findViewById(R.id.siq_msg_sender);
            bubble = itemView.findViewById(R.id.siq_msg_bubble);
            text = itemView.findViewById(R.id.siq_msg_text);
            time = itemView.findViewById(R.id.siq_msg_time);
            statusIcon = itemView.findViewById(R.id.siq_msg_status_icon);
            failed = itemView.findViewById(R.id.siq_msg_failed);
            info = itemView.findViewById(R.id.siq_msg_info);
            image = itemView.findViewById(R.id.siq_msg_image);
            file = itemView.findViewById(R.id.siq_msg_file);
            fileName = itemView.findViewById(R.id.siq_msg_file_name);
            upload = itemView.findViewById(R.id.siq_msg_upload);
            progress = itemView.findViewById(R.id.siq_msg_progress);
            cancel = itemView.findViewById(R.id.siq_msg_cancel);
            cardImage = itemView.findViewById(R.id.siq_msg_card_image);
            carouselScroll = itemView.findViewById(R.id.siq_msg_carousel_scroll);
            carousel = itemView.findViewById(R.id.siq_msg_carousel);
            suggestions = itemView.findViewById(R.id.siq_msg_suggestions);
            inputCard = itemView.findViewById(R.id.siq_msg_input_card);
            input = itemView.findViewById(R.id.siq_msg_input);
            inputSend = itemView.findViewById(R.id.siq_msg_input_send);
            skip = itemView.findViewById(R.id.siq_msg_skip);
            inlineForm = itemView.findViewById(R.id.siq_msg_inline_form);
            requestLog = itemView.findViewById(R.id.siq_msg_request_log);
            emailTranscript = itemView.findViewById(R.id.siq_msg_email_transcript);
            loadMore = itemView.findViewById(R.id.siq_msg_load_more);
            loading = itemView.findViewById(R.id.siq_msg_loading);
        }
    }
}
