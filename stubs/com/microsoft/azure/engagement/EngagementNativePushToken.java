package com.microsoft.azure.engagement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the analytics SDK's push token (the SDK is not served by any package registry): a
 * token value and the push service it belongs to, parcelable so that it can cross the service
 * interface.
 */
public class EngagementNativePushToken implements Parcelable {

    /**
     * The push service that issued the token.
     */
    public enum Type {
        GCM, ADM
    }

    public static final Parcelable.Creator<EngagementNativePushToken> CREATOR = new Parcelable.Creator<EngagementNativePushToken>() {
        @Override
        public EngagementNativePushToken createFromParcel(Parcel in) {
            String token = in.readString();
            int type = in.readInt();
            return new EngagementNativePushToken(token, type < 0 ? null : Type.values()[type]);
        }

        @Override
        public EngagementNativePushToken[] newArray(int size) {
            return new EngagementNativePushToken[size];
        }
    };

    private final String token;
    private final Type type;

    private EngagementNativePushToken(String token, Type type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(token);
        out.writeInt(type == null ? -1 : type.ordinal());
    }
}
