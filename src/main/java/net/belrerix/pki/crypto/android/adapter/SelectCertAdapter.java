/*
 * Backs a list view of certificates for selection: each row is inflated from the item layout only
 * when no recycled view is given, then filled from a CertInfo built on the certificate at that
 * position. Count, items and ids come straight from the list passed to the constructor, and the
 * position doubles as the row id. A failure while reading certificate details is logged and leaves
 * the row with whatever text was set before the failure.
 */
package net.belrerix.pki.crypto.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.device.CertInfo;
import net.belrerix.pki.crypto.android.res.AppResources;
import net.belrerix.pki.crypto.android.util.LogUtil2;

/**
 * 证书选择列表适配器
 * 
 * 
 */
public class SelectCertAdapter extends BaseAdapter {
	private Context context = null;
	private List<Certificate> certificates = new ArrayList<Certificate>();

	private LayoutInflater inflater;

	/**
	 * Stores the caller's list itself, not a copy; the inflater used for rows is taken from the
	 * same context.
	 */
	public SelectCertAdapter(Context context, List<Certificate> certificates) {
		super();
		this.context = context;
		this.certificates = certificates;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return certificates.size();
	}

	@Override
	public Object getItem(int i) {
		return certificates.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {

		// A recycled row is reused as is; only a null view triggers inflation, so scrolling does
		// not inflate a layout for every row.
		if (view == null) {
			LayoutInflater layoutinflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = this.inflater.inflate(AppResources.Layout.interface_select_cert_item, null);

		}
		TextView cert_name = (TextView) view.findViewById(AppResources.Id.select_cert_list_item_cert_name);
		TextView cert_endtime = (TextView) view.findViewById(AppResources.Id.select_cert_list_item_cert_endtime);
		TextView cert_type = (TextView) view.findViewById(AppResources.Id.select_cert_list_item_cert_type);
        // Read outside the try block, so a position outside the list throws here and is not caught
        // or logged by this method.
        Certificate certificate = certificates.get(position);

		// Fields are cleared first, then each is set only when its value is non-empty.
		cert_name.setText("");
		cert_endtime.setText("");
		cert_type.setText("");
		try {
			CertInfo certInfo = new CertInfo(certificate);
			
			if (!TextUtils.isEmpty(certInfo.getCommonName())) {
				cert_name.setText(certInfo.getCommonName());
			}
			if (!TextUtils.isEmpty(certInfo.getOrganization())) {
				// Appended after the name, giving "name -suffix"; without a name it stands alone.
				cert_name.append(" -" + certInfo.getOrganization());
			}
			if (!TextUtils.isEmpty(certInfo.getValidityEnd())) {
				cert_endtime.setText(certInfo.getValidityEnd());
			}
			if (!TextUtils.isEmpty(certInfo.getUsageDescription())) {
				cert_type.setText(certInfo.getUsageDescription());
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logThrowable("SelectCertAdapter", e);
		}

		return view;
	}
}
