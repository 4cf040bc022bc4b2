/*
 * Converts a typed integer into its wording with NumberToWord on a form built in code inside
 * lytAll. A watcher on the edit field refreshes the result text on each change and shows or hides
 * it together with a copy button. The companion object builds a bottom sheet of tool entries that
 * launch this screen and related tool screens.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import numberword.NumberToWord
import tools.AppUtils
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import widgets.FormViews
import widgets.createCircleToolbar

class ActivityPriceToWord : SecureBaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_price_to_word)
        // lytAll must be assigned first, because every form view created below is appended into it
        // in creation order.
        lytAll = findViewById(R.id.lytAll)
        setHeaderTitle(getString(R.string.price_to_word))

        // The input accepts integers only; the result views are added to lytAll after it.
        val lyt = MyEditText(
            this, lytAll,
            hint = "رقم مورد نظر را وارد کنید",
            type = MyEditText.integerType
        )

        lyt.createCircleToolbar(
            title = R.string.copy
        ) {
            // Copies the parsed number, not the typed text. The Double is turned into a whole
            // number first, so 1500 is copied as "1500".
            AppUtils.copyToClipboard(this, "" + lyt.double.toLong())
        }

        // The watcher uses txtResult and btnCopy, which are assigned further down, so it must not
        // fire before onCreate has assigned them.
        lyt.addWorkWatcher {
            // Empty input hides the result and its copy button, and any other text shows both. The
            // conversion below still runs on every change, including when the field is empty.
            if (lyt.string.isEmpty()) {
                txtResult.visibility = View.GONE
                btnCopy.visibility = View.GONE
            } else {
                txtResult.visibility = View.VISIBLE
                btnCopy.visibility = View.VISIBLE
            }
            // The wording comes from the parsed Double, not the raw text, so it matches the number
            // the copy toolbar copies.
            txtResult.text = NumberToWord().convert(lyt.double)
        }

        // An empty text view placed between the input field and the result.
        FormViews.createTextView(this, lytAll, "")

        txtResult = FormViews.createTextView(
            this, lytAll, "",
            size = AppUtils.getDimension2(R.dimen.textSizeRegular)
        )

        // Copies the displayed wording, while the toolbar action on the field copies the digits.
        btnCopy = MyBtn(
            this, lytAll, text = getString(R.string.copy_result)
        ) {
            AppUtils.copyToClipboard(this, txtResult.getText().toString())
        }
        // Stays hidden until the field first holds text.
        btnCopy.visibility = View.GONE
    }

    lateinit var lytAll: LinearLayout
    lateinit var txtResult: TextView
    lateinit var btnCopy: MyBtn

    companion object {

        /**
         * Inflates bottomsheet_header, sets the tools title and icon, and adds three rows to that
         * view's own lytAll. Each row starts a tool screen when tapped.
         */
        fun showOptionsDialog(activity: Activity) {
            val builder = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.bottomsheet_header, null)

            val image = view.findViewById<CircleImageView>(R.id.image)
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)

            txtTitle.setText(activity.getString(R.string.tools))
            image.setImageResource(R.drawable.ic_sketch_awesome)

            val lyt = view.findViewById<LinearLayout>(R.id.lytAll)

            AppUtils.addTitledRow(
                activity,
                wraper = lyt,
                label = activity.getString(R.string.price_to_word),
                value = activity.getString(R.string.price_to_word_desc)
            ) {
                activity.startActivity(Intent(activity, ActivityPriceToWord::class.java))
            }

            AppUtils.addTitledRow(
                activity,
                wraper = lyt,
                label = activity.getString(R.string.price_change),
                value = activity.getString(R.string.price_change_desc)
            ) {
                activity.startActivity(Intent(activity, ActivityPriceChange::class.java))
            }


            AppUtils.addTitledRow(
                activity,
                wraper = lyt,
                label = activity.getString(R.string.pdf_to_image),
                value = activity.getString(R.string.pdf_to_image_desc)
            ) {
                // The PDF-to-image row opens ActivityLists on the tablePdf table with check boxes
                // shown.
                activity.startActivity(
                    Intent(activity, ActivityLists::class.java)
                        .putExtra("table_name", ActivityLists.tablePdf)
                        .putExtra("showCheckBox", true)
                )
            }

            AppUtils.showBottomSheet(activity, builder, view)
        }

    }
}
