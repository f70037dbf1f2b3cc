package com.vallenex.android.backoffice

/** Credentials that the device was provisioned with, handed to the session for its login. */
class ProvisionCredentialsResult(val credentials: Map<String, Any>)
