/*
 * Shows a local PDF taken from the launching intent's file URI, and lets the user sign it, either
 * in an existing signature field or in a new box placed by long-press, and verify it. openPdf
 * renders the file and parses its signature fields on the executor; the result sets parseState and
 * passes the fields to the host activity's PdfAreaCallback. A signing request fills areaName,
 * pageIndex and selectRect on a worker, then runs loadCertificate, showCertDialog on the UI
 * thread, an optional seal choice and signWithCert before posting signBegin. The handler then runs
 * signPdf on a worker and posts syncOK, which reopens the signed copy, or syncFail. Worker threads
 * and the handler share these fields, and every handler message first cancels the progress dialog.
 */
package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.KeyInstaller;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.PdfSignatureUtils;
import net.belrerix.pki.keyx.error.TextBitmap;
import net.belrerix.pki.keyx.views.BelrerixPDFView;
import net.belrerix.pki.keyx.views.BelrerixPDFViewListener;

public class PDFViewFragment extends BaseFragment implements
		View.OnClickListener,BelrerixPDFViewListener {

	private BelrerixPDFView pdfView;
	private TextView pageText;
	private Button prevButton;
	private Button nextButton;
	private ImageView logoView;
	private RelativeLayout mainLayout;
	private RelativeLayout controlLayout;

	private View rootView;
	private Activity activity;
	private ProgressDialog pdfProgressDialog;

	String filePath;
	List<PDFAreaModel> areas;

	Provider provider;
	CertificateService certManager;
	KeyInstaller pdfSigner;
	byte[] signImage;
	private boolean sealReadFailed;
	Certificate certificate;
	String areaName;
	int pageIndex;
	RectF selectRect;
	float[] touchLocation;
	private PdfAreaCallback listener;

	/**
	 * Message codes for handler; verifyFail (6) and verifyOk (7) are declared further down with
	 * verifyPdf.
	 */
	final static int syncFail = 1;
	final static int syncOK = 2;
	final static int loadStatus = 3;
	final static int parseAreaSuccess = 4;
	final static int parseAreaFail = 5;
	final static int signBegin = 8;

	/**
	 * Long-press signing is refused unless parseState is readyState; openPdf resets it to
	 * parsingState until field parsing reports back.
	 */
	final int readyState = 0;
	final int errorState = 2;
	final int parsingState = 1;
	int parseState = parsingState;
	ExecutorService executor = Executors.newCachedThreadPool();

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message, even loadStatus from a page turn, cancels the dialog first; signBegin
			// shows it again for the signing run.
			pdfProgressDialog.cancel();
			// Obtained here but only used by the signBegin worker to post its syncOK or syncFail
			// result back.
			Message m = handler.obtainMessage();
			Toast toast;
			switch (msg.what) {
			case syncFail:
				toast = Toast.makeText(activity,
						String.format(
								getResources().getString(R.string.pdf_sign_fail),
								(String) msg.obj), Toast.LENGTH_SHORT);
				break;
			case syncOK:
				String successPath = (String) msg.obj;
				Toast.makeText(activity,
						String.format(
								getResources().getString(R.string.pdf_sign_success),
								successPath), Toast.LENGTH_SHORT).show();
				openPdf(successPath, 0);
				return;
			case loadStatus:
				if (pdfView != null) {
					pageText.setText(String.format("%d/%d",
							pdfView.getCurrentPageIndex() + 1,
							pdfView.getPageSize()));
				}
				return;
			case parseAreaSuccess:
				parseState = readyState;
				if (listener != null) {
					listener.setAreas(areas);
				}
				return;
			case parseAreaFail:
				parseState = errorState;
				return;
			case verifyFail:
				toast = Toast.makeText(activity,
						String.format(activity.getResources().getString(R.string.pdf_verify_fail),
								(String) msg.obj), Toast.LENGTH_SHORT);
				break;
			case verifyOk:
				toast = Toast.makeText(activity,R.string.pdf_verify_success, Toast.LENGTH_SHORT);
				break;
			case signBegin:
				// Drops the last four characters and appends "_1.pdf", so "/sdcard/a.pdf" becomes
				// "/sdcard/a_1.pdf"; the signed copy never overwrites the source.
				String outPath = filePath.substring(0, filePath.length() - 4)
						+ "_1.pdf";
				pdfProgressDialog.show();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// signImage is null when no seal was picked, so the certificate's
							// subject CN is drawn as text sized to selectRect; with a seal image
							// the box is re-centred to the image's size instead.
							if(signImage == null){
								String name = certificate.getSubjectCN();
								signImage = TextBitmap.renderText(name,
										selectRect);
							}else {
								adjustRect(signImage,selectRect);
							}
							// The page is passed 1-based, and the rectangle's float bounds are
							// truncated to int.
							pdfSigner.signPdf(filePath, signImage,outPath, certificate,null, null, null, null,pageIndex+1, areaName, (int) selectRect.left, (int) selectRect.top, (int) selectRect.width(), (int) selectRect.height());
							m.what=syncOK;m.obj=outPath; handler.sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
							// Removes any partly written output before reporting the failure.
							new File(outPath).delete();
							m.what=syncFail;
							m.obj=e.getMessage(); handler.sendMessage(m);
						}
					}
				});
				return;
			default:
				return;
			}
			toast.show();
		}
	};

	/**
	 * Lets worker threads report to the UI by posting through handler rather than touching views
	 * directly.
	 */
	private void sendStatus(int what,String obj){
		Message msg = handler.obtainMessage();
		msg.what=what;msg.obj=obj; 
		handler.sendMessage(msg);
	}
	
	/**
	 * Only a "file" URI sets filePath; any other scheme leaves it unset, so onCreateView opens
	 * nothing.
	 */
	private void readFilePath(Intent intent) {
		try {
			Uri uri = intent.getData();
			String scheme = intent.getScheme();
			if ("file".equals(scheme)) {
				filePath = uri.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logThrowable(PDFViewFragment.class.getSimpleName(),e);
			activity.finish();
		}
	}

	/**
	 * filePath is assigned before the parsing task starts because that task reads the field. areas
	 * is written on the worker and only handed on after parseAreaSuccess arrives.
	 */
	private void openPdf(String filepath, int page) {
		if (this.pdfView != null) {
			pdfView.release();
		}
		this.filePath = filepath;
		pdfView = new BelrerixPDFView(activity, filepath);
		parseState = parsingState;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					areas = PdfSignatureUtils.loadSignatureFields(filePath);
					handler.sendEmptyMessage(parseAreaSuccess);
				}catch (Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(parseAreaFail);
				}
			}
		});
		pdfView.setPage(page);
		pdfView.setListener(this);
		mainLayout.removeAllViews();
		mainLayout.addView(pdfView);
	}

	/**
	 * Keeps the rectangle's centre and resizes it to the bitmap's pixel size. For example, centre
	 * (100,50) with a 90x30 image gives left 55, right 145, top 35, bottom 65. If decoding fails,
	 * the exception is caught and the rectangle keeps its old bounds.
	 */
	private void adjustRect(byte[] signImage,RectF rect){
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(signImage, 0, signImage.length);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float x = rect.centerX();
			float y = rect.centerY();
			rect.left = x - (float)w/2;
			rect.right = x + (float)w/2;
			rect.top = y - (float)h/2;
			rect.bottom = y + (float)h/2;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initServices() {
		try {
			certManager = provider.getCertificateService();
			pdfSigner = provider.getKeyInstaller();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the seal lookup off the UI thread. Choosing the sentinel entry that showCertDialog
	 * appends skips the lookup, so signImage stays null and text is rendered instead.
	 */
	private void signWithCert(final String name, final Device2 device){
		pdfProgressDialog.setTitle(R.string.pdf_tips);
		pdfProgressDialog.setMessage(getResources().getString(R.string.pdf_siging));
		pdfProgressDialog.show();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if(!"不使用印章".equals(name)){
					sealReadFailed=false;
					findSignImage(name,device);
					// findSignImage has already posted syncFail, so signing is not started.
					if(sealReadFailed) return;
				}
				sendStatus(signBegin,"");
			}
		});
	}

	private void bindClickListeners() {
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
	}

	private void findViews() {
		pageText=rootView.findViewById(R.id.tv_page);
		prevButton=rootView.findViewById(R.id.btn_prev);
		nextButton=rootView.findViewById(R.id.btn_next);
		logoView=rootView.findViewById(R.id.iv_belrerix);
		mainLayout=rootView.findViewById(R.id.rl_main);
		controlLayout=rootView.findViewById(R.id.rl_control);
		pdfProgressDialog=new ProgressDialog(activity);
	}

	/**
	 * Called from a worker. On success it resets signImage on the UI thread so a seal from an
	 * earlier signing is not reused, then shows the seal dialog.
	 */
	private void loadCertificate(){
		try {
			certificate = certManager.selectSignCertificate();
			if(certificate==null) throw new Exception("未找到合适的证书");
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					signImage=null;
					showCertDialog();
				}
			});
		}catch (Exception e){
			e.printStackTrace();
			sendStatus(syncFail,e.getMessage());
		}
	}

	/**
	 * Offers the device's seal names plus a sentinel entry. If no device matches the certificate
	 * or it has no seals, it goes straight to signBegin and the text image is used.
	 */
	private void showCertDialog(){
		try {
			Device2 device = getService().getDeviceManager().getDeviceByCertificate(certificate);
			if(device!=null){
				final List<String> list = new ArrayList<>();
				List<String> names = listCertNames(device);
				if(names.size() > 0){
					list.addAll(names);list.add("不使用印章");

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),R.layout.belrerix_list_item_1,R.id.tv_text,list);
					new AlertDialog.Builder(getActivity(),belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
							.setAdapter(adapter, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which){
								String name = list.get(which);
								signWithCert(name,device);
							}})
							.setNegativeButton("取消",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id){
									dialog.cancel();
									// The progress dialog shown by the caller would otherwise stay
									// up after the user cancels.
									pdfProgressDialog.dismiss();
								}
							}).setCancelable(false).show();
					return;
				}
			}
			sendStatus(signBegin,"");
		}catch (Exception e){
			e.printStackTrace();
			sendStatus(syncFail,e.getMessage());
		}
	}

	public List<String> listCertNames(Device2 device){
		List<String> result = new ArrayList<>();
		if(device!=null){
			try{
				// The loop count comes from getSealCount(). If the loop throws, the names read
				// so far are returned and a failure is posted.
				int size = device.getSealCount();
				for (int i = 0; i < size; i++) {
					result.add(device.getSealName(i));
				}
			}catch (Exception ex){
				ex.printStackTrace();
				sendStatus(syncFail,ex.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * PDF验证签名
	 */
	private static final int verifyOk = 7;
	private static final int verifyFail = 6;
	/**
	 * A false result from isValid is turned into an exception, so both failure paths post
	 * verifyFail with a message.
	 */
	public void verifyPdf() {
		pdfProgressDialog.setTitle(R.string.pdf_tips);
		pdfProgressDialog.setMessage(getResources().getString(R.string.pdf_verifying));
		pdfProgressDialog.show();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(pdfSigner.isValid(filePath, 0)){
						handler.sendEmptyMessage(verifyOk);
					}else{
						throw new Exception("PDF验证不通过");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what=verifyFail;msg.obj=e.getMessage();
					handler.sendMessage(msg);
				}
			}
		});
	}
	/**
	 * 按名称查找印章图片
	 * @param certName
	 * @param device
	 */
	public void findSignImage(String certName,Device2 device) {
		if(device!=null){
			try{
				int size = device.getSealCount();
				for (int i = 0; i < size; i++) {
					if (certName.equals(device.getSealName(i))) {
						signImage = device.getSealData(i); break;
					}
				}
			}catch (Exception ex){
				ex.printStackTrace();
				sealReadFailed=true;
				sendStatus(syncFail,ex.getMessage());
			}
		}
		return;
	}

	/**
	 * 定位签名域
	 */
	public void showArea(PDFAreaModel area) {
		// Ignored if the area's page index is outside the document; otherwise only this one area
		// is highlighted and its page shown.
		if (this.pdfView != null && pdfView.getPageSize() > area.getPageIndex()) {
			List<PDFAreaModel> areas1 = Arrays.asList(area);
			pdfView.setTips(areas1);
			pdfView.setPage(area.getPageIndex());
		}
	}

	/**
	 * Already signed areas are ignored. For the rest, the field's name, page and rectangle become
	 * the signing target before the certificate is loaded.
	 */
	public void signArea(final PDFAreaModel area) {
		if(!area.isSigned()){
			pdfProgressDialog.setTitle(R.string.pdf_tips);
			pdfProgressDialog.setMessage(getResources().getString(R.string.pdf_siging));
			pdfProgressDialog.show();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					areaName=area.getName();
					pageIndex=area.getPageIndex();
					selectRect=area.toRectf();
					loadCertificate();
				}
			});
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The parsed fields are delivered only if the host activity implements PdfAreaCallback.
		if(context instanceof PdfAreaCallback){
			this.listener=(PdfAreaCallback)context;
		}
	}

	@Override
	public void onClick(View view) {
		if(pdfView==null){
			return;
		}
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
	@Nullable
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_pdf_view, container, false);
		activity=getActivity();
		provider = ProviderFactory.createProvider(2);
		readFilePath(activity.getIntent());
		// Must run before openPdf, which uses mainLayout, and before any use of pdfProgressDialog,
		// which is created here.
		findViews();
		initServices();
		bindClickListeners();
		if (!TextUtils.isEmpty(filePath)) {
			openPdf(filePath, 0);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (pdfView != null) {
			pdfView.release();
			pdfView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLongClick(BelrerixPDFView pdfView, float x, float y) {
		// Builds a 90x30 box in PDF coordinates centred on the touch point; a touch at (200,300)
		// gives (155,285)-(245,315).
		touchLocation=pdfView.getPDFLocation(x, y);
		float left=touchLocation[0]-45;
		float top=touchLocation[1]-15;
		float right=touchLocation[0]+45;
		float bottom=touchLocation[1]+15;
		selectRect = new RectF(left,top,right,bottom);
		pageIndex = pdfView.getCurrentPageIndex();
		final RectF pageRect= new RectF(0, 0,pdfView.getPageWidth(),pdfView.getPageHeight());
		// The rectangle and page are recorded first, but nothing is signed until field parsing has
		// succeeded; otherwise a toast explains why.
		switch (parseState) {
			case readyState:break;
			case errorState:
				Toast.makeText(activity,R.string.pdf_area_parse_error,Toast.LENGTH_SHORT).show(); return;
			case parsingState:
				Toast.makeText(activity,R.string.pdf_area_parseing,Toast.LENGTH_SHORT).show(); return;
		}
		pdfProgressDialog.setTitle(R.string.pdf_tips);
		pdfProgressDialog.setMessage(getResources().getString(R.string.pdf_siging));
		pdfProgressDialog.show();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try{
					areaName=null;
					// The box must lie wholly inside the page. A touch inside an existing field
					// signs that field by name. Otherwise the new box must not overlap any field
					// on that page, and an overlap or an off-page box is reported as a failure.
					if(pageRect.contains(selectRect)) {
						areaName = PdfSignatureUtils.findAreaName(areas, pageIndex, touchLocation);
						if (areaName != null) {
							loadCertificate(); return;
						}
						if(!PdfSignatureUtils.intersectsArea(areas,pageIndex,selectRect)){
							loadCertificate(); return;
						}
						sendStatus(syncFail,"签名域重叠");
						return;
					}
					sendStatus(syncFail,"点击不在页面中");
				}catch (Exception e) {
					e.printStackTrace();
					sendStatus(syncFail,e.getMessage());
				}
			}
		});
	}

	@Override
	public void onPageChange(BelrerixPDFView pdfView, int page) {
		// Routed through handler so the page label is updated there; this also cancels any
		// progress dialog.
		handler.sendEmptyMessage(loadStatus);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
