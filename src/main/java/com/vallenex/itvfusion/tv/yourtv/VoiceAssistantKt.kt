/*
 * Turns recognized number text into an Int, next to private spoken-phrase constants.
 */
@file:JvmName("VoiceAssistantKt")

package com.vallenex.itvfusion.tv.yourtv

private const val COMMAND_PREVIOUS_CHANEL = "previous channel"
private const val COMMAND_NEXT_CHANNEL = "next channel"
private const val COMMAND_CHANNEL_DOWN = "channel down"
private const val COMMAND_CHANEL_UP = "channel up"
private const val COMMAND_GO_TO = "go to"
private const val COMMAND_CHANNEL_NUMBER = "channel number"
private const val COMMAND_CHANNEL_NAME = "channel name"
private const val COMMAND_PLAY_BY_NUMBER = "play by number"
private const val COMMAND_PLAY_BY_NAME = "play by name"
private const val COMMAND_CHANEL_KEY = "channel"

/**
 * Matching is exact and case-sensitive. "seven" gives 7 and "12" gives 12, but "Seven", " seven",
 * "ten" or a value beyond Int range all give 0. So does "0", which means 0 cannot be told apart
 * from a failure.
 */
fun textToNumber(text: String): Int {
    return when (text) {
        "one" -> 1
        "two" -> 2
        "three" -> 3
        "four" -> 4
        "five" -> 5
        "six" -> 6
        "seven" -> 7
        "eight" -> 8
        "nine" -> 9
        else -> {
            var number = 0
            try{
                number = text.toInt()
            }catch (exception: NumberFormatException){
            }
            number
        }
    }
}
