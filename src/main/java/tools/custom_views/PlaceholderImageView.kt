package tools.custom_views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R

/** MyImageView's image (my_image_view.xml): where no image is set, or its file is missing, a plain placeholder shape shows. */
class PlaceholderImageView(context: Context, attrs: AttributeSet?) : RoundedImageView(context, attrs) {
    override fun setImageDrawable(drawable: Drawable?) =
        super.setImageDrawable(drawable ?: ContextCompat.getDrawable(context, R.drawable.image_placeholder))

    override fun setImageBitmap(bm: Bitmap?) = if (bm == null) setImageDrawable(null) else super.setImageBitmap(bm)
}
