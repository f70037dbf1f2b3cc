package com.vallenex.android.backoffice.tv

import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram

/** A channel found by a search, with the program it airs now (null when unknown). */
class ItvChannelWithSchedule(val channel: TvChannel, val schedule: TvProgram?) : TvChannel by channel
