/*
 * Use case that returns the built-in emoji list as an immediate success result; each run gives a
 * new ArrayList copy, so changing it leaves the cached source list untouched.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import com.calbenor.android.base.arch.ICallback;
import com.calbenor.android.base.arch.Result;
import com.calbenor.android.base.arch.UseCase;

import java.util.ArrayList;
import java.util.List;

public class EmojiListLoader extends UseCase<List<String>, Void> {
    @Override
    protected void run(Void aVoid, ICallback<List<String>> callback) {
        callback.onResult(Result.success(getEmojis()));
    }

    private List<String> getEmojis() {
        return new ArrayList<String>(EmojiSource.getEmojis());
    }
}
