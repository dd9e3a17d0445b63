// Plain stand-in for Twitter Kit's OAuth token (token and secret).
package com.twitter.sdk.android.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Twitter Kit's token also records when it was created; this one holds and parcels only the token
 * and the secret.
 */
public class TwitterAuthToken implements Parcelable {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public static final Creator<TwitterAuthToken> CREATOR = new Creator<TwitterAuthToken>() {
        @Override
        public TwitterAuthToken createFromParcel(Parcel in) {
            return new TwitterAuthToken(in.readString(), in.readString());
        }

        @Override
        public TwitterAuthToken[] newArray(int size) {
            return new TwitterAuthToken[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(secret);
    }
}
