/*
 * Turns recognized speech into a channel command by matching the start of the text against each
 * prefix, ignoring case. The constants themselves hold the mutable text, number and speech, so
 * each fromText call overwrites the values from earlier calls.
 */
package com.vallenex.itvfusion.tv.yourtv

enum class SpeechCommand(val prefix: String) {
    UnknownCommand(""),
    NextChannel("next channel"),
    ChannelDown("channel down"),
    PreviousChannel("previous channel"),
    ChannelUp("channel up"),
    ChannelNumber("channel number"),
    ChannelName("channel name"),
    GotoChanel("go to"),
    PlayByNumber("play by number"),
    PlayByName("play by name");

    var text = ""
    var number: Int = 0
    lateinit var speech: String

    companion object {
        /**
         * Prefixes are checked in order. Text with no prefix becomes PlayByNumber when
         * textToNumber gives a positive value, and PlayByName otherwise, so UnknownCommand is
         * never returned.
         */
        fun fromText(speech: String): SpeechCommand {
            val command = when {
                speech.startsWith(NextChannel.prefix, true) -> NextChannel
                speech.startsWith(ChannelDown.prefix, true) -> ChannelDown
                speech.startsWith(PreviousChannel.prefix, true) -> PreviousChannel
                speech.startsWith(ChannelUp.prefix, true) -> ChannelUp
                speech.startsWith(ChannelNumber.prefix, true) -> ChannelNumber
                speech.startsWith(ChannelName.prefix, true) -> ChannelName
                speech.startsWith(GotoChanel.prefix, true) -> GotoChanel
                textToNumber(speech) > 0 -> PlayByNumber
                else -> PlayByName
            }

            command.speech = speech

            // Prefixed commands keep only the text after the prefix; play commands keep the whole speech
            if (command !in PlayByNumber..PlayByName) {
                if (speech.length > command.prefix.length + 1) {
                    command.text = speech.substring(command.prefix.length + 1).trim().lowercase()
                } else {
                    command.text = ""
                }
            } else {
                command.text = speech
            }

            // The number is parsed from the stored text, so PlayByNumber parses the whole speech
            // again.
            command.number = textToNumber(command.text)

            return command
        }
    }
}
