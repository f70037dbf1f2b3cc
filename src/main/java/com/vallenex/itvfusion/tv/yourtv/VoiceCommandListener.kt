/*
 * Callback contract that VoiceAssistant uses to report when listening starts and which command was
 * recognized.
 */
package com.vallenex.itvfusion.tv.yourtv

interface VoiceCommandListener {
    fun onListening()
    fun onCommand(command: SpeechCommand)
}
