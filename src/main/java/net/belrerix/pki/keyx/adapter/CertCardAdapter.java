/*
 * Adapter for the certificate cards of one device. It copies and sorts the given certificates by
 * common name. Each card shows an expiry badge and a type- and status-specific image. A click
 * opens the certificate detail screen with the certificate's PEM text.
 */
package net.belrerix.pki.keyx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.CertInformationActivity;
import net.belrerix.pki.keyx.bean.BelrerixCert;

public class CertCardAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BelrerixCert> certs = new ArrayList<>();

    public CertCardAdapter(ArrayList<BelrerixCert> certs, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Copies into the adapter's own list so the sort below does not reorder the caller's list;
        // certs must be non-null.
        for(int i=0; i<certs.size(); i++) {
            this.certs.add(certs.get(i));
        }

        // Sorts by common name. Any pair with a null name compares as equal, and because
        // Collections.sort is stable, such pairs keep their input order.
        Collections.sort(this.certs, new Comparator<BelrerixCert>() {
            @Override
            public int compare(BelrerixCert lhs, BelrerixCert rhs) {
                return compareByCommonName(lhs, rhs);
            }

            public int compareByCommonName(BelrerixCert cert1, BelrerixCert cert2) {
                if(cert1.getCertCN()==null || cert2.getCertCN()==null){
                    return 0;
                }else {
                    return cert1.getCertCN().compareTo(cert2.getCertCN());
                }
            }
        });
    }

    @Override
    public int getCount() {
        return this.certs == null ? 0 : this.certs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end, but a negative position still reaches get and throws.
        if (this.certs == null || position > this.certs.size() -1) {
            return null;
        }
        return this.certs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.device_cert_listview_item_certs_items, null);
        ImageView certImage = view.findViewById(R.id.device_cert_list_view_item_certs_items_cert_bkimg);
        TextView certCommonName = view.findViewById(R.id.device_cert_list_view_item_certs_items_cert_name);
        TextView certExpireTips = view.findViewById(R.id.device_cert_list_view_item_certs_items_cert_expiretip);
        TextView certExpireDate = view.findViewById(R.id.device_cert_list_view_item_certs_items_cert_ending);
        ImageView clockImage = view.findViewById(R.id.device_cert_list_view_item_certs_items_cert_clock_bkimage);

        // If the layout lacks any of these four views, the row is returned unfilled; clockImage is
        // not part of this check.
        if(certCommonName==null || certImage==null || certExpireTips==null || certExpireDate==null) {
            return view;
        }

        final BelrerixCert item = (BelrerixCert)this.getItem(position);
        if(item == null) {
            return view;
        }

        certCommonName.setText(item.getCertCN());
        clockImage.setImageResource(R.drawable.icon_date);
        certExpireDate.setText(item.getEndDate());

        // The badge is set in the order expired, will expire, not active, so the last true flag
        // wins. For example, a certificate that is both expired and not yet active shows "未生效".
        boolean isExpired = item.isExpired();
        boolean isWillExpired = item.isWillExpire();
        boolean isActive = item.isActive();

        if(isExpired) {
            certExpireTips.setBackgroundResource(R.drawable.icon_remind_expired);
            certExpireTips.setTextColor(Color.WHITE);
            certExpireTips.setText("已过期");
        }

        if (isWillExpired) {
            certExpireTips.setBackgroundResource(R.drawable.icon_remind_will_expired);
            certExpireTips.setTextColor(Color.WHITE);
            certExpireTips.setText("即将过期");
        }

        if (!isActive) {
            certExpireTips.setBackgroundResource(R.drawable.icon_remind_will_expired);
            certExpireTips.setTextColor(Color.WHITE);
            certExpireTips.setText("未生效");
        }

        // The image depends only on type and expiry; not-yet-active certificates get the normal
        // image. Both and Unknown share the combined images.
        switch (item.getCertType()) {
            case Encrypt:
                if (isExpired) {
                    certImage.setImageResource(R.drawable.cert_enc_expired);
                } else if (isWillExpired) {
                    certImage.setImageResource(R.drawable.cert_enc_will_expire);
                } else {
                    certImage.setImageResource(R.drawable.cert_enc);
                }
                break;
            case Signature:
                if (isExpired) {
                    certImage.setImageResource(R.drawable.cert_sign_expired);
                } else if (isWillExpired){
                    certImage.setImageResource(R.drawable.cert_sign_will_expire);
                } else {
                    certImage.setImageResource(R.drawable.cert_sign);
                }
                break;
            case Both:
            case Unknown:
                if (isExpired) {
                    certImage.setImageResource(R.drawable.cert_both_expired);
                } else if (isWillExpired) {
                    certImage.setImageResource(R.drawable.cert_both_will_expire);
                } else {
                    certImage.setImageResource(R.drawable.cert_both);
                }
                break;
            default:
                break;
        }

        // The badge stays visible when any of the three flags is set and is hidden only when none
        // is.
        if (isExpired || isWillExpired || !isActive) {
            //证书过期或未生效,显示提示
        }else {
            certExpireTips.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the certificate's PEM text under "certCode" with type "CERT" to the detail
        // activity.
        BelrerixCert cert = (BelrerixCert) this.getItem(position);
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this.context, CertInformationActivity.class);
        bundle.putString("type", "CERT");
        bundle.putString("certCode", cert.getPemCode());
        intent.putExtras(bundle);
        this.context.startActivity(intent);
    }
}
