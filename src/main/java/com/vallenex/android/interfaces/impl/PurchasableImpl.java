/*
 * Holds an item's price, purchase state, rental length, due date, playable id and purchase-proof
 * token, built by copying another PurchasableUnit, from mapped JSON, or from a Parcel. isPurchased
 * combines the stored flag with a rental expiry check against the current clock, so its answer can
 * change over time without any field changing.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class PurchasableImpl implements PurchasableUnit, Parcelable {

    private final double mPrice;
    private final boolean mFree;
    private boolean mPurchased;
    private final int mRentHours;
    private final long mDueDate;
    private final String mPlayableId;
    private final String mPurchaseProofToken;

    /**
     * Copies isPurchased() rather than the raw flag, so a source whose rental has already expired
     * yields a copy with mPurchased false.
     */
    public PurchasableImpl(final PurchasableUnit purchasableUnit) {
        mPrice = purchasableUnit.getPrice();
        mFree = purchasableUnit.isFree();
        mPurchased = purchasableUnit.isPurchased();
        mRentHours = purchasableUnit.getRentHours();
        mDueDate = purchasableUnit.getDueDate();
        mPlayableId = purchasableUnit.getPlayableId();
        mPurchaseProofToken = purchasableUnit.getPurchaseProofToken();
    }

    public PurchasableImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        mPrice = mapper.valueFor(object, json, "PurchasableUnit.price", 0.0);
        // Free only when the price is exactly zero, including when the price field is missing.
        mFree = mPrice == 0;
        mPurchased = mapper.valueFor(object, json, "PurchasableUnit.purchased", false);
        // purchased_browse is consulted only when purchased is false or missing, so either field
        // set to true marks the item purchased.
        if (!mPurchased) {
            mPurchased = mapper.valueFor(object, json, "PurchasableUnit.purchased_browse", false);
        }
        int hours = mapper.valueFor(object, json, "PurchasableUnit.rent_hours", 0);
        // rent_days is used only when rent_hours is 0 or missing; for example, 2 days gives 48
        // hours.
        mRentHours = hours == 0 ? (mapper.valueFor(object, json, "PurchasableUnit.rent_days", 0) * 24) : hours;
        mDueDate = mapper.valueFor(object, json, "PurchasableUnit.due_date", 0L);
        mPlayableId = mapper.valueFor(object, json, "PurchasableUnit.playable_id", "");
        mPurchaseProofToken = mapper.valueFor(object, json, "PurchasableUnit.purchase_proof_token", "");
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected PurchasableImpl(Parcel in) {
        mPrice = in.readDouble();
        mFree = in.readByte() != 0;
        mPurchased = in.readByte() != 0;
        mRentHours = in.readInt();
        mDueDate = in.readLong();
        mPlayableId = in.readString();
        mPurchaseProofToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public boolean isFree() {
        return mFree;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased && !isExpiredRent();
    }

    @Override
    public boolean isExpiredRent() {
        // The due date is compared with System.currentTimeMillis, so it is read as epoch
        // milliseconds; 0 or a negative value means no expiry.
        return getDueDate() > 0 && getDueDate() < System.currentTimeMillis();
    }

    @Override
    public int getRentHours() {
        return mRentHours;
    }

    @Override
    public long getDueDate() {
        return mDueDate;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public String getPurchaseProofToken() {
        return mPurchaseProofToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mPrice);
        dest.writeByte((byte) (mFree ? 1 : 0));
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeInt(mRentHours);
        dest.writeLong(mDueDate);
        dest.writeString(mPlayableId);
        dest.writeString(mPurchaseProofToken);
    }

    public static final Creator<PurchasableImpl> CREATOR = new Creator<PurchasableImpl>() {
        @Override
        public PurchasableImpl createFromParcel(Parcel in) {
            return new PurchasableImpl(in);
        }

        @Override
        public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };
}
