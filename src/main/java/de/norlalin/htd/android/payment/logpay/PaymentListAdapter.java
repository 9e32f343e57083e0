/*
 * Binds a list of PaymentMethod objects to rows of the payment_listitem layout. getView inflates a
 * row once and keeps its child views in a PaymentViewHolder stored as the view's tag, so recycled
 * rows skip findViewById. Each bind first resets visibility and then fills the texts by the
 * method's type and subtype: PayPal, LogPay credit card, direct debit or prepaid, or the MHP
 * subtype of MONHEIM_PASS.
 */
package de.norlalin.htd.android.payment.logpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.logpay.model.BankAccountInfo;
import de.norlalin.htd.android.payment.logpay.model.CreditCardInfo;

import java.util.List;

public class PaymentListAdapter extends BaseAdapter {
  public Context context;
  /**
   * Read directly by getCount and getItem, so it must be non-null; changes to it only show after
   * notifyDataSetChanged.
   */
  public List<PaymentMethod> payments;

  public PaymentListAdapter(Context context, List<PaymentMethod> payments) {
    this.payments = payments;
    this.context = context;
  }

  @Override
  public int getCount() {
    return payments.size();
  }

  @Override
  public PaymentMethod getItem(int position) {
    return payments.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PaymentMethod method = getItem(position);
    PaymentViewHolder holder;
    // Only a null convertView is inflated; otherwise its tag must be the holder set below, which
    // holds as long as rows come only from this adapter.
    if (convertView == null) {
      holder = new PaymentViewHolder();
      LayoutInflater layoutinflater = LayoutInflater.from(context);
      convertView = layoutinflater.inflate(R.layout.payment_listitem, null);
      holder.typeLabel = convertView.findViewById(R.id.type);
      holder.methodName = convertView.findViewById(R.id.method_name);
      holder.userName = convertView.findViewById(R.id.user_name);
      holder.number = convertView.findViewById(R.id.number);
      holder.favButton = convertView.findViewById(R.id.fav_btn);
      holder.icon = convertView.findViewById(R.id.icon);
      convertView.setTag(holder);
    } else {
      holder = (PaymentViewHolder) convertView.getTag();
    }
    // The favourite button is hidden in every row. The other views are shown again first, since
    // a recycled row may come with them hidden.
    holder.favButton.setVisibility(View.GONE);
    holder.methodName.setVisibility(View.VISIBLE);
    holder.userName.setVisibility(View.VISIBLE);
    holder.number.setVisibility(View.VISIBLE);
    holder.icon.setImageResource(method.getIconResId());
    // getType and getSubtype must be non-null, since equals is called on them.
    if (method.getType().equals("PAYPAL")) {
      // Only the PAYPAL subtype shows the account name; other PayPal subtypes hide the user name,
      // and every PayPal row hides method name and number.
      if (method.getSubtype().equals("PAYPAL")) {
        holder.userName.setText(method.getAccount());
        holder.userName.setVisibility(View.VISIBLE);
      } else {
        holder.userName.setVisibility(View.GONE);
      }
      holder.methodName.setVisibility(View.GONE);
      holder.typeLabel.setText(method.getNameResId());
      holder.number.setVisibility(View.GONE);
    } else if (method.getType().equals("LOGPAY")) {

      holder.typeLabel.setText(method.getNameResId());
      // For POSTCC and POSTDD the card or account info must be non-null. The number shown is the
      // full PAN or IBAN from the getter, not the masked form.
      if (method.getSubtype().equals("POSTCC")) {
        CreditCardInfo cardInfo = method.getCreditCardInfo();
        holder.methodName.setText(cardInfo.getIssuer());
        holder.userName.setText(cardInfo.getHolder());
        holder.number.setText(cardInfo.getPan());
      } else if (method.getSubtype().equals("POSTDD")) {
        BankAccountInfo accountInfo = method.getBankAccountInfo();
        holder.methodName.setText(accountInfo.getBank());
        holder.userName.setText(accountInfo.getHolder());
        holder.number.setText(accountInfo.getIban());
      } else if (method.getSubtype().equals("PREPAY")) {
        // Joins the text_balance string, one space and the value of getAmount, and hides holder
        // and number because a prepaid row has neither.
        holder.methodName.setText(String.format("%s %s", context.getString(R.string.text_balance), method.getAmount()));
        holder.userName.setVisibility(View.GONE);
        holder.number.setVisibility(View.GONE);
      }
    } else if (method.getType().equals("MONHEIM_PASS")) {
      // The MHP row shows only icon and type label.
      if (method.getSubtype().equals("MHP")) {
        holder.typeLabel.setText(method.getNameResId());
        holder.methodName.setVisibility(View.GONE);
        holder.userName.setVisibility(View.GONE);
        holder.number.setVisibility(View.GONE);
      }
    }
    return convertView;
  }

  /**
   * Caches the six child views of one row and is attached to that row as its tag.
   */
  public class PaymentViewHolder {
    public TextView typeLabel;
    public TextView methodName;
    public TextView userName;
    public TextView number;
    public ImageView favButton;
    public ImageView icon;
  }
}
