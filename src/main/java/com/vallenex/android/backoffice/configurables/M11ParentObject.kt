/*
 * Contract for objects that expose a data source type and input object.
 */
package com.vallenex.android.backoffice.configurables

interface M11ParentObject {
    val dataSourceType: String?
    val input: M11JsonObject?
}
