/*
 * Registers card factories with the shared CardRegistry under string type keys. Each factory
 * inflates one item layout and wraps the view in a Card with a single presenter. One factory
 * instance serves both USER_VIDEO and LIKE_VIDEO, so those two types share a layout and a
 * presenter. These types can be created through the registry only after registerViewHolders has
 * run.
 */
package com.calbenor.android.ui.ugc.registry;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.card.Card;
import com.calbenor.android.base.basefragment.card.CardFactory;
import com.calbenor.android.base.basefragment.card.CardRegistry;
import com.calbenor.android.ui.ugc.personal.PersonalVideoHolder;
import com.calbenor.android.ui.ugc.music.item.MusicTopicItemHolder;
import com.calbenor.android.ui.ugc.topic.video.TopicVideoHolder;
import com.calbenor.android.ui.ugc.userinfo.holder.DraftCardHolder;
import com.calbenor.android.ui.ugc.userinfo.holder.VideoCardHolder;
import com.calbenor.base.util.ViewUtils;

public class UGCViewHolderRegistry {
    public static void registerViewHolders() {
        CardFactory topicFactory = new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                // Each factory builds the view in createView and attaches the presenter in
                // createCard, which receives that view.
                return ViewUtils.inflateTyped(parent, R.layout.ugc_topic_list_item_new);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view).addPresenter(new TopicVideoHolder());
            }
        };
        CardRegistry.getInstance().addProvider("HASH_TAG", topicFactory);

        CardFactory userVideoFactory = new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                return ViewUtils.inflateTyped(parent, R.layout.ugc_video_author_list_item);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view).addPresenter(new VideoCardHolder());
            }
        };
        // The same factory object goes under two keys, so any change to it affects both USER_VIDEO
        // and LIKE_VIDEO cards.
        CardRegistry.getInstance().addProvider("USER_VIDEO", userVideoFactory);
        CardRegistry.getInstance().addProvider("LIKE_VIDEO", userVideoFactory);

        CardFactory draftUserVideoFactory = new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                // This layout id comes from com.ali.android.R, not from the video module's R that
                // the other factories use.
                return ViewUtils.inflateTyped(parent, com.ali.android.R.layout.ugc_draft_video_item);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view).addPresenter(new DraftCardHolder());
            }
        };
        CardRegistry.getInstance().addProvider("DRAFT_VIDEO", draftUserVideoFactory);

        CardFactory personaFactory = new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                return ViewUtils.inflateTyped(parent, R.layout.ugc_video_personal_list_item);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view).addPresenter(new PersonalVideoHolder());
            }
        };
        CardRegistry.getInstance().addProvider("PERSONAL_VIDEO", personaFactory);

        CardFactory musicTopicFactory = new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                return ViewUtils.inflateTyped(parent, R.layout.music_topic_item_layout);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view).addPresenter(new MusicTopicItemHolder());
            }
        };
        CardRegistry.getInstance().addProvider("MUSIC_VIDEO", musicTopicFactory);

    }
}
