/*
 * Builds a help screen from a server list of instructional videos. Each row opens a dialog
 * offering the Instagram, YouTube or Aparat links found in that entry. loadVideos clears lytAll
 * and posts a HelpVideoRequest; parseVideos then fills an ExpandableSection with one row per video
 * and appends two fixed buttons, one for the FAQ screen and one for the contact dialog. On failure
 * onVideosError adds the same two buttons, so help stays reachable without the video list. A row
 * tap goes through onVideoClick to showLinkChoices, and the chosen dialog row ends in openUrl.
 */
package tools.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import org.json.JSONObject

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.custom_views.MyBtn

import widgets.ExpandableSection

class ActivityHelpVideo : SecureBaseActivity()
{
    //region Vars
    lateinit var lytAll: LinearLayout
    //endregion

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_videos)
        lytAll = findViewById(R.id.lytAll)
        setHeaderTitle(getString(R.string.help_videos))

        bottomView.hideCenterBtn()

        val video = this
        swipeRefreshLayout.setOnRefreshListener { video.reloadVideos() }

        loadVideos()
    }

    //region Load Videos
    private fun reloadVideos() = loadVideos()
    fun loadVideos()
    {
        if (!AppUtils.isNetworkConnected())
        {
            AppUtils.showToast(this, getString(R.string.check_your_network))
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // Cleared on every load so a refresh does not stack a second section and a second set of
        // buttons.
        lytAll.removeAllViews()

        swipeRefreshLayout.isRefreshing = true
        val video = this
        val listener = Response.Listener<String> { response -> parseVideos(video, response) }
        val errorListener = Response.ErrorListener { error -> onVideosError(video, error) }
        val request = HelpVideoRequest(listener, errorListener)
        // The first timeout is 15 s, with one retry that Volley gives 30 s, so about 45 s pass
        // before the error listener runs.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }
    //endregion

    //region Parse
    private fun parseVideos(video: ActivityHelpVideo, response: String)
    {
        video.swipeRefreshLayout.isRefreshing = false
        val videos = AppUtils.parseJsonArray(response)
        val videoListSection = ExpandableSection(video.self, mString = video.getString(R.string.videos_list))
        val length = videos.length()
        for (i in 0 until length)
        {
            // Each element is cast to JSONObject; any other element type throws ClassCastException
            // here.
            val jso = videos[i] as JSONObject
            val link = Extensions.getJsonString(jso, "link")
            val description = Extensions.getJsonString(jso, "description")

            val rowView = video.layoutInflater.inflate(R.layout.item_video, null)

            val row = rowView.findViewById<TextView>(R.id.txtRow)
            row.text = description
            row.setTextIsSelectable(false)

            // Each row's listener captures its own link string.
            rowView.setOnClickListener { v -> onVideoClick(link, video, v) }

            videoListSection.lytBody.addView(rowView)
        }

        MyBtn(video.self, video.lytAll, text = video.getString(R.string.see_all_faqs_), icon = R.string.all_questions_like_these) {
            video.startActivity(Intent(video.self, ActivityFAQ::class.java))
        }

        MyBtn(video.self, video.lytAll, text = video.getString(R.string.contact_us_help), icon = R.string.need_help_contact_us) {
            AppDialogs.openContactUs(video.self)
        }

        // The section goes in at index 0, above the buttons just added, and only when the list is
        // non-empty.
        if (videos.length() > 0)
            video.lytAll.addView(videoListSection, 0)

        AppUtils.applyFontToViews(video.lytAll)
    }
    /**
     * Links shorter than two characters count as invalid and never reach the chooser.
     */
    private fun onVideoClick(link: String, video: ActivityHelpVideo, v: View) = if(link.length < 2) AppUtils.showMessage(video, R.string.invalid_destination) else video.showLinkChoices(link)
    //endregion

    private fun openInstagram(video: ActivityHelpVideo, instagramLink: String) = video.openUrl(instagramLink)
    private fun openYoutube(video: ActivityHelpVideo, youtubeLink: String) = video.openUrl(youtubeLink)
    private fun openAparat(video: ActivityHelpVideo, aparatLink: String) = video.openUrl(aparatLink)
    fun showLinkChoices(link: String)
    {
        var instagramLink = ""
        var youtubeLink = ""
        var aparatLink = ""
        // With a '#', every segment is checked, and a later segment naming the same service
        // replaces an earlier one. Two segments, one containing "instagram" and one "youtube",
        // yield two rows; a segment containing several service words fills each matching link.
        if(link.contains("#"))
        {
            val linkParts = link.split("#")
            for(l in linkParts)
            {
                if(l.contains("instagram"))
                    instagramLink = l
                if(l.contains("youtube"))
                    youtubeLink = l
                if(l.contains("aparat"))
                    aparatLink = l
            }
        }
        else
        {
            if(link.contains("instagram"))
                instagramLink = link
            if(link.contains("youtube"))
                youtubeLink = link
            if(link.contains("aparat"))
                aparatLink = link
        }

        val rootView = layoutInflater.inflate(R.layout.layout_ask_for_link, null)
        val dialog = AppDialogs.createStyledDialog(this, rootView)
        // Showing is skipped while the activity is finishing.
        if(!isFinishing)
            dialog.show()

        val reportDialogTitle = rootView.findViewById<TextView>(R.id.txtAskForActionTitle)
        reportDialogTitle.text = getText(R.string.choose_social_link)

        val reportType = rootView.findViewById<LinearLayout>(R.id.lytAll)

        val video = this
        // A row is added only for services that matched, so a link naming none of the three opens
        // a dialog with just its title.
        if(instagramLink.length > 0)
            AppUtils.addTitledRow(self, reportType, getString(R.string.instagram), getString(R.string.choose_instagram_alt)) { openInstagram(video, instagramLink) }

        if(youtubeLink.length > 0)
            AppUtils.addTitledRow(self, reportType, getString(R.string.youtube), getString(R.string.choose_youtube_alt)) { openYoutube(video, youtubeLink) }

        if(aparatLink.length > 0)
            AppUtils.addTitledRow(self, reportType, getString(R.string.aparat), getString(R.string.choose_social_link)) { openAparat(video, aparatLink) }

        AppUtils.applyFontToViews(rootView as ViewGroup)
    }
    fun openUrl(url: String)
    {
        var urlText = url
        if (!urlText.startsWith("http://") && !urlText.startsWith("https://"))
            urlText = "http://$urlText"
        try
        {
            val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlText))
            startActivity(openUrlIntent)
        }
        catch (ex: Exception)
        {
            // Reached when startActivity throws, for example when no installed app handles the
            // view intent.
            AppUtils.showMessage(this, R.string.no_activity_to_open_link)
        }
    }

    //region Error
    private fun onVideosError(video: ActivityHelpVideo, error: VolleyError)
    {
        video.swipeRefreshLayout.isRefreshing = false
        AppUtils.showToast(video, video.getString(R.string.check_your_network))

        // The fixed help buttons are still added on error, so the user can reach the FAQ screen or
        // the contact dialog.
        MyBtn(video.self, video.lytAll, text = video.getString(R.string.see_all_faqs_), icon = R.string.all_questions_like_these) {
            video.startActivity(Intent(video.self, ActivityFAQ::class.java))
        }

        MyBtn(video.self, video.lytAll, text = video.getString(R.string.contact_us_help), icon = R.string.need_help_contact_us) {
            AppDialogs.openContactUs(video.self)
        }

        AppUtils.applyFontToViews(video.lytAll)
    }
    //endregion
}
