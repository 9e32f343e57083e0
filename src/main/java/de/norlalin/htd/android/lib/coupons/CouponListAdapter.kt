/*
 * Binds a list of coupons to RecyclerView rows and reports a tapped row's coupon to the given
 * listener. Each row shows the short description and one of two things: a dimmed "used" label, or
 * a "valid in" label with the region. The list is held as passed in, and getItemCount follows its
 * size.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.R

class CouponListAdapter(val items: List<Coupon>, val context: Context,
    onCouponClickListener: CouponClickListener) : RecyclerView.Adapter<CouponListAdapter.CouponViewHolder>() {

  private val listener: CouponClickListener

  init {
    this.listener = onCouponClickListener
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: CouponListAdapter.CouponViewHolder, position: Int) {
    val coupon = items.get(position)

    holder.valueView.text = coupon.shortDescription

    // Holders are recycled, so both branches set alpha and the label; otherwise a row reused after
    // a used coupon would keep the 0.5 opacity.
    if (!coupon.isValid()) {
      holder.itemView.alpha = 0.5f
      holder.validView.text = context.getString(R.string.lbl_coupon_used)
    } else {
      holder.itemView.alpha = 1f
      // The label text, then ": ", then the region, e.g. "Valid in: Berlin".
      holder.validView.text = (context.getString(R.string.lbl_coupon_purchase_valid_in) + ": "
          + coupon.validRegionToUse)
    }
    // Each bind replaces the row's click listener, so a recycled row reports the coupon now bound
    // to it, not the earlier one.
    holder.itemView.setOnClickListener { listener.onCouponClick(coupon) }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponListAdapter.CouponViewHolder {
    val item = LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false)
    return CouponViewHolder(item)
  }

  /**
   * The two text views are found once, when the holder is created, so binding does not search the
   * layout again.
   */
  class CouponViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val valueView: TextView
    val validView: TextView

    init {
      valueView = view.findViewById(R.id.text_coupon_value)!!
      validView = view.findViewById(R.id.text_valid_in)!!
    }
  }

  interface CouponClickListener {
    fun onCouponClick(coupon: Coupon)
  }
}
