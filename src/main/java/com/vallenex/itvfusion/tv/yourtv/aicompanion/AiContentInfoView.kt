/*
 * Inflates an info overlay into parentView and fills it from a CommonInfo on each updateContent
 * call. It sets the title, subtitle and live tag, plus the channel number, call sign and logo when
 * the content is a channel program. The logo loads asynchronously through an ImagePromise whose
 * callback shows either the logo or the call sign in its place. lastTvChannel skips reloading when
 * the channel is unchanged, and channelLogoPromise is cancelled before any new request or when the
 * channel goes away. A main-looper Handler hides the overlay after a timeout that show and
 * updateContent restart.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.vallenex.android.constants.ImageUsage
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Genre
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.remotescheduler.SingleRecording
import com.vallenex.android.utils.DetailedInfoProvider
import com.vallenex.android.utils.PlaybackUtils
import com.vallenex.android.utils.TagComponentBuilder
import com.vallenex.android.utils.UIUtils
import com.vallenex.android.utils.async.ImagePromise
import com.vallenex.android.utils.async.Promise
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo

class AiContentInfoView(private val parentView: FrameLayout, private val infoProvider: DetailedInfoProvider) {

    private val title: TextView
    private val subtitle: TextView
    private val tag: TextView

    private val callSign: TextView
    private val channelLogo: ImageView
    private val channelNumber: TextView


    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }
    private var channelLogoPromise: ImagePromise? = null

    private lateinit var content: CommonInfo

    private var lastTvChannel: TvChannel? = null

    /**
     * The cast requires parentView's context to be an Activity; construction throws otherwise.
     */
    private val hopes = Promise.Holder(Promise.Fragile.from(parentView.context as Activity))
    private val imageCallback = object : Promise.UICallback<ImagePromise.Result>(hopes.fragile) {
        override fun onArrival(value: ImagePromise.Result) {
            // A drawable wins over a bitmap. With neither, or on error, the call sign is shown
            // instead of the logo.
            when {
                value.drawable != null -> {
                    channelLogo.setImageDrawable(value.drawable)
                    channelLogoAndCallSignVisibility(View.VISIBLE, View.GONE)
                }
                value.bitmap != null -> {
                    channelLogo.setImageBitmap(value.bitmap)
                    channelLogoAndCallSignVisibility(View.VISIBLE, View.GONE)
                }
                else -> {
                    channelLogoAndCallSignVisibility(View.GONE, View.VISIBLE)
                }
            }
        }

        override fun onError(cause: Exception) {
            channelLogoAndCallSignVisibility(View.GONE, View.VISIBLE)
        }
    }

    init {
        // Inflated against parentView for its layout params, but attached by the explicit addView
        // below.
        val layout = LayoutInflater.from(parentView.context).inflate(R.layout.ai_info_layout,parentView, false) as ConstraintLayout

        title = layout.findViewById(R.id.ai_info_title)
        subtitle = layout.findViewById(R.id.ai_info_subtitle)
        tag = layout.findViewById(R.id.ai_info_tag)

        callSign = layout.findViewById(R.id.ai_info_channel_call_sign)
        channelLogo = layout.findViewById(R.id.ai_info_channel_logo)
        channelNumber = layout.findViewById(R.id.ai_info_channel_number)

        parentView.addView(layout)
    }

    fun updateContent(currentContent: CommonInfo, showInfo: Boolean, mode: PlayMode?) {
        this.content = currentContent
        title.text = PlaybackUtils.getTitleVod(content)




        // Falls back to infoProvider.getGenres when the season/episode title is empty and the
        // content is a Genre. Otherwise the title is used, even if it is empty.
        subtitle.text = infoProvider.getSeasonEpisodeFullTitle(parentView.context, content).let {
            title ->
            if(TextUtils.isEmpty(title)){
                if(content is Genre){
                    infoProvider.getGenres(content as Genre, 3)
                }else{
                    title
                }
            }else{
                title
            }
        }
        TagComponentBuilder.buildTagLive(tag)
        // Only a TvProgram that is not a SingleRecording yields a channel; everything else takes
        // the clearing branch.
        val channel = if (currentContent is TvProgram) {
            if (currentContent !is SingleRecording) {
                (currentContent as TvProgram).getChannel()
            } else {
                null
            }
        } else {
            null
        }
        if (null != channel) {
            // Compared with equals, so updates for the same channel keep the already loaded logo
            // and make no new request.
            if (lastTvChannel != channel) {
                channelNumber.text = (channel as TvChannel).channelNumber
                callSign.text = channel.callSign
                presentImage(channel)
            }

            // A null mode hides the tag, just as a non-live mode does.
            if (mode == PlayMode.LIVE) {
                tag.visibility = View.VISIBLE
            } else{
                tag.visibility = View.GONE
            }
            this.lastTvChannel = channel
        } else {
            channelNumber.text = ""
            callSign.text = ""
            // Drops the pending logo request before the logo is cleared, so its callback is
            // detached from the blank view.
            recycleImagePromise()
            channelLogo.setImageDrawable(null)
            this.lastTvChannel = null
            tag.visibility = View.GONE
        }
        if(showInfo) {
            show()
        } else {
            // When showInfo is false, an already visible overlay hides 5000 ms after each update.
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, 5000)
        }
    }

    private fun presentImage(channel: TvChannel) {
        // Clearing first keeps the previous channel's logo from showing while the new one loads.
        // The request is sized to the logo view's layout params.
        channelLogo.setImageDrawable(null)
        recycleImagePromise()
        channelLogoPromise = UIUtils.makeImagePromise(
            channel as CommonInfo, ImageUsage.CH_LOGO,
            channelLogo.layoutParams.width, channelLogo.layoutParams.height,
            false, emptyList(), emptyList()
        )
        channelLogoPromise!!.subscribeRecurring(imageCallback)
    }

    private fun recycleImagePromise() {
        // Does nothing when no request is pending, so it can be called unconditionally.
        if (null != channelLogoPromise) {
            channelLogoPromise!!.cancel()
            channelLogoPromise!!.unsubscribe(imageCallback)
            channelLogoPromise = null
        }
    }

    fun channelLogoAndCallSignVisibility(visibilityLogo: Int, visibilityCallSign: Int) {
        channelLogo.visibility = visibilityLogo
        callSign.visibility = visibilityCallSign
    }

    fun show(){
        parentView.visibility = View.VISIBLE
        // Restarting the timer on every call keeps the overlay up for VISIBILITY_TIMEOUT after the
        // most recent show.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, FullScreenPlaybackInfo.VISIBILITY_TIMEOUT)
    }

    fun hide(){
        parentView.visibility = View.GONE
    }
}
