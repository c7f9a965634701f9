/*
 * Carries the data for one ad request between Android components as a Parcelable. The public
 * constructor fixes the unit id and type and generates a request id. prepare then stores the
 * network type and builds the signed URL. createTracker passes the id, unit id and network type on
 * to an AlxTracker, and the timestamp is set from outside.
 */
package com.nornelix.net.lib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravavo.bridge.LocationHolder;
import com.dravavo.bridge.RequestUtils;
import com.nornelix.entity.AlxTracker;

public class AlxRequestBean implements Parcelable {
    private String signedUrl;
    private int adType;
    private String adUnitId;
    private String requestId;
    private int networkType;
    private long timestamp;


    public String getAdUnitId() {
        return this.adUnitId;
    }


    public AlxRequestBean(String adUnitId, int adType) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        // Each bean gets its own request id at construction, and that id goes into the signed URL,
        // the tracker and the parcel.
        this.requestId = RequestUtils.generateRequestId();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other would mix up values such as adType and networkType.
     */
    protected AlxRequestBean(Parcel in) {
        this.signedUrl = in.readString();
        this.adType = in.readInt();
        this.adUnitId = in.readString();
        this.requestId = in.readString();
        this.networkType = in.readInt();
        this.timestamp = in.readLong();
    }

    public static final Creator<AlxRequestBean> CREATOR = new Creator<AlxRequestBean>() {
        @Override
        public AlxRequestBean createFromParcel(Parcel in) {
            return new AlxRequestBean(in);
        }

        @Override
        public AlxRequestBean[] newArray(int size) {
            return new AlxRequestBean[size];
        }
    };

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // Refreshes location data, records the network type and builds the request URL.
    public void prepare(Context context) {
        LocationHolder.update(context);
        // The network type is stored before the URL is built because the same value is passed to
        // buildSignedUrl and later to createTracker.
        this.networkType = RequestUtils.getNetworkType(context);
        this.signedUrl = RequestUtils.buildSignedUrl(context, this.adUnitId,
                this.requestId, this.adType, this.networkType);
    }

    public int getAdType() {
        return this.adType;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getSignedUrl() {
        return this.signedUrl;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * If prepare has not run, networkType is still its default of 0 and the tracker gets that
     * value.
     */
    public AlxTracker createTracker() {
        return new AlxTracker(this.requestId, this.adUnitId, this.networkType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // signedUrl is null here if prepare was never called, which writeString accepts and the
        // Parcel constructor reads back as null.
        dest.writeString(this.signedUrl);
        dest.writeInt(this.adType);
        dest.writeString(this.adUnitId);
        dest.writeString(requestId);
        dest.writeInt(this.networkType);
        dest.writeLong(this.timestamp);
    }
}
