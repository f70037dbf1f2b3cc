package com.vallenex.android.backoffice.configurables

/** A JSON object of the m11 configuration (a page, a slot, a nav panel) as the SDK gives it: a map. */
typealias M11JsonObject = Map<String, Any?>
