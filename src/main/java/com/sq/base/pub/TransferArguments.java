/*
 * Carries a source page name, an integer id and a Bundle between screens, and can be written to
 * and rebuilt from an Android Parcel. writeToParcel, the Parcel constructor and readFromParcel all
 * use the same field order, so CREATOR can restore an instance written by writeToParcel.
 */
package com.sq.base.pub;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransferArguments implements Serializable, Parcelable {
    public static final Parcelable.Creator<TransferArguments> CREATOR = new Parcelable.Creator<TransferArguments>() {
        @Override
        public TransferArguments createFromParcel(Parcel parcel) {
            return new TransferArguments(parcel);
        }

        @Override
        public TransferArguments[] newArray(int i) {
            return new TransferArguments[i];
        }
    };
    private Bundle bundle;
    private String fromPage;
    /**
     * Stays 0 after the page-and-bundle constructor until setId is called.
     */
    private int id;

    @Override
    public int describeContents() {
        return 0;
    }

    public TransferArguments(String fromPage, Bundle bundle) {
        this.fromPage = fromPage;
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public String getFromPage() {
        return this.fromPage;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Overwrites all three fields in place, reading in the same order as writeToParcel.
     */
    public void readFromParcel(Parcel parcel) {
        this.fromPage = parcel.readString();
        this.id = parcel.readInt();
        this.bundle = parcel.readBundle();
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TransferArguments{fromPage='" + this.fromPage + '\'' + ", id=" + this.id + ", bundle =" + this.bundle + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order fromPage, id, bundle must match the reads in readFromParcel and the Parcel
        // constructor; changing one side alone shifts every later field.
        parcel.writeString(this.fromPage);
        parcel.writeInt(this.id);
        parcel.writeBundle(this.bundle);
    }

    public TransferArguments(Parcel parcel) {
        this.fromPage = parcel.readString();
        this.id = parcel.readInt();
        this.bundle = parcel.readBundle();
    }
}
