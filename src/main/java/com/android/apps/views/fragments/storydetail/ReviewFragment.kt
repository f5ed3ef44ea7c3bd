/*
 * Shows reader comments for a story in a WebView by building an HTML page in memory that loads a
 * comments plugin script aimed at the story URL. getInstance is the only place that sets
 * titleFragment, so getFragmentTitle throws on an instance made any other way.
 * initialViewComponent builds the page and loads it, and load installs a client that loads the
 * page again after a plugins page has finished.
 */
package com.android.apps.views.fragments.storydetail

import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.android.apps.R
import com.android.apps.views.fragments.BaseFragment

class ReviewFragment : BaseFragment() {

    private var urlStory = ""
    private var urlComment = ""
    private lateinit var titleFragment: String

    companion object {
        fun getInstance(title: String, urlStory: String): ReviewFragment {
            val fragment = ReviewFragment()
            fragment.titleFragment = title
            fragment.urlStory = urlStory
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_review
    }

    override fun getFragmentTitle(): String {
        return titleFragment
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        val fb = "<div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(urlStory.replace("https", "http")) +
                "\" data-numposts=\"5\" data-width=\"100%\"></div></body></html>"
        // Holds a whole HTML document, not a URL, despite its name.
        urlComment =
            "<html><head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>iframe{width: 100% !important;}</style></head><body><div id=\"fb-root\"></div><script crossorigin=\"anonymous\" src=\"https://connect.facebook.net/vi_VN/sdk.js#xfbml=1&version=v7.0\"></script>" + fb
        loadComment()
    }

    private fun loadComment() {
        val settings = requireView().findViewById<WebView>(R.id.web_comment).settings
        settings.javaScriptEnabled = true
        // CookieManager is process-wide, so this also affects every other WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true)
        // The base URL gives the page an origin for its script and relative links; encoding and
        // history URL are left null.
        requireView().findViewById<WebView>(R.id.web_comment).loadDataWithBaseURL(
            "https://m.facebook.com/",
            urlComment,
            "text/html",
            null,
            null
        )
    }

    override fun load() {
        super.load()
        val webClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Load the comment page again once a plugins page has finished
                url?.let { loadedUrl ->
                    if (loadedUrl.split("/").getOrNull(3) ==  "plugins"){
                        requireView().findViewById<WebView>(R.id.web_comment).loadDataWithBaseURL(
                            "https://m.facebook.com/",
                            urlComment,
                            "text/html",
                            null,
                            null
                        )
                    }
                }
            }
        }
        requireView().findViewById<WebView>(R.id.web_comment).webViewClient = webClient
    }
}
