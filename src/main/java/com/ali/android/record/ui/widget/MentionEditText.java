package com.ali.android.record.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class MentionEditText
 * 支持@提及和#话题#的整体选择与删除
 */
class MentionEditText extends EditText {

    private class MentionRange {

        int start, end;

        public MentionRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public boolean overlapsSelection(int selectStart, int selectEnd) {
            return (selectStart > this.start && selectStart < this.end)
                    || (selectEnd > this.start && selectEnd < this.end);
        }

        public boolean containsSelection(int selectStart, int selectEnd) {
            return this.start <= selectStart && this.end >= selectEnd;
        }

        public boolean matchesSelection(int selectStart, int selectEnd) {
            return (this.start == selectStart && this.end == selectEnd) ||
                    (this.start == selectEnd && this.end == selectStart);
        }

        public int nearestEdge(int position) {
            if ((position - this.start) - (this.end - position) >= 0) {
                return this.end;
            } else {
                return this.start;
            }
        }
    }

    private MentionRange mLastSelectedRange;
    protected List<MentionRange> mRangeArrayList;
    protected Pattern mPattern, mTopicPattern;
    private boolean mIsSelected;

    public static final String DEFAULT_MENTION_PATTERN = "@[^\\s]+?\\u0008";
    public static final String TOPIC_MENTION_PATTERN = "#[^\\s]+?#";

    public interface OnMentionInputListener {
        void onMentionCharacterInput();
    }
    /**
     * 使用MentionInputConnection处理删除键
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
       return new MentionInputConnection(super.onCreateInputConnection(outAttrs), true, this);
    }

    private OnMentionInputListener mOnMentionInputListener;

    /**
     * 删除时先选中整个@或话题，再次删除时才真正删除
     */
    private class MentionInputConnection extends InputConnectionWrapper {

        private EditText editText;

        public MentionInputConnection(InputConnection target, boolean mutable, MentionEditText editText) {
            super(target, mutable);
            this.editText = editText;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();

                MentionRange enclosingRange = getRangeOfClosestMentionString(start, end) ;

                if (enclosingRange == null) {
                    mIsSelected = false;
                    return super.sendKeyEvent(event);

                }

                if (mIsSelected || start == enclosingRange.start) {
                    mIsSelected = false;
                    return super.sendKeyEvent(event);
                }

                mIsSelected = true;
                mLastSelectedRange = enclosingRange;
                setSelection(enclosingRange.end, enclosingRange.start);

                return true;

            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {

            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            if (beforeLength < 0 && afterLength == 0) {
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();

                if (start != end) {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                //将光标移到指定位置
                setSelection(start - beforeLength, start - beforeLength);

                //删除-beforeLength个字符
                super.deleteSurroundingText(-beforeLength, afterLength);
            }

            return super.deleteSurroundingText(beforeLength, afterLength);

        }
    }

    public MentionEditText(Context context) {
        super(context);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore,
                                 int lengthAfter) {
        colorMentionString();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        super.onSelectionChanged(selStart, selEnd);

        if (mLastSelectedRange != null && mLastSelectedRange.matchesSelection(selStart, selEnd)) {
            return;
        }
        MentionRange closestRange = getRangeOfClosestMentionString(selStart, selEnd);

        if (closestRange != null && closestRange.end == selEnd) {
            mIsSelected = false;
        }

        MentionRange nearbyRange = getRangeOfNearbyMentionString(selStart, selEnd);

        if (nearbyRange == null) {
            return;
        }


        if (selStart == selEnd) {
            setSelection(nearbyRange.nearestEdge(selStart));
        } else {
            if (selEnd < nearbyRange.end) {
                setSelection(selStart, nearbyRange.end);
            }
            if (selStart > nearbyRange.start) {
                setSelection(nearbyRange.start, selEnd);
            }
        }

    }

    private void init() {
        mRangeArrayList = new ArrayList<>(5);
        mPattern = Pattern.compile(DEFAULT_MENTION_PATTERN);
        mTopicPattern = Pattern.compile(TOPIC_MENTION_PATTERN);
    }

    private void colorMentionString() {

        mIsSelected = false;
        if (mRangeArrayList != null) {
            mRangeArrayList.clear();
        }

        Editable str = getText();

        if (str == null || TextUtils.isEmpty(str.toString())) {
            return;
        }

        getText().length();
        if (getText() instanceof SpannableStringBuilder) {
            String text = str.toString();

            //** 查找话题
            Matcher matcher = mTopicPattern.matcher(text);
            int startIndex = -1;

            while (matcher.find()) {
                String topic = matcher.group();
                startIndex = startIndex != -1 ? text
                        .indexOf(topic, startIndex) : text.indexOf(topic);
                int endIndex = startIndex + topic.length();
                mRangeArrayList.add(new MentionRange(startIndex, endIndex)); //保存所有的选中范围
                startIndex = endIndex;
            }
        }

        String text = str.toString();

        Matcher matcher = mPattern.matcher(text);
        int startIndex = -1;

        while (matcher.find()) {
            String name = matcher.group();
            startIndex = startIndex != -1 ? text
                    .indexOf(name, startIndex) : text.indexOf(name);
            int endIndex = startIndex + name.length();
            mRangeArrayList.add(new MentionRange(startIndex, endIndex)); //保存所有的选中范围
            startIndex = endIndex;
        }
    }

    protected MentionRange getRangeOfClosestMentionString(int selStart, int selEnd) {
        if (mRangeArrayList == null) {
            return null;
        }

        for (MentionRange range : mRangeArrayList) {
            if (range.containsSelection(selStart, selEnd)) {
                return range;
            }
        }
        return null;
    }

    private MentionRange getRangeOfNearbyMentionString(int selStart, int selEnd) {
        if (mRangeArrayList == null) {
            return null;
        }

        for (MentionRange range : mRangeArrayList) {
            if (range.overlapsSelection(selStart, selEnd)) {
                return range;
            }
        }
        return null;
    }
}
