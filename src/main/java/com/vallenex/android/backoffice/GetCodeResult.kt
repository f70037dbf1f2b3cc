package com.vallenex.android.backoffice

import com.vallenex.android.toM11Object
import org.json.JSONObject

/** The backend's answer to an assisted-login code request: the code the user enters elsewhere, and the whole answer, which logs in. */
class GetCodeResult(json: JSONObject) {
    val activationCode: String = json.optString("activationCode")
    val rawResult: Map<String, Any?> = json.toM11Object()
}
