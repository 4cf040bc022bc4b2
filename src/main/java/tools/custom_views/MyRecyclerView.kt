/*
 * Wraps a RecyclerView together with an empty-state panel holding a message and an icon.
 * setAdapter registers adapterObserver on the adapter, and every data change runs
 * updateEmptyState. If items are present it hides the panel at once. If the adapter is empty it
 * schedules updateNotFound half a second later on the main thread, which shows the panel with an
 * animation only if the adapter is still empty. showMessage sets the panel's text and icon but
 * never its visibility.
 */
package tools.custom_views

import ir.zallemex.supermarket.R
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tools.activity.SecureBaseActivity as ActivityRoot

class MyRecyclerView (context: Context, attributeSet: AttributeSet?) : LinearLayout(context,attributeSet) {
  lateinit var recycleView: RecyclerView
  lateinit var txtView: TextView
  lateinit var img: ImageView
  lateinit var notFound: LinearLayout

  constructor(ctx: Context):this(ctx,null)

  init {
    initView()
  }

    private fun updateMessage(messageResId: Int,view: MyRecyclerView, imageResId: Int){
        // An id of 0 or less clears the text, but an image id of 0 or less leaves the previous
        // icon in place.
        if(messageResId>0){
            view.txtView.text = view.context.getString(messageResId)
        }else{
            view.txtView.text = ""
        }
        if(imageResId>0){
            view.img.setImageResource(imageResId)
        }
    }

  fun initView(){
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Inflated with this as parent but not attached, so the root's layout_ attributes are kept
    // when addView adds it.
    val view = inflater.inflate(R.layout.recycle_layout, this, false)
    recycleView = view.findViewById(R.id.my_recycler_view)
    txtView = view.findViewById(R.id.textSwitch)
    img = view.findViewById(R.id.icon)
    notFound = view.findViewById(R.id.msg_layout)
    recycleView.setHasFixedSize(true)
    // Vertical list by default; setLayoutManager can replace it.
    recycleView.layoutManager = LinearLayoutManager(context)
    addView(view)
  }

  /**
   * Image id comes first here but second in updateMessage. Runs only when the context is an
   * Activity; otherwise the call does nothing.
   */
  fun showMessage(imageResId: Int ,messageResId: Int){
        val c = context
        if (c is Activity){
            c.runOnUiThread {
                updateMessage(messageResId,this,imageResId)
            }
        }
  }

  /**
   * Item count is checked again after the delay, so items that arrived meanwhile keep the message
   * hidden. It only appears in an ActivityRoot whose isReady is false.
   */
  private fun updateNotFound(view: MyRecyclerView,adapter: RecyclerView.Adapter<*>){
    val animation = AnimationUtils.loadAnimation(view.context, R.anim.anim_in)
    if (adapter.itemCount == 0) {
      // Skipping a panel that is already visible keeps several queued checks from restarting the
      // animation.
      if (view.notFound.visibility ==  View.GONE ) {
          view.context ?: return
          val context = view.context
          if (context is ActivityRoot) {
              if (!context.isReady) {
                  view.notFound.startAnimation(animation)
                  view.notFound.visibility = View.VISIBLE
              }
          }
      }
    } else {
      view.notFound.visibility = View.GONE
    }
  }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Unregistering the previous adapter stops its later changes from toggling this panel.
        observedAdapter?.unregisterAdapterDataObserver(adapterObserver)
        observedAdapter = adapter
        if(adapter != null)
            adapter.registerAdapterDataObserver(adapterObserver)
        recycleView.adapter = adapter
        // Registering fires no callback, so the empty state is checked once for the current
        // contents; with a null adapter updateEmptyState returns early and the panel stays as it
        // was.
        adapterObserver.onChanged()
    }

    /**
     * Kept so the next setAdapter can unregister the observer from this adapter.
     */
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    // The recycler's adapter and layout manager as properties; setAdapter and setLayoutManager set them.
    val adapter: RecyclerView.Adapter<*>?
        get() = recycleView.adapter

    val layoutManager: RecyclerView.LayoutManager?
        get() = recycleView.layoutManager

    fun setHasFixedSize(hasFixedSize: Boolean) {
        recycleView.setHasFixedSize(hasFixedSize)
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        recycleView.layoutManager = layoutManager
    }

  /**
   * Initialized after the init block, so nothing reached from initView may use it.
   */
  private val adapterObserver: RecyclerView.AdapterDataObserver =
    object : RecyclerView.AdapterDataObserver() {
      fun updateEmptyState() {
          context ?: return
          // The delayed check works on this captured adapter, even if setAdapter replaces it
          // before the delay ends.
          val adapter = recycleView.adapter ?: return
          if (adapter.itemCount > 0){
            notFound.visibility = GONE
          } else {
            // Re-check after a short delay before showing the empty-state message
            Handler(Looper.getMainLooper()).postDelayed({
              // Each empty change posts its own check, so several can be queued at once.
              updateNotFound(this@MyRecyclerView,adapter)
            }, 500)
          }
      }
      // Every callback below leads to updateEmptyState, so any kind of change re-checks whether
      // the list is empty.
      override fun onChanged() {
        updateEmptyState()
      }

      override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        super.onItemRangeChanged(positionStart, itemCount)
        updateEmptyState()
      }

      override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        super.onItemRangeInserted(positionStart, itemCount)
        updateEmptyState()
      }

      override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount)
        updateEmptyState()
      }

      override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        super.onItemRangeRemoved(positionStart, itemCount)
        updateEmptyState()
      }

      override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
        super.onItemRangeChanged(positionStart, itemCount, payload)
        updateEmptyState()
      }
    }
}
