/*
 * Shows a web page in a WebView built in code rather than from a layout, loading the url that
 * newInstance put in the arguments. The same WebView is kept in a field so that onBackPressed,
 * called by the host, can step back through the page history first. onDestroyView destroys it and
 * clears the field, so a later Back only pops the back stack.
 */
package com.vallenex.itvfusion.tv.yourtv.watchwithme

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** The Watch With Me page (the co-watching room that the link opens) in a web view; Back goes back in it, then closes it. */
class WatchWithMeFragment : Fragment() {
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            // A default WebViewClient keeps links opening in this view instead of handing them to
            // another app.
            webViewClient = WebViewClient()
            isFocusable = true
            // requireArguments throws when no arguments were set, so the fragment must come from
            // newInstance.
            loadUrl(requireArguments().getString(ARG_URL, ""))
            webView = this
        }

    override fun onDestroyView() {
        // Clearing the field after destroying makes onBackPressed skip the dead view.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(url: String): WatchWithMeFragment =
            WatchWithMeFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
