/*
 * Declares an empty class with no members.
 */
package com.vallenex.m11.client.sdk.storage

class PermanentStoreKt {
}
