/*
 * An edit text that recognizes hashtags while the user types. Its text watcher makes two passes
 * per edit. During onTextChanged it looks for the last hashtag before the cursor and reports
 * STATUS_SUGGEST with that tag's value, or STATUS_IDLE, to the listener. In afterTextChanged it
 * removes the spans it added earlier, highlights every tag in the whole text in bold COLOR_TAG,
 * and rebuilds the list of distinct tag values. HashTagParser supplies all tag positions, and
 * fillTag swaps the tag at the cursor for a chosen one.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.ali.android.record.helper.HashTagParser;
import com.calbenor.base.util.FP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HashTagEditText extends AppCompatEditText {//支持hashtag的输入框
    public static final int STATUS_IDLE = 0; // 默认状态
    public static final int STATUS_SUGGEST = 1; // 提示状态
    public static final int COLOR_TAG = 0xfffbbc0f; // hashtag颜色

    /**
     * Spans this class added, kept so they can be removed before re-highlighting without touching
     * other spans in the text.
     */
    private List<CharacterStyle> mCharStyleList = new ArrayList<>(); // 保存已匹配的字符
    /**
     * Distinct tag values from the latest full-text pass, rebuilt on every edit.
     */
    private List<String> mHashTagList = new ArrayList<>(); // 保存已匹配的hash标签
    private StatusChangedListener mStatusChangedListener; // 状态变更回调

    public HashTagEditText(Context context) {
        super(context);
    }

    public HashTagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HashTagEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The watcher and filters are attached only here, which runs when the view is inflated
        // from XML; setFilters replaces any filters already set, including a maxLength given in
        // XML.
        addTextChangedListener(getTextWatcher());
        setFilters(getInputFilters());
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                findHashTagKeyword(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                matchAllHashTags(editable);
            }
        };
    }


    private InputFilter[] getInputFilters() {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only an insertion that is exactly one newline is dropped, so a single typed line
                // break never enters; longer inserted text that contains newlines passes through.
                if (!TextUtils.isEmpty(source) && source.equals("\n")) {
                    return "";
                }
                return source;
            }
        }, new InputFilter.LengthFilter(60)};
    }

    private void notifyStatusChange(int status, String value) {
        if (mStatusChangedListener != null) {
            mStatusChangedListener.onStatusChanged(status, value);
        }
    }

    // 识别光标前最后输入的hashtag，可能的字符如#abc#abc
    private void findHashTagKeyword(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() <= 0) {
            notifyStatusChange(STATUS_IDLE, null);
            return;
        }
        String content = charSequence.toString();
        // A cursor past the end returns without notifying, so the listener keeps its previous
        // status.
        int cursorPosition = getSelectionStart(); //光标
        if (cursorPosition > content.length()) {
            return;
        }
        // Only the text up to the cursor is parsed, so editing in the middle reports the tag being
        // typed rather than a later one.
        String text = content.substring(0, cursorPosition);
        HashTagParser.HashTag hashTag = HashTagParser.findLastHashTag(text);
        if (hashTag != null) {
            notifyStatusChange(STATUS_SUGGEST, hashTag.value);
        } else {
            notifyStatusChange(STATUS_IDLE, null);
        }
    }

    // 识别全文hashtag并高亮
    private void matchAllHashTags(Editable charSequence) {
        if (charSequence == null || TextUtils.isEmpty(charSequence.toString())) {
            clearHashTags();
            return;
        }
        // 清空之前的匹配内容
        clearHashTags();
        clearCharStyles(charSequence);

        Set<HashTagParser.HashTag> hashTagSet = HashTagParser.findHashTags(charSequence.toString());
        if (hashTagSet != null && !hashTagSet.isEmpty()) {
            for (HashTagParser.HashTag hashTag : hashTagSet) {
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(COLOR_TAG);
                // Exclusive-exclusive spans do not grow when text is typed at their edges; the
                // next afterTextChanged recomputes them in any case.
                charSequence.setSpan(foregroundColorSpan, hashTag.start, hashTag.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                charSequence.setSpan(styleSpan, hashTag.start, hashTag.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans are recorded so that clearCharStyles can remove exactly these on the
                // next edit.
                addCharStyles(styleSpan, foregroundColorSpan);
                addHashTags(hashTag.value);
            }
        }
    }

    private void addHashTags(String info) {
        // Values already present are skipped, so a tag used twice appears once.
        if (!mHashTagList.contains(info)) {
            mHashTagList.add(info);
        }
    }

    private void clearHashTags() {
        mHashTagList.clear();
    }

    private void addCharStyles(CharacterStyle... styles) {
        if (styles != null && styles.length > 0) {
            mCharStyleList.addAll(Arrays.asList(styles));
        }
    }

    private void clearCharStyles(Editable charSequence) {
        if (charSequence == null || FP.isEmpty(mCharStyleList)) {
            return;
        }
        for (CharacterStyle characterStyle : mCharStyleList) {
            charSequence.removeSpan(characterStyle);
        }
        mCharStyleList.clear();
    }

    public ArrayList<String> getHashTagList() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(mHashTagList);
    }

    public void fillTag(String tag) {
        Editable text = getEditableText();
        if (text == null) {
            return;
        }

        String content = text.toString();
        int cursorPosition = getSelectionStart(); //光标
        if (cursorPosition > content.length()) {
            return;
        }

        // Uses the same lookup as findHashTagKeyword, so while the cursor stays put the replaced
        // range is the tag the last STATUS_SUGGEST referred to.
        String targetText = content.substring(0, cursorPosition);
        HashTagParser.HashTag hashTag = HashTagParser.findLastHashTag(targetText);

        if (hashTag != null) {
            // The trimmed tag gets a trailing space; the replace fires the watcher again, which
            // re-highlights the text and reports the new state.
            String replace = tag.trim() + " ";
            text.replace(hashTag.start, hashTag.end, replace, 0, replace.length());
        }
    }

    public void setStatusChangedListener(StatusChangedListener mStatusChangedListener) {
        this.mStatusChangedListener = mStatusChangedListener;
    }

    public interface StatusChangedListener {
        void onStatusChanged(int status, String value);
    }
}
