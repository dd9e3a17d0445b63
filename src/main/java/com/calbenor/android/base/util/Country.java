/*
 * Holds a country's name code, phone code, local name and English name, and loads the full list by
 * parsing the raw XML resource country into these objects. loadCountries defers the parse until
 * subscription and runs it on the subscribing thread, emitting one list and completing; EGYPT
 * serves as the default entry.
 */
package com.calbenor.android.base.util;

import android.content.Context;

import com.alibaba.vaka.video.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Country {

    private String nameCode;

    private String phoneCode;

    private String name;

    private String englishName;

    public Country() {
    }

    public Country(String nameCode, String phoneCode, String name, String englishName) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
        this.englishName = englishName;
    }

    public void setNameCode(String nameCode) {
        this.nameCode = nameCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getNameCode() {
        return nameCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    @Override
    public String toString() {
        return "Country{" +
                "nameCode='" + nameCode + '\'' +
                ", phoneCode='" + phoneCode + '\'' +
                ", name='" + name + '\'' +
                ", englishName='" + englishName + '\'' +
                '}';
    }

    public static final Country EGYPT = new Country("eg", "20", "Egypt", "Egypt");

    /**
     * Same instance as EGYPT, so code holding DEFAULT sees any setter changes made through EGYPT.
     */
    public static final Country DEFAULT = EGYPT;

    /**
     * Nothing is read until a subscriber arrives, and each subscription parses the resource again.
     */
    public static Observable<List<Country>> loadCountries(final Context context) {
       return Observable.create(new ObservableOnSubscribe<List<Country>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Country>> emitter) throws Exception {
                parseCountries(context, emitter);
            }
        });
    }

    private static void parseCountries(Context context, ObservableEmitter<List<Country>> emitter) {
        List<Country> countries = new ArrayList<>();
        XmlPullParserFactory pullFactory;
        try {
            pullFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = pullFactory.newPullParser();
            pullParser.setInput(context.getResources().openRawResource(R.raw.country)
                    , "UTF-8");
            int eventType = pullParser.getEventType();
            // The loop acts only on END_TAG events named country, so each such element yields one
            // entry in document order; other elements and text are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        if (nodeName.equals("country")) {
                            Country country = new Country();
                            // Name codes are upper-cased, so eg in the file becomes EG; a missing
                            // name_code attribute throws a NullPointerException, which the catches
                            // below don't handle and Observable.create delivers to the subscriber
                            // as an error.
                            country.setNameCode(pullParser.getAttributeValue(null, "name_code").toUpperCase());
                            country.setPhoneCode(pullParser.getAttributeValue(null, "phone_code"));
                            country.setEnglishName(pullParser.getAttributeValue(null, "english_name"));
                            country.setName(pullParser.getAttributeValue(null, "name"));
                            countries.add(country);
                        }
                        break;
                }
                eventType = pullParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            emitter.onError(e);
        } catch (IOException e){
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onNext(countries);
        emitter.onComplete();
    }
}
