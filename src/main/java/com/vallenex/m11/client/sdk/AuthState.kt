package com.vallenex.m11.client.sdk

/** READY: a session is running; LOGIN: the client has to log in. */
enum class AuthState { READY, LOGIN }
