/*
 * Downloads a PDF named by the intent extra "pdf_file_url" into the cache directory and shows it
 * with previous/next page navigation. onViewCreated reads the URL and finds the views before
 * starting the asynchronous download. On success the local path is stored for getLocalPath and the
 * file is opened at page 0; on error the message is shown and the activity finishes.
 */
package net.belrerix.pki.keyx.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.error.IdGenerator;
import net.belrerix.pki.keyx.http.HttpClient;
import net.belrerix.pki.keyx.views.BelrerixPDFView;
import net.belrerix.pki.keyx.views.BelrerixPDFViewListener;

public class PdfPreviewFragment extends BaseFragment implements
		View.OnClickListener,BelrerixPDFViewListener {

	private String fileUrl = "";
	private BelrerixPDFView pdfView;
	private TextView pageText;
	private Button prevButton;
	private Button nextButton;
	private RelativeLayout mainLayout;

    /**
     * Stays empty until a download succeeds, so callers of getLocalPath get "" before that.
     */
    private String localPath = "";

	private void readFileUrl(Intent intent) {
		this.fileUrl = intent.getStringExtra("pdf_file_url");
	}

	private void findViews(View rootView) {
		this.nextButton = rootView.findViewById(R.id.btn_next);
		this.prevButton = rootView.findViewById(R.id.btn_prev);
		this.mainLayout = rootView.findViewById(R.id.rl_main);
		pageText=rootView.findViewById(R.id.tv_page);
	}

	private void openPdf(String filepath, int page) {
		if (this.pdfView != null) {
			pdfView.release();
		}
		// The download callback may arrive after the fragment is detached; then no view is
		// created, though any previous one has already been released.
		if(getContext()==null) return;
		pdfView = new BelrerixPDFView(getContext(), filepath);
		pdfView.setPage(page);
		pdfView.setListener(this);
		mainLayout.removeAllViews();
		mainLayout.addView(pdfView);
	}

	private void bindClickListeners() {
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		readFileUrl(getActivity().getIntent());
		findViews(view);
		downloadPdf();
		bindClickListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_pdf_perview, container, false);
	}

	private void downloadPdf(){
		// A generated id gives each download its own cache file, so repeated previews do not
		// overwrite each other.
		String pdfPath = new File(getContext().getCacheDir(), IdGenerator.generateId() + ".pdf").getAbsolutePath();
		showProgressDialog(false);
		HttpClient httpClient = new HttpClient();
		httpClient.downloadFileAsync(getContext(),fileUrl, pdfPath, new HttpClient.Callback<String>() {
			@Override
			public void onError(Exception ex) {
				dismissProgressDialog();
				showToast(ex.getMessage());
				finishActivity();
			}

			@Override
			public void onSuccess(String pdfPath) {
				dismissProgressDialog();
                // Assigned before openPdf, so getLocalPath reports the file even if the fragment
                // has detached and opening is skipped.
                localPath = pdfPath;
				openPdf(pdfPath, 0);
			}
		});
	}

    public String getLocalPath(){
        return localPath;
    }

	@Override
	public void onDestroy() {
		if (this.pdfView != null) {
			pdfView.release();
			pdfView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if(view==nextButton){
			// Page turns stay within 0..pageSize-1 and are ignored while the current page is still
			// loading.
			if (pdfView.getCurrentPageIndex() + 1 < pdfView.getPageSize()) {
				if(!pdfView.isLoadPageFinish()){
					return;
				}
				pdfView.setPage(pdfView.getCurrentPageIndex() + 1);
			}
		}

		if(view==prevButton){
			if (pdfView.getCurrentPageIndex() - 1 >= 0) {
				if(!pdfView.isLoadPageFinish()){
					return;
				}
				pdfView.setPage(pdfView.getCurrentPageIndex() - 1);
			}
		}
	}

	@Override
	public void onLongClick(BelrerixPDFView pdfView, float x, float y) {
	}

	@Override
	public void onPageChange(BelrerixPDFView pdfView, int page) {
		// The view reports 0-based pages, so page 0 of 5 is shown as "1/5".
		pageText.setText(String.format("%d/%d",page+1,pdfView.getPageSize()));
		return;
	}
}
