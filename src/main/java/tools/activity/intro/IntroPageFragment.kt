/*
 * Shows one intro page. newInstance stores a title string, a description string and a drawable id
 * in the fragment arguments, and onCreateView reads them back to fill an image and two text views.
 * Keeping them in the arguments bundle lets the fragment manager recreate the page with the same
 * content.
 */
package tools.activity.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import ir.zallemex.supermarket.R

import tools.AppUtils

class IntroPageFragment : Fragment() {
    companion object IntroPageFragmentFactory {
        /**
         * Use this rather than the empty constructor. With that constructor the arguments are
         * null, which makes the !! reads in onCreateView throw.
         */
        fun newInstance(@StringRes title: Int, @StringRes desc: Int, @DrawableRes image: Int): IntroPageFragment {
            val fragment = IntroPageFragment()
            val bundle = Bundle()
            bundle.putInt("title", title)
            bundle.putInt("desc", desc)
            bundle.putInt("image_id", image)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(2131558521, container, false)
        val imgTop = view.findViewById<ImageView>(R.id.imgTop)
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtDescription = view.findViewById<TextView>(R.id.txtDescription)
        // A missing key reads as 0 rather than null, so !! only guards against absent arguments.
        val imageId: Int = arguments?.getInt("image_id")!!
        imgTop.setImageResource(imageId)
        val title: Int = arguments?.getInt("title")!!
        txtTitle.text = getString(title)
        val desc: Int = arguments?.getInt("desc")!!
        txtDescription.text = getString(desc)

        // Runs after the texts and image are set. The cast requires the root of the inflated
        // layout to be a ViewGroup.
        AppUtils.applyFontToViews(view as ViewGroup)
        return view
    }

}
