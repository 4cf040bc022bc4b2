/*
 * Shows a searchable list of question-and-answer entries fetched from the server. Tapping a header
 * expands the answer, and for entries whose tags hold a '#' it also reveals a button that opens
 * another screen. loadFaqs posts a FaqRequest, parseFaqs fills arrayAll from the JSON array, and
 * arrayToShow is the filtered copy that the adapter actually reads. The search watcher rebuilds
 * arrayToShow from arrayAll on every text change, so filtering only finds entries once a load has
 * filled arrayAll. Each FaqItem carries its own expanded flag, which onBindViewHolder reads to
 * restore the open or closed state when views are recycled.
 */
package tools.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import autolink.AutoLinkItem
import io.github.armcha.autolink.AutoLinkTextView
import io.github.armcha.autolink.MODE_URL

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import org.json.JSONArray
import org.json.JSONException

import tools.AppUtils
import tools.custom_views.MyRecyclerView

class ActivityFAQ : SecureBaseActivity()
{
    //region FAQ Item
    inner class FaqItem
    {
        // Index of the entry within the parsed JSON array, assigned during parsing.
        var position = 0
        var question = ""
        var answer = ""
        // Raw tags string that the search also matches; its second '#'-separated segment is read
        // as a fully qualified activity class name, as in "help#tools.activity.ActivityHelpVideo".
        var tags = ""
        // Kept on the item rather than on the view holder, so the open state survives recycling
        // and rebinding.
        var expanded = false
    }
    //endregion

    //region FaqAdapter
    inner class FaqAdapter : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>()
    {
        /**
         * Counts the filtered list, not arrayAll, so the list shrinks while a search is active.
         */
        override fun getItemCount(): Int = arrayToShow.size

        //region VH
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder
        {
            val view = LayoutInflater.from(self).inflate(R.layout.item_faq, parent, false)
            return FaqViewHolder(view)
        }
        //endregion

        override fun onBindViewHolder(holder: FaqViewHolder, position: Int)
        {
            val item = arrayToShow[position]

            //اول مقداردهی و SetVisibility ها، بعد باقی Listener ها
            holder.questionText.text = item.question
            holder.answerText.text = item.answer
            // The link row appears only for expanded entries whose tags contain a '#', the same
            // test toggleItem and openLinkedActivity use.
            if (item.expanded)
            {
                holder.answerText.visibility = View.VISIBLE
                if(item.tags.contains("#"))
                    holder.linkView.visibility = View.VISIBLE
                else
                    holder.linkView.visibility = View.GONE
            }
            else
            {
                holder.answerText.visibility = View.GONE
                holder.linkView.visibility = View.GONE
            }

            // Listeners are reset on every bind and capture this bind's item and position, so a
            // recycled holder never acts on an earlier item.
            holder.headerView.setOnClickListener { toggleItem(holder, item, this@ActivityFAQ, position, it) }
            holder.linkView.setOnClickListener { openLinkedActivity(item, this@ActivityFAQ, it) }
            holder.answerText.addAutoLinkMode(MODE_URL)
            holder.answerText.setUrlModeColor(ContextCompat.getColor(self, R.color.textColor))
            holder.answerText.setSelectedStateColor(ContextCompat.getColor(self, R.color.colorAccent))
            holder.answerText.onAutoLinkClick { openUrl(this@ActivityFAQ, it) }
            // The answer is assigned again after the auto-link mode and colours are configured, so
            // URL detection applies to the displayed text.
            holder.answerText.text = item.answer

            AppUtils.applyFontToViews(holder.cardView)
        }

        //region Toggle Item
        private fun toggleItem(holder: FaqViewHolder, item: FaqItem, faq: ActivityFAQ, position: Int, v: View)
        {
            val animation: Animation
            // The view's current visibility, not item.expanded, decides the direction. The flag is
            // then updated so the rebind requested below keeps the same state.
            if (holder.answerText.visibility == View.VISIBLE)
            {
                item.expanded = false
                holder.answerText.visibility = View.GONE
                holder.linkView.visibility = View.GONE
                // Rotates the arrow glyph in tagsText about its centre: 180 back to 0 degrees when
                // collapsing, and 0 to 180 when expanding. fillAfter keeps the final angle after
                // the 200 ms run.
                animation = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                animation.fillAfter = true
            }
            else
            {
                item.expanded = true
                holder.answerText.visibility = View.VISIBLE
                if(item.tags.contains("#"))
                    holder.linkView.visibility = View.VISIBLE
                animation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                animation.fillAfter = true
            }

            animation.fillAfter = true
            animation.duration = 200

            holder.tagsText.startAnimation(animation)
            // Asks the RecyclerView to rebind this row, which reapplies visibility from
            // item.expanded.
            faq.mAdapter.notifyItemChanged(position)
        }
        //endregion

        //region Open Activity
        private fun openLinkedActivity(item: FaqItem, faq: ActivityFAQ, v: View)
        {
            val links = item.tags
            // Entries without a '#' have no destination screen.
            if (!links.contains("#"))
                return

            try
            {
                // For "help#tools.activity.ActivityHelpVideo" the split gives ["help",
                // "tools.activity.ActivityHelpVideo"]. Index 1 must be a full class name for
                // Class.forName to resolve it.
                val className = links.split("#")[1]
                val newClass = Class.forName(className)
                faq.startActivity(Intent(faq.self, newClass))
            }
            catch (ex: Exception)
            {
                // Any failure, such as an unknown class name or an empty segment after the '#',
                // ends here with a message instead of a crash.
                AppUtils.showMessage(faq, R.string.link_destination_not_found)
            }
        }
        //endregion

        //region Open Url
        private fun openUrl(faq: ActivityFAQ, autoLinkItem: AutoLinkItem)
        {
            // Concatenating with an empty string turns the matched text into a String.
            var url = "" + autoLinkItem.originalText
            if (autoLinkItem.originalText != "" && url.length >= 1)
            {
                if (!url.contains("http://") && !url.contains("https://"))
                    url = "http://$url"

                AppUtils.openUrl(faq.self, url)
            }
        }
        //endregion

        //region FaqViewHolder
        inner class FaqViewHolder(aView: View) : RecyclerView.ViewHolder(aView)
        {
            val cardView = aView.findViewById<CardView>(R.id.cardView)
            val questionText = aView.findViewById<TextView>(R.id.txtQuestion)
            val answerText = aView.findViewById<AutoLinkTextView>(R.id.txtAnswer)
            val tagsText = aView.findViewById<TextView>(R.id.txtTagsExpand)
            val headerView = aView.findViewById<View>(R.id.lytHeader)
            val linkView = aView.findViewById<View>(R.id.lytBottom)

            /**
             * Sets the fixed labels of the link row once per holder, so binding does not repeat
             * the work.
             */
            init
            {
                val icon = "icon"
                linkView.findViewById<TextView>(R.id.btnLink).text = getString(R.string.open)
                linkView.findViewById<TextView>(R.id.txtIcon).text = getString(R.string.icon_go_to_link)
                linkView.findViewById<TextView>(R.id.txtIcon).tag = icon
                AppUtils.applyFontToViews(cardView)
            }
        }
        //endregion
    }
    //endregion

    //region Vars
    lateinit var edtSearch: EditText
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: FaqAdapter
    lateinit var arrayToShow: ArrayList<FaqItem>
    lateinit var arrayAll: ArrayList<FaqItem>
    //endregion

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        edtSearch = findViewById(R.id.edtSearch)

        val faq = this
        // Pull-to-refresh reruns the full load.
        swipeRefreshLayout.setOnRefreshListener { faq.reloadFaqs() }

        // Both lists must exist before the adapter and the search watcher are attached, because
        // both read them.
        arrayAll = ArrayList()
        arrayToShow = ArrayList()
        edtSearch.hint = getString(R.string.search_message_faq)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = FaqAdapter()
        recyclerView.setAdapter(mAdapter)
        edtSearch.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                // وقتی متن سرچ تغییر کرد
                val search = edtSearch.text.toString()
                // An empty query restores the full list.
                if (search.isEmpty())
                {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                }
                else
                {
                    arrayToShow.clear()
                    mAdapter.notifyItemRangeChanged(0, arrayToShow.size - 1)
                    // Matching is a plain, case-sensitive substring test over question, answer and
                    // tags. The contains check keeps an item from being added twice; it compares
                    // by identity, since FaqItem does not override equals.
                    for (faq in arrayAll)
                    {
                        if ((faq.question.contains(search) || faq.answer.contains(search) || faq.tags.contains(search)) && !arrayToShow.contains(faq))
                            arrayToShow.add(faq)
                    }

                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        loadFaqs()
    }

    //region Load Faqs
    private fun reloadFaqs() = loadFaqs()
    fun loadFaqs()
    {
        // Without a network no request is sent. Refreshing stops and the swipe gesture stays
        // enabled so the user can try again.
        if (!AppUtils.isNetworkConnected())
        {
            AppUtils.showMessage(this, R.string.check_your_network)
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = false
            return
        }

        swipeRefreshLayout.isRefreshing = true
        // Both lists are emptied before the request, so the parsed response replaces earlier
        // results instead of appending to them.
        arrayToShow.clear()
        arrayAll.clear()
        val dialog = AppUtils.createLoadingDialog(self)

        val faq = this
        val listener = Response.Listener<String> { response -> parseFaqs(faq, dialog, response) }
        val errorListener = Response.ErrorListener { error -> onFaqsError(faq, dialog, error) }
        val request = FaqRequest(listener, errorListener)
        // The first timeout is 35 s, with one retry and a backoff multiplier of 1. Volley
        // therefore waits up to 70 s on the retry, about 105 s in all.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }
    //endregion

    //region Parse
    private fun parseFaqs(faq: ActivityFAQ, dialog: Dialog, response: String)
    {
        // Swiping is switched off once a response arrives. It is turned back on only by the
        // parse-failure branch below, or by loadFaqs when offline.
        faq.swipeRefreshLayout.isEnabled = false
        AppUtils.dismissSafely(dialog)
        try
        {
            val faqs = JSONArray(response)
            val length = faqs.length()
            // Each array element must be an object. Any other element throws JSONException into
            // the catch, leaving arrayAll partly filled and arrayToShow empty.
            for (i in 0 until length)
            {
                val item = faq.FaqItem()
                val jObj = faqs.getJSONObject(i)

                item.position = i
                item.question = AppUtils.getOptString(jObj, "question")
                item.answer = AppUtils.getOptString(jObj, "answer")
                item.tags = AppUtils.getOptString(jObj, "tags")

                faq.arrayAll.add(item)
            }

            faq.swipeRefreshLayout.isRefreshing = false
            // The visible list starts as the full list; text already in the search box is not
            // applied again until it changes.
            faq.arrayToShow.addAll(faq.arrayAll)
            faq.mAdapter.notifyDataSetChanged()
        }
        catch (e: JSONException)
        {
            faq.swipeRefreshLayout.isRefreshing = false
            faq.swipeRefreshLayout.isEnabled = true
            AppUtils.showMessage(faq, R.string.parseError)
            AppUtils.dismissSafely(dialog)
        }
    }
    //endregion

    //region Error
    private fun onFaqsError(faq: ActivityFAQ, dialog: Dialog, error: VolleyError)
    {
        // Shows the Volley error and stops the spinner, leaving the swipe gesture in whatever
        // enabled state it had.
        AppUtils.showVolleyError(faq, error)
        AppUtils.dismissSafely(dialog)
        faq.swipeRefreshLayout.isRefreshing = false
    }
    //endregion
}
