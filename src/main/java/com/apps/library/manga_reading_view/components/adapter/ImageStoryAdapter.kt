/*
 * Feeds a RecyclerView of manga pages in which each entry is either a page Image or the single
 * ViewAd slot. updateListImage replaces the list and inserts that slot in the middle. addViewAd
 * and removeViewAd later fill or drop the slot, and getAdapterPosition and getImagePosition
 * convert between page indexes and adapter positions around it. onBindViewHolder loads each page
 * into a BigImageView, reading pref on every bind for the reading mode and direction, and reports
 * back through itemClick and onDownload. onViewAttachedToWindow reissues the load for a page view
 * that holds no decoded image.
 */
package com.apps.library.manga_reading_view.components.adapter

import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.CONFIG_DIRECTION
import com.apps.library.manga_reading_view.model.CONFIG_MODE
import com.github.piasy.biv.view.BigImageView
import com.github.piasy.biv.loader.ImageLoader
import com.apps.library.manga_reading_view.extensions.px
import com.apps.library.manga_reading_view.glide.AppImageViewFactory
import com.apps.library.manga_reading_view.model.Image
import com.apps.library.manga_reading_view.model.Item
import com.apps.library.manga_reading_view.model.ViewAd
import com.apps.library.manga_reading_view.subscaleview.SubsamplingScaleImageView
import com.bumptech.glide.Glide
import java.io.File

/**
 * pref supplies CONFIG_MODE, where 0 and non-zero lay pages out differently, and CONFIG_DIRECTION.
 * isProVersion equal to -1 turns zoom off, and maxHeight is handed to AppImageViewFactory.
 */
class ImageStoryAdapter(val pref: SharedPreferences, val isProVersion: Int,private val maxHeight:Int) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Called with type 0 for a tap on a page or ad at that position, and with type 1 for a page-turn
   * request carrying the target position.
   */
  var itemClick: OnClick? = null
  private var listItem: ArrayList<Item> = arrayListOf()
  /**
   * Receives true once the item bound at position 0 either loads or fails, so the caller hears
   * back in both cases.
   */
  var onDownload: OnLoaded? = null
  /**
   * Written only by updateColor.
   */
  private var overlayColorRes = 0

  companion object {
    /**
     * getItemViewType maps ViewAd entries to VIEW_AD and everything else to ITEM_IMAGE, and
     * onCreateViewHolder picks the layout from these values.
     */
    private const val VIEW_AD = 0
    private const val ITEM_IMAGE = 1
  }

  /**
   * Swaps the view and type into the first ViewAd and rebinds only that position. It relies on
   * updateListImage having inserted the slot.
   */
  fun addViewAd(viewAd: View, type: String = "") {
    val firstViewAd = this.listItem.firstOrNull { it is ViewAd }
    val adIndex = this.listItem.indexOf(firstViewAd)
    val oldAd: ViewAd = this.listItem[adIndex] as ViewAd
    oldAd.view = viewAd
    oldAd.type = type
    this.notifyItemChanged(adIndex)
  }

  /**
   * True when the subsampling view has not been created yet or holds no decoded image.
   */
  private fun hasNoImage(itemImage: BigImageView): Boolean {
    val ssiv = itemImage.ssiv
    return ssiv == null || !ssiv.hasImage()
  }

  override fun getItemCount(): Int = this.listItem.size

  override fun getItemViewType(position: Int) =
    if (this.listItem[position] is ViewAd) VIEW_AD else ITEM_IMAGE

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Every listener below captures this value, so clicks and load callbacks report the position
    // the item had when it was bound.
    val index = holder.absoluteAdapterPosition
    when (holder) {
      is ViewHolder -> {
        Log.d("BindImageView", "Position=" + index)
        val itemContainer = holder.itemView
        // In mode 0 a page takes its content height. In any other mode each page fills its parent.
        if (pref.getInt(CONFIG_MODE, 0) == 0) {
          itemContainer.layoutParams = itemContainer.layoutParams.apply {
            this.height = ViewGroup.LayoutParams.WRAP_CONTENT
          }
        } else {
          itemContainer.layoutParams = itemContainer.layoutParams.apply {
            this.height = ViewGroup.LayoutParams.MATCH_PARENT
          }
        }

        val itemImage: Image =
          this.listItem[index] as Image

        try {



          Log.d("position", index.toString())
          // overlayColorRes is passed as a color resource id; until updateColor sets it, it holds 0, which
          // is not a valid resource.
          val overlayColor = ContextCompat.getColor(itemContainer.context, overlayColorRes)
          val noOverlayColor = ContextCompat.getColor(itemContainer.context, R.color.colorOverlay1)
          itemContainer.image_content.showImage(Uri.parse(itemImage.url))
          // The factory gets the overlay color, whether the mode is non-zero, and maxHeight, so
          // the image views it creates follow the current settings.
          itemContainer.image_content.setImageViewFactory(
            AppImageViewFactory.init(
              overlayColor,
              pref.getInt(CONFIG_MODE, 0) != 0,
              maxHeight,
              itemContainer.context,
              noOverlayColor
            )
          )
          (itemContainer.image_content.ssiv as? SubsamplingScaleImageView)?.setColor(overlayColor, noOverlayColor)
          // Retries go through refresh_image_content, which rebinds the item, rather than through
          // BigImageView's own tap handling.
          itemContainer.image_content.setTapToRetry(false)
          itemContainer.image_content.setImageLoaderCallback(object : ImageLoader.Callback {
            override fun onSuccess(image: File?) {
              Log.d("index", index.toString())
              val ssiv = itemContainer.image_content.ssiv as? SubsamplingScaleImageView;
              // The event listener is attached only after the file has arrived, when the
              // subsampling view exists to receive it.
              ssiv?.setOnImageEventListener(object : com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEventListener{
                override fun onReady() {
                  Log.d("SSIV", "OnReady=" + index)
                  itemContainer.loading_image_content.visibility = View.GONE
                  itemContainer.refresh_image_content.visibility = View.GONE
                  if(pref.getInt(CONFIG_MODE, 0) != 0){
                    ssiv.setScale();
                  }
                  ssiv.setMaxScale(7f)
                  // Double tap zooms one step past the fitted scale. A minimum scale of 0.5, for
                  // example, gives a double-tap scale of 1.5.
                  ssiv.setDoubleTapZoomScale(ssiv.getMinScale() + 1f)
                  // Zoom is disabled only when isProVersion is -1.
                  ssiv.setZoomEnabled(isProVersion != -1)
                }

                override fun onImageLoaded() {
                  Log.d("SSIV", "onImageLoaded=" + index)
                  // Fades the decoded page in over 500 ms.
                  val alphaAnimation = AlphaAnimation(0f, 1f);
                  alphaAnimation.interpolator = DecelerateInterpolator()
                  alphaAnimation.duration = 500L
                  ssiv.animation = alphaAnimation

                }

                override fun onPreviewLoadError(e: Exception?) {
                  Log.d("SSIV", "onPreviewLoadError=" + index)
                }

                override fun onImageLoadError(e: Exception?) {
                  Log.d("SSIV", "onImageLoadError=" + index)
                }

                override fun onTileLoadError(e: Exception?) {
                  Log.e("SSIV", "onTileLoadError=" + index,e)
                }

                override fun onPreviewReleased() {
                  Log.d("SSIV", "onPreviewReleased=" + index)
                }

              })
              // Only the item at position 0 reports to onDownload, which signals that the first
              // page is ready.
              if (index == 0) {
                onDownload?.onLoaded(true)
              }
              ssiv?.apply {
                if(pref.getInt(CONFIG_MODE, 0) != 0){
                  // In non-zero mode the minimum scale becomes custom, paired with the setScale
                  // call in onReady.
                  this@apply.setMinimumScaleType(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                }

              }
            }

            override fun onCacheMiss(imageType: Int, image: File?) {
              Log.d("BigImageView", "onCacheMiss=" + index)
            }

            override fun onCacheHit(imageType: Int, image: File?) {
              Log.d("BigImageView", "OnCacheHit=" + index)
            }

            override fun onStart() {
              Log.d("BigImageView", "OnStart=" + index)

            }

            override fun onProgress(progress: Int) {
              Log.d("BigImageView", "onProgress=" + progress + ";Position=" + index)
            }

            override fun onFinish() {
            }

            // On failure both the spinner and the refresh control are hidden, and position 0 still
            // reports so the caller is not left waiting.
            override fun onFail(error: Exception?) {
              Log.d("error_image", error.toString())
              itemContainer.loading_image_content.visibility = View.GONE
              itemContainer.refresh_image_content.visibility = View.GONE
              if(index == 0) {
                onDownload?.onLoaded(true)
              }

            }

          })

          Log.d("BigImageView", "Uri=" + itemImage.url)
          // Hides the controls, then calls notifyItemChanged, which reruns onBindViewHolder and
          // starts a fresh showImage for this page.
          itemContainer.refresh_image_content.setOnClickListener {
            itemContainer.refresh_image_content.visibility = View.INVISIBLE
            itemContainer.loading_image_content.visibility = View.INVISIBLE
            notifyItemChanged(index)
          }
          itemContainer.image_content.setOnClickListener {
            itemClick?.onClick(index, 0)
          }
          itemContainer.setOnClickListener {
            itemClick?.onClick(index, 0)
          }
          // Direction 2 reverses the page order. At position 5, next asks for 4 and previous asks
          // for 6.
          itemContainer.next_page.setOnClickListener {
            if (pref.getInt(CONFIG_DIRECTION, 1) == 2) {
              itemClick?.onClick(index - 1, 1)
            } else {
              itemClick?.onClick(index + 1, 1)
            }
          }
          itemContainer.previous_page.setOnClickListener {
            if (pref.getInt(CONFIG_DIRECTION, 1) == 2) {
              itemClick?.onClick(index + 1, 1)
            } else {
              itemClick?.onClick(index - 1, 1)
            }
          }
        } catch (e: OutOfMemoryError) {
          // An OutOfMemoryError while decoding is caught so the bind does not crash, and the item
          // stays as it is.
          Log.d("OutOfMemoryError: ", "yes")
        }
      }

      else -> {
        val itemContainer = holder.itemView
        val viewAd = this.listItem[index] as ViewAd
        // The placeholder is loaded only if the layout has this view.
        itemContainer.loading_native_ad?.let {
          Glide.with(itemContainer).load(R.drawable.big_placeholder).into(it)
        }
        // A View can have only one parent, so the ad view is removed from its previous container
        // before it is added here. Otherwise addView throws IllegalStateException.
        if (viewAd.view != null) {
          itemContainer.view_native_ad.removeAllViews()
          if (viewAd.view!!.parent != null) {
            ((viewAd.view!!.parent) as ViewGroup).removeView(viewAd.view)
          }
          itemContainer.view_native_ad.addView(viewAd.view!!)
          if (viewAd.type.equals("fan_native", true)) {
            viewAd.view?.apply {
              this.layoutParams = this.layoutParams.apply {
                // Ads of type fan_native (compared case-insensitively) get a fixed height of 400
                // converted through px.
                this.height = 400.px.toInt()
              }
            }
          }

        }

        itemContainer.setOnClickListener {
          itemClick?.onClick(index, 0)
        }
      }
    }

  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder {
    // Any view type other than ITEM_IMAGE inflates the ad layout.
    return if (viewType != ITEM_IMAGE) {
      ViewAdHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_native_ad_submodule, parent, false)
      )
    } else {
      ViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.item_image_story_submodule, parent, false)
      )
    }

  }

  /**
   * A reattached page view whose image was released is reloaded from the URL at its current
   * binding position. The listeners set at its last bind stay in place.
   */
  override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
    super.onViewAttachedToWindow(holder)
    when (holder) {
      is ViewHolder -> {
        val itemView = holder.itemView
        val itemImage: BigImageView = itemView.image_content
        if (hasNoImage(itemImage)) {

          val item: Image =
            this.listItem[holder.bindingAdapterPosition] as Image
          val url = item.url
          itemView.image_content.showImage(Uri.parse(url))
        }
      }
    }

  }

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  inner class ViewAdHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  interface OnClick {
    fun onClick(position: Int, type: Int)
  }

  interface OnLoaded {
    fun onLoaded(done: Boolean)
  }

  /**
   * Removes the first ViewAd. Every later adapter position shifts down by one, and
   * getAdapterPosition then maps page indexes one to one.
   */
  fun removeViewAd() {
    val firstViewAd = this.listItem.firstOrNull { it is ViewAd }
    val adIndex = this.listItem.indexOf(firstViewAd)
    this.listItem.removeAt(adIndex)
    this.notifyItemRemoved(adIndex)
  }

  // The adapter position of image imageIndex: images after the ad slot sit one further on.
  fun getAdapterPosition(imageIndex: Int): Int {
    // With [I0, I1, Ad, I2], imageIndex 2 finds I2 at position 3. An index past the last page is
    // returned unchanged.
    val image: Item = listItem.filterIsInstance<Image>().getOrNull(imageIndex) ?: return imageIndex
    return listItem.indexOf(image)
  }

  // The image index at an adapter position (the ad slot gives the image before it).
  fun getImagePosition(adapterPosition: Int): Int =
    listItem.take(adapterPosition + 1).count { it is Image }.minus(1).coerceAtLeast(0)

  /**
   * colorInt is passed to ContextCompat.getColor as a color resource id, not as an ARGB value.
   */
  fun updateColor(colorInt: Int) {
    this.overlayColorRes = colorInt
    // The new color is applied only through a full rebind, because onBindViewHolder reads overlayColorRes
    // each time.
    this.notifyDataSetChanged()
  }

  /**
   * The list is swapped and fully refreshed first, then the ad insert is announced separately.
   */
  fun updateListImage(list: List<Item>) {
      this.listItem.clear()
      this.listItem.addAll(list)
      this.notifyDataSetChanged()

    // Ad slot goes in the middle of the page list
    val adPosition = (this.listItem.size / 2 + this.listItem.size % 2)
    // Five pages give 5/2 + 5%2 = 3, so the ad follows the third page. Four pages give 2, and an
    // empty list leaves the ad alone at 0.
    this.listItem.add(
      adPosition,
      ViewAd()
    )
    this.notifyItemInserted(adPosition)
  }


}

// The views of item_image_story_submodule and item_native_ad_submodule, looked up by id.
private val View.image_content: BigImageView get() = findViewById(R.id.image_content)
/**
 * Each access calls findViewById afresh, and nothing is cached on the holder.
 */
private val View.loading_image_content: View get() = findViewById(R.id.loading_image_content)
private val View.refresh_image_content: View get() = findViewById(R.id.refresh_image_content)
private val View.next_page: View get() = findViewById(R.id.next_page)
private val View.previous_page: View get() = findViewById(R.id.previous_page)
/**
 * This one is nullable, so a layout without the placeholder view is skipped in onBindViewHolder.
 */
private val View.loading_native_ad: android.widget.ImageView? get() = findViewById<android.widget.ImageView>(R.id.loading_native_ad)
private val View.view_native_ad: ViewGroup get() = findViewById(R.id.view_native_ad)
