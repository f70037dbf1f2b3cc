package com.vallenex.android.interfaces;

/** An on-demand bundle of assets. */
public interface VodBundle extends CommonInfo {
}
