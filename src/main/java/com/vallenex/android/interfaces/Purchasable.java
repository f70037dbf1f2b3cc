package com.vallenex.android.interfaces;

/** Content that is bought or rented. */
public interface Purchasable extends CommonInfo, PurchasableUnit {
}
