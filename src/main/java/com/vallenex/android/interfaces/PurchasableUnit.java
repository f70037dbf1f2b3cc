package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** What buying or renting a content costs and whether it is bought; the due date is in ms. */
public interface PurchasableUnit extends Parcelable {
    double getPrice();

    boolean isFree();

    boolean isPurchased();

    boolean isExpiredRent();

    int getRentHours();

    long getDueDate();

    String getPlayableId();

    String getPurchaseProofToken();
}
