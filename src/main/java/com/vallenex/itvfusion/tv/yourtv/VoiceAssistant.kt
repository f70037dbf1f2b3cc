/*
 * Wraps one platform SpeechRecognizer in a process-wide object that turns a single spoken
 * utterance into a SpeechCommand. create builds the recognizer once and attaches
 * recognitionListener. startListening stores the caller's VoiceCommandListener and starts
 * recognition with a fixed intent. The stored listener is one-shot: onResults or onError hands it
 * a command and clears it, which also makes isListening false. destroy releases both, and must run
 * before create can build a new recognizer.
 */
package com.vallenex.itvfusion.tv.yourtv

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object VoiceAssistant {
    const val CONSIDER_INFO_VIEW = false
    private val TAG = VoiceAssistant::class.simpleName
    private var recognizer: SpeechRecognizer? = null
    /**
     * Built once and reused for every session, with the free-form model and a US English language
     * tag.
     */
    private val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString())
    }
    private var voiceCommandListener: VoiceCommandListener? = null

    @JvmStatic
    fun create(context: Context) {
        // Repeat calls keep the first recognizer. If recognition is unavailable, recognizer stays
        // null and every other entry point does nothing.
        if (null != recognizer) {
            return
        }
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context)?.also {
                it.setRecognitionListener(recognitionListener)
            }
        }
    }

    @JvmStatic
    fun destroy() {
        recognizer?.destroy()
        recognizer = null
        voiceCommandListener = null
    }

    @JvmStatic
    fun isActive(): Boolean {
        return null != recognizer
    }

    @JvmStatic
    fun isListening(): Boolean {
        return null != voiceCommandListener
    }

    @JvmStatic
    fun startListening(voiceCommandListener: VoiceCommandListener) {
        if (null == recognizer) {
            return
        }
        // A second caller while a session is pending is ignored and never receives a command.
        if (isListening()) {
            return
        }
        this.voiceCommandListener = voiceCommandListener
        recognizer?.startListening(speechRecognizerIntent)
    }

    @JvmStatic
    fun stopListening() {
        // This only asks the recognizer to end capture. The listener stays registered until
        // onResults or onError delivers a command.
        if (!isListening()) return
        recognizer?.stopListening()
    }

    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle) {
            voiceCommandListener?.let { listener ->
                listener.onListening()
            }
        }

        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray) {}
        override fun onEndOfSpeech() {}
        override fun onError(error: Int) {
            // Every error code maps to UnknownCommand, so the caller always gets a reply and
            // isListening turns false.
            var command: SpeechCommand = SpeechCommand.UnknownCommand
            voiceCommandListener?.onCommand(command)
            voiceCommandListener = null
        }

        override fun onResults(results: Bundle) {
            val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            var key = ""
            // A null or empty result list leaves the key empty. Otherwise only the first
            // hypothesis, lowercased, is matched.
            if (null != text && text.isNotEmpty()) {
                key = text[0].lowercase(Locale.ROOT)
            }
            var command: SpeechCommand = SpeechCommand.fromText(key)
            // A bare "channel" carries no name to play
            if (command == SpeechCommand.PlayByName && command.speech == "channel") {
                command = SpeechCommand.UnknownCommand
            }
            voiceCommandListener?.onCommand(command)
            voiceCommandListener = null
        }

        override fun onPartialResults(partialResults: Bundle) {
        }

        override fun onEvent(eventType: Int, params: Bundle) {
        }
    }
}
