/*
 * Singleton that maps template strings to card factories through integer ids. getId turns a
 * template into its hash code, or into UNKNOWN_CARD_ID when the template is empty or unregistered.
 * createCard then uses that id to look up a factory. The constructor registers the
 * "RIPPLE_UNKNOWN_CARD" factory, and UNKNOWN_CARD_ID is that same string's hash code, so the
 * fallback id always resolves to a card with a single TitlePresenter.
 */
package com.calbenor.android.base.basefragment.card;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class CardRegistry {

    private static final String TAG = "b";

    private static CardRegistry instance = null;
    public static final int UNKNOWN_CARD_ID = "RIPPLE_UNKNOWN_CARD".hashCode();

    private Map<String, Integer> idsByTemplate;
    private Map<Integer, RegistryEntry> providersById;

    public static CardRegistry getInstance() {
        if (instance == null) {
            instance = new CardRegistry();
        }

        return instance;
    }

    private CardRegistry() {
        idsByTemplate = new HashMap<>();
        providersById = new HashMap<>();
        registerDefaults();

    }

    /**
     * Rejects empty and duplicate template names. The id stored is template.hashCode(), so
     * getId("foo") later returns "foo".hashCode().
     */
    public void addProvider(String template, CardFactory provider) {
        if (TextUtils.isEmpty(template)) {
            throw new IllegalArgumentException("template must not null");
        }

        if (idsByTemplate.containsKey(template)) {
            throw new IllegalArgumentException("template=" + template + " already exist!");
        }
        Log.d(TAG, "addProvider : " + template);

        int id = template.hashCode();
        idsByTemplate.put(template, id);
        providersById.put(id, new RegistryEntry(template, provider));
    }

    public int getId(String template) {
        if (TextUtils.isEmpty(template) || !idsByTemplate.containsKey(template)) {
            return UNKNOWN_CARD_ID;
        }

        return idsByTemplate.get(template);
    }

    /**
     * Returns null when no factory is registered under the id.
     */
    public Card createCard(ViewGroup parent, int id) {
        if (providersById.containsKey(id)) {
            return providersById.get(id).provider.create(parent);
        }
        return null;
    }

    /**
     * Runs from the constructor, so the fallback entry exists before getInstance returns.
     */
    private void registerDefaults() {
        addProvider("RIPPLE_UNKNOWN_CARD", new CardFactory() {
            @Override
            protected View createView(ViewGroup parent) {
                return ViewUtils.inflateTyped(parent, R.layout.feed_unknown_card);
            }

            @Override
            protected Card createCard(View view) {
                return new Card(view)
                        .addPresenter(new TitlePresenter());
            }
        });
    }

    private static class RegistryEntry {

        String template;
        CardFactory provider;

        public RegistryEntry(String template, CardFactory provider) {
            this.template = template;
            this.provider = provider;
        }

    }
}
