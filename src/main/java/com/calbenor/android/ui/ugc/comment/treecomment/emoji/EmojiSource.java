/*
 * Builds the fixed list of emoji strings for the panel once and keeps it in a static field for all
 * later calls. Most entries come from Character.toChars on a code point above 0xFFFF, which yields
 * a two-char surrogate pair; a few are literal strings stored as written. Some entries are added
 * only on Lollipop (API 21) or later. On those devices the list is longer, and every entry after a
 * gated one sits at a later index.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

class EmojiSource {
    public static List<String> getEmojis() {
        // The first call fills the list, and each later call returns that same instance, so a
        // caller that changes it should work on a copy, as EmojiListLoader does.
        if (emojiList == null) {
            emojiList = new ArrayList<>();
            emojiList.add(new String(Character.toChars(0x1F600)));
            emojiList.add(new String(Character.toChars(0x1F601)));
            emojiList.add(new String(Character.toChars(0x1F602)));
            emojiList.add(new String(Character.toChars(0x1F600)));
            emojiList.add(new String(Character.toChars(0x1F605)));
            emojiList.add(new String(Character.toChars(0x1F606)));
            emojiList.add(new String(Character.toChars(0x1F609)));
            emojiList.add(new String(Character.toChars(0x1F60A)));
            emojiList.add(new String(Character.toChars(0x1F60E)));
            emojiList.add(new String(Character.toChars(0x1F60D)));
            emojiList.add(new String(Character.toChars(0x1F618)));
            // 0x263A is below 0xFFFF, so toChars gives a single char here, unlike its neighbours.
            emojiList.add(new String(Character.toChars(0x263A)));

            // On API 21 and up this entry takes index 12, right after the entry at index 11; below
            // API 21 the next unconditional entry takes index 12 instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emojiList.add("\uD83E\uDD17");
            }

            emojiList.add(new String(Character.toChars(0x1F636)));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emojiList.add("\uD83D\uDE44");
            }
            emojiList.add(new String(Character.toChars(0x1F625)));
            emojiList.add(new String(Character.toChars(0x1F62A)));
            emojiList.add(new String(Character.toChars(0x1F634)));
            emojiList.add(new String(Character.toChars(0x1F445)));
            emojiList.add(new String(Character.toChars(0x1F61D)));

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emojiList.add(new String(Character.toChars(0x1F643)));
                emojiList.add(new String(Character.toChars(0x1F911)));
                emojiList.add("☹\uFE0F");
            }

            emojiList.add(new String(Character.toChars(0x1F624)));
            emojiList.add(new String(Character.toChars(0x1F62D)));
            emojiList.add(new String(Character.toChars(0x1F628)));
            emojiList.add(new String(Character.toChars(0x1F62C)));
            emojiList.add(new String(Character.toChars(0x1F631)));
            emojiList.add(new String(Character.toChars(0x1F633)));
            emojiList.add(new String(Character.toChars(0x1F635)));
            emojiList.add(new String(Character.toChars(0x1F620)));
            emojiList.add(new String(Character.toChars(0x1F637)));

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emojiList.add(new String(Character.toChars(0x1F922)));
            }

            emojiList.add(new String(Character.toChars(0x1F607)));

            emojiList.add(new String(Character.toChars(0x1F608)));

            emojiList.add(new String(Character.toChars(0x1F47F)));
            emojiList.add(new String(Character.toChars(0x1F479)));
            emojiList.add(new String(Character.toChars(0x1F47B)));
            emojiList.add(new String(Character.toChars(0x1F47D)));
            emojiList.add(new String(Character.toChars(0x1F47E)));
            // This is the last gated entry: on API 21 and up, every entry after this point sits
            // seven positions later than it does below API 21.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emojiList.add("\uD83E\uDD16");
            }

            emojiList.add(new String(Character.toChars(0x1F4A9)));
            emojiList.add(new String(Character.toChars(0x1F63A)));
            emojiList.add(new String(Character.toChars(0x1F638)));
            emojiList.add(new String(Character.toChars(0x1F639)));
            emojiList.add(new String(Character.toChars(0x1F63B)));
            emojiList.add(new String(Character.toChars(0x1F63C)));
            emojiList.add(new String(Character.toChars(0x1F63D)));
            emojiList.add(new String(Character.toChars(0x1F640)));
            emojiList.add(new String(Character.toChars(0x1F63F)));
            emojiList.add(new String(Character.toChars(0x1F63E)));
            emojiList.add(new String(Character.toChars(0x1F648)));
            emojiList.add(new String(Character.toChars(0x1F649)));
            emojiList.add(new String(Character.toChars(0x1F64A)));
            emojiList.add(new String(Character.toChars(0x1F440)));
            emojiList.add(new String(Character.toChars(0x1F444)));

            emojiList.add(new String(Character.toChars(0x1F48B)));
            emojiList.add(new String(Character.toChars(0x1F498)));
            emojiList.add("❤\uFE0F");
            emojiList.add(new String(Character.toChars(0x1F494)));
            emojiList.add(new String(Character.toChars(0x1F495)));
            emojiList.add(new String(Character.toChars(0x1F496)));

            emojiList.add(new String(Character.toChars(0x1F48C)));
            emojiList.add(new String(Character.toChars(0x1F4A4)));
            emojiList.add(new String(Character.toChars(0x1F484)));
            emojiList.add(new String(Character.toChars(0x1F48D)));
            emojiList.add(new String(Character.toChars(0x1F48E)));
            emojiList.add(new String(Character.toChars(0x1F451)));
            emojiList.add(new String(Character.toChars(0x1F31A)));
            emojiList.add(new String(Character.toChars(0x1F389)));
            emojiList.add(new String(Character.toChars(0x1F381)));
        }
        // There are 64 unconditional entries, plus 7 gated ones on API 21 and up, for 71 in all.
        // In the seven-column grid that makes 10 rows below API 21 and 11 rows above, each with a
        // single item in its last row.
        return emojiList;
    }

    /**
     * The field is only ever assigned inside getEmojis and never reset, so the platform checks run
     * just on the first call.
     */
    private static List<String> emojiList;
}
