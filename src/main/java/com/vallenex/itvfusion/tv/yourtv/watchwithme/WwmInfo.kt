package com.vallenex.itvfusion.tv.yourtv.watchwithme

import com.vallenex.android.backoffice.SessionResult
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.playback.SharedPlayer

/** What a Watch With Me link shares: the session (its token and end points), the player (stream, mode, position) and the content. */
class WwmInfo(val sessionInfo: SessionResult, val playerInfo: SharedPlayer, val videoInfo: CommonInfo)
