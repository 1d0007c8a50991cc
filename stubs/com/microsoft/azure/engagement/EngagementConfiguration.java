/*
 * Sends the connection string and four location switches through a Parcel: writeToParcel writes
 * the string, then each switch as 1 or 0, and CREATOR reads them back in that same order, so a new
 * field must go at the same place on both sides.
 */
package com.microsoft.azure.engagement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the analytics SDK's configuration (the SDK is not served by any package registry):
 * the connection string and the four location report switches, parcelable so that it can cross
 * the service interface.
 */
public class EngagementConfiguration implements Parcelable {

    public static final Parcelable.Creator<EngagementConfiguration> CREATOR = new Parcelable.Creator<EngagementConfiguration>() {
        @Override
        public EngagementConfiguration createFromParcel(Parcel in) {
            EngagementConfiguration configuration = new EngagementConfiguration();
            configuration.connectionString = in.readString();
            configuration.lazyAreaLocationReport = in.readInt() != 0;
            configuration.realtimeLocationReport = in.readInt() != 0;
            configuration.fineRealtimeLocationReport = in.readInt() != 0;
            configuration.backgroundRealtimeLocationReport = in.readInt() != 0;
            return configuration;
        }

        @Override
        public EngagementConfiguration[] newArray(int size) {
            return new EngagementConfiguration[size];
        }
    };

    private String connectionString;
    private boolean lazyAreaLocationReport;
    private boolean realtimeLocationReport;
    private boolean fineRealtimeLocationReport;
    private boolean backgroundRealtimeLocationReport;

    public EngagementConfiguration() {
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public boolean isLazyAreaLocationReport() {
        return lazyAreaLocationReport;
    }

    public void setLazyAreaLocationReport(boolean lazyAreaLocationReport) {
        this.lazyAreaLocationReport = lazyAreaLocationReport;
    }

    public boolean isRealtimeLocationReport() {
        return realtimeLocationReport;
    }

    public void setRealtimeLocationReport(boolean realtimeLocationReport) {
        this.realtimeLocationReport = realtimeLocationReport;
    }

    public boolean isFineRealtimeLocationReport() {
        return fineRealtimeLocationReport;
    }

    public void setFineRealtimeLocationReport(boolean fineRealtimeLocationReport) {
        this.fineRealtimeLocationReport = fineRealtimeLocationReport;
    }

    public boolean isBackgroundRealtimeLocationReport() {
        return backgroundRealtimeLocationReport;
    }

    public void setBackgroundRealtimeLocationReport(boolean backgroundRealtimeLocationReport) {
        this.backgroundRealtimeLocationReport = backgroundRealtimeLocationReport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(connectionString);
        out.writeInt(lazyAreaLocationReport ? 1 : 0);
        out.writeInt(realtimeLocationReport ? 1 : 0);
        out.writeInt(fineRealtimeLocationReport ? 1 : 0);
        out.writeInt(backgroundRealtimeLocationReport ? 1 : 0);
    }
}
