/*
 * Lists billing records in a RecyclerView, with a description, the credit count of the bill's
 * product and the creation time per row. BillHolder looks up the three text views once when it is
 * created, and onBindViewHolder fills them from the bill at that position. Missing data yields
 * hidden or empty text rather than an error.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingBill;
import io.swagger.client.billing.model.BillingProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillHolder> {

    private ArrayList<BillingBill> bills;

    public BillAdapter(ArrayList<BillingBill> bills) {
        super();
        this.bills = bills;
    }

    @Override
    public final void onBindViewHolder(BillHolder holder, int position) {
        // Positions past the end of the list are left unbound.
        if (position < getItemCount()) {
            BillingBill info = this.bills.get(position);
            String title = info.getBillDescription();
            TextView titleView = holder.titleView;
            // An empty or null description hides the title row entirely.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            holder.titleView.setText(title);
            TextView creditView = holder.creditView;
            BillingProduct product = info.getProduct();
            Integer credit = product != null ? product.getProductCredit() : null;
            // A null product or null credit gives an empty label; otherwise the integer is shown,
            // for example 50 becomes "50".
            String creditText = credit != null ? String.valueOf(credit.intValue()) : "";
            creditView.setText(creditText);
            TextView timeView = holder.timeView;
            String time = "";

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                org.joda.time.base.BaseDateTime createdAt = info.getCreatedAt();
                // SimpleDateFormat accepts a Number as epoch milliseconds in the default time
                // zone; a null argument makes it throw IllegalArgumentException, which the catch
                // swallows, leaving the time empty.
                time = format.format(createdAt != null ? Long.valueOf(createdAt.getMillis()) : null);
            } catch (Exception e) {
            }

            timeView.setText(time);
        }
    }

    @Override
    public final BillHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.billing_history_item, parent, false);
        return new BillHolder(view);
    }

    @Override
    public final int getItemCount() {
        return this.bills.size();
    }

    /**
     * Caches the title, time and credit views so binding does not search the row layout again.
     */
    public static final class BillHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView creditView;

        public BillHolder(View itemView) {
            super(itemView);
            View view = itemView.findViewById(R.id.tvTitle);
            titleView = (TextView) view;
            view = itemView.findViewById(R.id.tvTime);
            timeView = (TextView) view;
            view = itemView.findViewById(R.id.tvCredit);
            creditView = (TextView) view;
        }
    }
}
