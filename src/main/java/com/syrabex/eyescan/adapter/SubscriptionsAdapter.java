/*
 * Array adapter that shows each Subscription as a tile with its label and either its price and
 * saving or an active marker. getView recycles tiles through a ViewHolder in the tag, and setData
 * compares each SKU with the active subscription id read from SubscriptionManager on every bind.
 */
package com.syrabex.eyescan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.subscriptions.Subscription;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;

import java.util.List;

/**
 * {@link android.widget.Adapter} that builds views from {@link com.syrabex.eyescan.subscriptions.Subscription}
 */
public class SubscriptionsAdapter extends ArrayAdapter<Subscription> {

    private Context mContext;

    public SubscriptionsAdapter(final Context context, final int resource, final List<Subscription> objects) {
        super(context, resource, objects);

        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.subscription_tile, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setData(getItem(position));

        return convertView;
    }

    private class ViewHolder {
        private TextView mAmount;
        private TextView mPrice;
        private final TextView mPriceSave;

        public ViewHolder(final View view) {
            mAmount = (TextView) view.findViewById(R.id.scans_amount);
            mPrice = (TextView) view.findViewById(R.id.price);
            mPriceSave = (TextView) view.findViewById(R.id.price_save);
        }

        public void setData(final Subscription subscription) {
            // Read again on each bind, so a change of active subscription shows once the list is
            // redrawn.
            String current_id = SubscriptionManager.getActiveSubscription(mContext);
            mAmount.setText(subscription.getLabel());
            // The active tile shows the active label and no saving line; a null active id never
            // equals the SKU, so every tile then shows its price.
            if (subscription.getSku().equals(current_id)) {
                mPrice.setText(R.string.active);
                mPriceSave.setVisibility(View.GONE);
            } else {
                mPrice.setText(String.format(mContext.getResources().getString(R.string.price), subscription.getPrice()));
                // Savings at or below 0.01 are hidden, so a saving of 0.005 hides the line while
                // 2.5 is formatted with the price_save string.
                if (subscription.getPriceSave() > 0.01f) {
                    mPriceSave.setText(String.format(mContext.getResources().getString(R.string.price_save), subscription.getPriceSave()));
                } else {
                    mPriceSave.setVisibility(View.GONE);
                }
            }
        }
    }
}
