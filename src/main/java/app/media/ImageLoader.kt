/*
 * Shows item images in an ImageView, either from a local .jpg cache or, when on the premium server
 * with a network connection, from the shop's image folder on the server. loadImage checks the
 * cache in the background, then on the UI thread picks the cached file or a download. Downloads
 * are written back to the cache with the caller's lastModified time, and later loads compare
 * against it. On some view screens, each displayed image is given a click handler that opens it
 * full screen.
 */
package app.media

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import app.account.AccountManager
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.service.ActivityViewService
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.store.ActivityViewStore
import premium.PremiumManager
import com.android.volley.toolbox.ImageRequest
import tools.AppUtils
import tools.activity.ActivityShowImage
import java.io.File
import java.io.FileOutputStream
import widgets.TextAvatarGenerator

class ImageLoader {

    /**
     * Set on every loadImage call and not read anywhere in this class.
     */
    private var imageType: Int = 0
    /**
     * Holds the name from the latest loadImage call; showPlaceholder draws a text avatar from it.
     */
    private var personName: String = ""

    /**
     * The image's cache path is imageDir plus the name plus ".jpg".
     */
    fun getImageFile(imageName: String): File {
        return File(SupermarketApp.imageDir + imageName + ".jpg")
    }

    fun showLocalImage(activity: Activity, img: ImageView, imageName: String, lastModified: Long, imageFile: File?) {
        // Returns without touching the view if the activity is finishing.
        if (activity.isFinishing) return
        img.setImageURI(Uri.fromFile(imageFile))
        setClickListener(activity, img, imageName, lastModified)
    }

    /**
     * Requests the image under the current shop code, saves it as JPEG at quality 70, shows it and
     * sets the cache file's time to lastModified.
     */
    fun downloadImage(activity: Activity, img: ImageView, imageName: String, lastModified: Long, localFile: File? = null) {
        val url = "http://www.store-images.example/app/supermarket/img/" + AccountManager.getShopCode() + "/" + imageName + ".jpg"
        val request = ImageRequest(url, object : Response.Listener<Bitmap> {
            override fun onResponse(bitmap: Bitmap?) {
                if (bitmap == null) return
                val target = FileOutputStream(File(getImageFile(imageName).absolutePath))
                // The decoded bitmap is limited to 1000 by 1000 pixels by the request arguments
                // below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, target)
                target.close()
                img.setImageBitmap(bitmap)
                // Setting the cache time to the server's lastModified makes the next freshness
                // check in loadImage compare equal values, so the cache is used.
                getImageFile(imageName).setLastModified(lastModified)
                setClickListener(activity, img, imageName, lastModified)
            }

        }, 1000, 1000, null, ImageLoader.ImageErrorListener())
        // Errors go to ImageErrorListener and are dropped, so the view keeps its placeholder or
        // stays empty.
        SupermarketApp.addToRequestQueue(request, "")
    }

    fun showPlaceholder(activity: Activity, img: ImageView) {
        // With no person name the view stays cleared; otherwise a 200 by 200 avatar is drawn from
        // the name.
        if (personName.length > 0) {
            val generator = TextAvatarGenerator(activity)
            val text = personName
            img.setImageBitmap(generator.createBitmap(text, text, 200, 200))
        }
    }

    fun setClickListener(activity: Activity, img: ImageView, imageName: String, lastModified: Long) {
        // Only the listed view and catalog screens get a click handler; images on other screens
        // are not clickable.
        if (
            activity is ActivityViewPerson ||
            activity is ActivityViewBuySell ||
            activity is ActivityViewPayResive ||
            activity is ActivityViewProduct ||
            activity is ActivityViewInOut ||
            activity is ActivityViewCheque ||
            activity is ActivityViewCost ||
            activity is ActivityViewDeposit ||
            activity is ActivityViewWithdrawal ||
            activity is ActivityViewFund ||
            activity is ActivityViewBankAccount ||
            activity is ActivityViewSKU ||
            activity is ActivityViewService ||
            activity is ActivityViewStore ||
            activity is ActivityCatalog
        ) {
            img.setOnClickListener(View.OnClickListener {
                ActivityShowImage.start(activity, SupermarketApp.imageDir + imageName + ".jpg", imageName, lastModified)
            })
        }
    }

    /**
     * Clears the view first, so a reused view does not keep showing an earlier image while this
     * one loads.
     */
    fun loadImage(activity: Activity, imageName: String, img: ImageView, lastModified: Long, imageType: Int = 0, person_name: String = "") {
        this.imageType = imageType
        this.personName = person_name

        img.setImageBitmap(null)

        // When offline or not on the premium server, only the local file is shown, with no
        // download.
        if (PremiumManager.isPremiumServer && AppUtils.isNetworkConnected()) {
            var cacheFile = File("")
            var exist = false

            // The file check runs in the background; cacheFile and exist are written there and
            // read in the UI block.
            BackgroundThenUi(activity, {
                // Check if image exists in cache
                val file = getImageFile(imageName)
                cacheFile = file
                exist = file.exists()
            }, {
                // Example: with a cache time of 10000, a lastModified of 15000 passes (15000 <=
                // 16000) and uses the cache, while 17000 triggers a download.
                if (exist) {
                    // The cached copy counts as current unless lastModified is more than 6 s newer
                    if (lastModified <= cacheFile.lastModified() + 6000) {
                        // Use cache - image is up to date
                        showLocalImage(activity, img, imageName, lastModified, cacheFile)
                    } else {
                        // Download newer version from server
                        downloadImage(activity, img, imageName, lastModified, cacheFile)
                    }
                } else {
                    // No cache, show placeholder and download
                    showPlaceholder(activity, img)
                    // A placeholder is shown while the download is pending, then replaced when the
                    // bitmap arrives.
                    downloadImage(activity, img, imageName, lastModified)
                }
            })
        } else {
            // Offline or not on the premium server - show from local file
            showLocalImage(activity, img, imageName, lastModified, getImageFile(imageName))
        }
    }

    /**
     * Receives Volley errors for image requests and leaves them without effect.
     */
    internal class ImageErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            // Silently ignore image errors
        }
    }
}
