package com.vallenex.android.backoffice.tv

import com.vallenex.android.ItvRootObject
import com.vallenex.android.constants.ItvObjectType

/** The root of the live channels: its children are the channel lineup (epg.channels). */
class ItvChannelsRoot : ItvRootObject(ItvObjectType.LIVE_CHANNEL, null, "collection://epg.channels", false, false)
