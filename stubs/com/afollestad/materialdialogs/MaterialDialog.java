// Stand-in for material-dialogs' MaterialDialog: an android.app.Dialog whose layout is built in
// code (title, content, custom view, input field, list, button row), so it needs no resources.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists items and adapter rows in a ListView, while the library's dialog, whose adapter builder
 * takes a layout manager, lists them in a RecyclerView.
 */
public class MaterialDialog extends Dialog {
    private final Builder builder;
    private final TextView titleView;
    private final View customView;
    private final ListView listView;
    private final Button positiveButton;
    private final Button neutralButton;

    /** The input field, null when the builder set no input. */
    private EditText inputEditText;

    public interface SingleButtonCallback {
        /**
         * Gets only the dialog, while the library's callback also gets the DialogAction of the
         * pressed button.
         */
        void onClick(MaterialDialog dialog);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    /** Called when a row of an items list (items(Collection)) is clicked. */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        // The title is our own TextView (getTitleView() hands it out), so the window's title bar goes.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int pad = dp(24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));

        titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        titleView.setPadding(pad, 0, pad, dp(16));
        titleView.setText(builder.title);
        titleView.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        root.addView(titleView, matchWrap());

        if (builder.content != null || builder.progress != null) {
            LinearLayout contentRow = new LinearLayout(context);
            contentRow.setGravity(Gravity.CENTER_VERTICAL);
            contentRow.setPadding(pad, 0, pad, dp(16));
            if (builder.progress != null) {
                ProgressBar bar = builder.progress
                        ? new ProgressBar(context)
                        : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(builder.progress);
                contentRow.addView(bar);
            }
            if (builder.content != null) {
                TextView contentView = new TextView(context);
                contentView.setText(builder.content);
                contentView.setPadding(builder.progress != null ? dp(16) : 0, 0, 0, 0);
                contentRow.addView(contentView);
            }
            root.addView(contentRow, matchWrap());
        }

        if (builder.customLayoutRes != 0) {
            customView = LayoutInflater.from(context).inflate(builder.customLayoutRes, root, false);
            View holder = customView;
            if (builder.wrapInScrollView) {
                // Wrapped custom views get the dialog's side padding, as in the library.
                ScrollView scroll = new ScrollView(context);
                scroll.setPadding(pad, 0, pad, 0);
                scroll.addView(customView);
                holder = scroll;
            }
            // Weight 1 over height 0: wraps its content, shrinks when the screen is too short.
            root.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            customView = null;
        }

        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            inputEditText.setInputType(builder.inputType);
            inputEditText.setHint(builder.inputHint);
            inputEditText.setText(builder.inputPrefill);
            LinearLayout.LayoutParams params = matchWrap();
            params.setMargins(pad, 0, pad, 0);
            root.addView(inputEditText, params);
        }

        if (builder.items != null || builder.adapter != null) {
            listView = new ListView(context);
            if (builder.adapter != null) {
                listView.setAdapter(builder.adapter);
            } else {
                listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, builder.items));
            }
            listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(view, position));
            root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            listView = null;
        }

        // An input needs a way to submit, so it brings an OK button when none was named.
        CharSequence positiveText = builder.positiveText;
        if (positiveText == null && builder.inputCallback != null) {
            positiveText = context.getText(android.R.string.ok);
        }
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setPadding(dp(8), dp(8), dp(8), 0);
        neutralButton = addButton(buttonRow, builder.neutralText);
        // The spacer pushes the positive button to the end, the neutral one stays at the start.
        buttonRow.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));
        positiveButton = addButton(buttonRow, positiveText);
        if (neutralButton != null || positiveButton != null) {
            root.addView(buttonRow, matchWrap());
        }
        if (positiveButton != null) {
            positiveButton.setOnClickListener(v -> onPositiveClicked());
        }
        if (neutralButton != null) {
            neutralButton.setOnClickListener(v -> onNeutralClicked());
        }
        if (inputEditText != null && positiveButton != null) {
            // The positive button only works while the input length is in range.
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePositiveEnabled();
                }
            });
            updatePositiveEnabled();
        }

        setContentView(root);
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
    }

    /** The title view, also when no title was set (it is hidden then). */
    public TextView getTitleView() {
        return titleView;
    }

    /** The inflated custom layout (not its scroll wrapper), or null. */
    public View getCustomView() {
        return customView;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    /** Null when the dialog has no positive button. */
    public Button getPositiveButton() {
        return positiveButton;
    }

    /** Null when the dialog has no neutral button. */
    public Button getNeutralButton() {
        return neutralButton;
    }

    /** The list of items or adapter rows, or null. */
    public ListView getListView() {
        return listView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter's row count may have changed since it was set (callers fill it after
        // building), and a ListView throws on a count it was not told about.
        if (builder.adapter != null) {
            builder.adapter.notifyDataSetChanged();
        }
    }

    private void onPositiveClicked() {
        // performClick ignores the enabled state, so the range check is repeated here.
        if (!positiveButton.isEnabled()) {
            return;
        }
        if (builder.inputCallback != null) {
            builder.inputCallback.onInput(this, inputEditText.getText());
        }
        if (builder.onPositive != null) {
            builder.onPositive.onClick(this);
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    private void onNeutralClicked() {
        if (builder.onNeutral != null) {
            builder.onNeutral.onClick(this);
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    private void onItemClicked(View view, int position) {
        if (builder.adapter != null) {
            builder.adapter.dispatchItemClick(view, position);
        } else if (builder.itemsCallback != null) {
            builder.itemsCallback.onSelection(this, view, position, builder.items.get(position));
        }
        if (builder.autoDismiss && builder.dismissOnItemClick) {
            dismiss();
        }
    }

    private void updatePositiveEnabled() {
        int length = inputEditText.length();
        boolean inRange = length >= builder.inputMinLength
                && (builder.inputMaxLength <= 0 || length <= builder.inputMaxLength);
        positiveButton.setEnabled(inRange);
    }

    private Button addButton(LinearLayout row, CharSequence text) {
        if (text == null) {
            return null;
        }
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        row.addView(button);
        return button;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence content;
        Boolean progress;
        int customLayoutRes;
        boolean wrapInScrollView;
        CharSequence positiveText;
        CharSequence neutralText;
        boolean autoDismiss = true;
        boolean dismissOnItemClick = true;
        DialogInterface.OnDismissListener dismissListener;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNeutral;
        int inputMinLength;
        int inputMaxLength = -1;
        int inputType = InputType.TYPE_CLASS_TEXT;
        CharSequence inputHint;
        CharSequence inputPrefill;
        InputCallback inputCallback;
        List<CharSequence> items;
        ListCallback itemsCallback;
        BaseQuickAdapter<?, ?> adapter;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title from a string resource. */
        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /** A custom layout, inflated when the dialog is built; getCustomView() returns it. */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customLayoutRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Positive button text. */
        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        /** Neutral button text. */
        public Builder neutralText(int textRes) {
            neutralText = context.getText(textRes);
            return this;
        }

        /** False keeps the dialog open after a button or row press; callbacks dismiss it. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /** Called on the positive button. */
        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        /** Called on the neutral button. */
        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        /** Allowed input length; the positive button is disabled outside it. */
        public Builder inputRange(int minLength, int maxLength) {
            this.inputMinLength = minLength;
            this.inputMaxLength = maxLength;
            return this;
        }

        /** An android.text.InputType value for the input field. */
        public Builder inputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        /** An input field; the callback gets its text when the positive button is pressed. */
        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        /** Builds the dialog (not shown yet). */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /** Rows do not dismiss the dialog on click: the row handlers decide (they dismiss). */
        public Builder keepOpenOnItemClick() {
            dismissOnItemClick = false;
            return this;
        }

        /** The adapter's rows, listed vertically; a click goes to the adapter's listener. */
        public Builder adapter(BaseQuickAdapter<?, ?> adapter, LinearLayoutManager layoutManager) {
            // The layoutManager argument is ignored and the adapter must be a BaseQuickAdapter,
            // while the library's builder takes any RecyclerView adapter and lays it out with the
            // given manager.
            this.adapter = adapter;
            return this;
        }

        /** A list of items shown as text. */
        public Builder items(Collection<?> collection) {
            items = new ArrayList<>();
            for (Object item : collection) {
                items.add(item instanceof CharSequence ? (CharSequence) item : String.valueOf(item));
            }
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.itemsCallback = callback;
            return this;
        }

        /** A ProgressBar beside the content; true spins, false is an empty horizontal bar. */
        public Builder progress(boolean indeterminate) {
            this.progress = indeterminate;
            return this;
        }

        /** A message line, e.g. next to the progress bar. */
        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }
    }
}
