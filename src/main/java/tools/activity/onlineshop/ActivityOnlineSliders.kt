/*
 * Admin screen for editing up to five slider entries, each an image link paired with a link used
 * when the image is tapped, stored on a server. onCreate adds the five pairs of fields to lytAll,
 * then calls loadSliders, which fetches the saved list and fills the rows in order.
 * Pull-to-refresh repeats the fetch. The save button calls saveSliders, which serializes the
 * complete rows to JSON and posts them. Both requests share swipeRefreshLayout and a loading
 * dialog as progress state.
 */
package tools.activity.onlineshop

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.gson.Gson
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONArray
import org.json.JSONException
import tools.AppDialogs
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import widgets.FormViews

class ActivityOnlineSliders : SecureBaseActivity() {

    /**
     * Container that onCreate fills in order. The field pairs below are created there, so nothing
     * may read them before onCreate runs.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Row 1 is an image link and a tap link. Rows 2 to 5 follow the same pattern and map to list
     * indexes 0 to 4 in both load and save.
     */
    lateinit var edtImgLink1: MyEditText
    lateinit var edtLink1: MyEditText

    lateinit var edtImgLink2: MyEditText
    lateinit var edtLink2: MyEditText

    lateinit var edtImgLink3: MyEditText
    lateinit var edtLink3: MyEditText

    lateinit var edtImgLink4: MyEditText
    lateinit var edtLink4: MyEditText

    lateinit var edtImgLink5: MyEditText
    lateinit var edtLink5: MyEditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHeaderTitle("لینک تصاویر اسلایدر")
        setContentView(R.layout.activity_online_sliders)
        lytAll = findViewById(R.id.lyt_all)

        // Pull-to-refresh reloads from the server and overwrites unsaved edits in every row the
        // response covers.
        swipeRefreshLayout.setOnRefreshListener {
            loadSliders()
        }

        bottomView.hideCenterBtn()


        FormViews.createTextView(
            this, lytAll, "در این قسمت میتوانید تصاویر مربوط به اسلایدر را اضافه کنید. " +
                    "تصاویر باید در اندازه ۴۰۰ در ۱۲۰۰ باشد." +
                    "\n" + "لینک اول مربوط به لینک تصویر میباشید و لینک دوم مربوط به زمانی هست که " +
                    "کاربر روی تصویر کلیک میکند."
        )

        // Pairs are added to lytAll in creation order, so on-screen order matches the row index.
        // Each field is capped at 300 characters.
        edtImgLink1 = MyEditText(this, lytAll, hint = "لینک تصویر ۱", maxLength = 300)
        edtLink1 = MyEditText(this, lytAll, hint = "لینک ۱", maxLength = 300)

        FormViews.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)

        edtImgLink2 = MyEditText(this, lytAll, hint = "لینک تصویر ۲", maxLength = 300)
        edtLink2 = MyEditText(this, lytAll, hint = "لینک ۲", maxLength = 300)
        FormViews.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)


        edtImgLink3 = MyEditText(this, lytAll, hint = "لینک تصویر ۳", maxLength = 300)
        edtLink3 = MyEditText(this, lytAll, hint = "لینک ۳", maxLength = 300)
        FormViews.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)


        edtImgLink4 = MyEditText(this, lytAll, hint = "لینک تصویر ۴", maxLength = 300)
        edtLink4 = MyEditText(this, lytAll, hint = "لینک ۴", maxLength = 300)
        FormViews.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)


        edtImgLink5 = MyEditText(this, lytAll, hint = "لینک تصویر ۵", maxLength = 300)
        edtLink5 = MyEditText(this, lytAll, hint = "لینک ۵", maxLength = 300)


        MyBtn(self, lytAll, text = "ذخیره", icon = R.string.save) {
            saveSliders()
        }

        // The first fetch runs only after all ten fields exist, because the response handler
        // writes into them.
        loadSliders()

    }

    /**
     * Posts the current form as the complete slider list. Replies are compared against the plain
     * strings "ok" and "error".
     */
    fun saveSliders() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.notConnected)
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // Only rows with both an image link and a target link are sent
        val slidersList = ArrayList<Slider>()
        // A row with only one field filled is dropped without notice. Rows are appended with gaps
        // closed: if only rows 1 and 3 are complete, the list has two entries, and a later load
        // places them in rows 1 and 2.
        if (edtImgLink1.string.isNotEmpty() && edtLink1.string.isNotEmpty()) {
            slidersList.add(Slider(edtImgLink1.string, edtLink1.string))
        }
        if (edtImgLink2.string.isNotEmpty() && edtLink2.string.isNotEmpty()) {
            slidersList.add(Slider(edtImgLink2.string, edtLink2.string))
        }
        if (edtImgLink3.string.isNotEmpty() && edtLink3.string.isNotEmpty()) {
            slidersList.add(Slider(edtImgLink3.string, edtLink3.string))
        }
        if (edtImgLink4.string.isNotEmpty() && edtLink4.string.isNotEmpty()) {
            slidersList.add(Slider(edtImgLink4.string, edtLink4.string))
        }
        if (edtImgLink5.string.isNotEmpty() && edtLink5.string.isNotEmpty()) {
            slidersList.add(Slider(edtImgLink5.string, edtLink5.string))
        }

        val g = Gson()
        // An empty form serializes to "[]", so the request is still sent when no row is complete.
        val slider = g.toJson(slidersList)

        swipeRefreshLayout.isRefreshing = true
        val dialog = AppUtils.createLoadingDialog(self)
        val req = UpdateSlidersRequest(slider,
            Response.Listener<String> {
                if (it == "error") {
                    swipeRefreshLayout.isRefreshing = false
                    AppUtils.dismissSafely(dialog)
                    val t = getString(R.string.sorry)
                    val m = getString(R.string.occurred_unknown_error)
                    AppDialogs.showTwoButtonDialogWithDefaults(this, t, m)
                    return@Listener
                }
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(dialog)

                // Any reply other than "ok" or "error" stops after clearing the progress state,
                // and no message is shown.
                if (it == "ok") {
                    val t = getString(R.string.title_alert)
                    val m = getString(R.string.message_sliders_updated)
                    AppDialogs.showTwoButtonDialogWithDefaults(this, t, m)
                    return@Listener
                }

            }, Response.ErrorListener {
                AppUtils.showVolleyError(this, it)
                AppUtils.dismissSafely(dialog)
                swipeRefreshLayout.isRefreshing = false
            })
        // Timeout of 25000 ms with one retry. With Volley's multiplier of 1, the retry's timeout
        // grows to 50000 ms before the error listener is reached.
        req.setRetryPolicy(DefaultRetryPolicy(25000, 1, 1f))
        SupermarketApp.addToRequestQueue(req, "")
    }

    /**
     * Fetches the saved list and copies it into the form rows.
     */
    fun loadSliders() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.notConnected)
            swipeRefreshLayout.isRefreshing = false
            return
        }

        swipeRefreshLayout.isRefreshing = true
        val dialog = AppUtils.createLoadingDialog(self)
        val req = GetSlidersRequest(
            Response.Listener<String> {
                if (it == "error") {
                    swipeRefreshLayout.isRefreshing = false
                    AppUtils.dismissSafely(dialog)
                    val t = getString(R.string.sorry)
                    val m = getString(R.string.occurred_unknown_error)
                    AppDialogs.showTwoButtonDialogWithDefaults(this, t, m)
                    return@Listener
                }
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(dialog)

                // An empty reply leaves every field with its current text.
                if (it == "") {
                    swipeRefreshLayout.isRefreshing = false
                    return@Listener
                }

                try {
                    val arr = JSONArray(it)
                    // Fill the first five rows of the form from the returned list
                    for (i in 0..arr.length() - 1) {
                        val obj = arr.getJSONObject(i)
                        val img = AppUtils.getOptString(obj, "img")
                        val link = AppUtils.getOptString(obj, "link")
                        // Entries past the fifth are ignored. Rows beyond the array's length are
                        // not cleared, so a three-entry list leaves rows 4 and 5 unchanged.
                        when (i) {
                            0 -> {
                                edtImgLink1.setText(img)
                                edtLink1.setText(link)
                            }
                            1 -> {
                                edtImgLink2.setText(img)
                                edtLink2.setText(link)
                            }
                            2 -> {
                                edtImgLink3.setText(img)
                                edtLink3.setText(link)
                            }
                            3 -> {
                                edtImgLink4.setText(img)
                                edtLink4.setText(link)
                            }
                            4 -> {
                                edtImgLink5.setText(img)
                                edtLink5.setText(link)
                            }
                        }
                    }
                    swipeRefreshLayout.isRefreshing = false

                } catch (e: JSONException) {
                    swipeRefreshLayout.isRefreshing = false
                    AppUtils.showMessage(this, R.string.occurred_unknown_error)
                    AppUtils.dismissSafely(dialog)
                }

            }, Response.ErrorListener {
                AppUtils.showVolleyError(this, it)
                AppUtils.dismissSafely(dialog)
                swipeRefreshLayout.isRefreshing = false
            })
        req.setRetryPolicy(DefaultRetryPolicy(25000, 1, 1f))
        SupermarketApp.addToRequestQueue(req, "")
    }
}
