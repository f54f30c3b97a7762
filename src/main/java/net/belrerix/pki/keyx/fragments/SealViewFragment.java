/*
 * Shows the seal images stored on a device from provider type 2. When there are no devices or
 * listing fails, the activity finishes. A single device is selected at once, and several are
 * offered in a dialog. For the selected device, loadPageNames reads the seal names on a background
 * thread, fills the popup list and shows page 0. Tapping the button opens that list, and choosing
 * an entry calls showPage, whose thread decodes that seal's image into sealImage. loadThread
 * allows one background load at a time, and a request made while it is alive only shows a busy
 * toast.
 */
package net.belrerix.pki.keyx.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.crypto.service.R;

public class SealViewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    ImageView sealImage;
    Button indexButton;

    /**
     * Created on the first button tap and reused for later taps.
     */
    PopupWindow pagePopup;
    Provider sealManager;
    Device2 selectedSeal;
    /**
     * Thread of the current background load, checked with isAlive to reject overlapping loads.
     */
    Thread loadThread;

    ListView pageListView;

    List<Device2> seals;
    /**
     * Entry i names the seal whose image getSealData(i) returns. The array starts empty and is
     * null while loadPageNames is reading the names.
     */
    String[] pageNames = new String[0];
    /**
     * Bitmap currently shown in sealImage. It is replaced, and the old one recycled, only on the
     * UI thread.
     */
    Bitmap sealBitmap;

    /**
     * Runs on loadThread. The previous bitmap is recycled on the UI thread once the new one is
     * shown. If decoding returns null (bytes that are not an image) or throws, the view is not
     * updated.
     */
    private void loadPageImage(int sealIndex) {
        Bitmap decoded = null;
        try {
            if (selectedSeal == null) {
                return;
            }

            byte[] sealData = selectedSeal.getSealData(sealIndex);

            decoded = BitmapFactory.decodeByteArray(sealData, 0, sealData.length);

        } catch (Exception e) {
            e.printStackTrace();

            if (decoded != null) {
                decoded.recycle();
                decoded = null;
            }
        }

        if (decoded != null) {
            final Bitmap newBitmap = decoded;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap previousBitmap = sealBitmap;
                        sealBitmap = newBitmap;
                        sealImage.setImageBitmap(sealBitmap);
                        if (previousBitmap != null && previousBitmap != newBitmap) {
                            previousBitmap.recycle();
                        }
                    }
                });
            }
        }
    }

    private void initViews(View view) {
        sealImage = view.findViewById(R.id.iv_seal);
        indexButton = view.findViewById(R.id.btn_seal_index);

        // Built in code rather than from the layout, and used as the popup content. It must exist
        // before loadPageNames sets its adapter.
        pageListView = new ListView(getContext());
        pageListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    private void dismissProgress() {

    }

    private void showPage(final int page) {
        if (selectedSeal == null) {
            return;
        }

        // A request made while a load is running is dropped with a toast, and the button label is
        // left unchanged.
        if (loadThread != null && loadThread.isAlive()) {
            Toast.makeText(getContext(), R.string.tools_thread_is_runing, Toast.LENGTH_SHORT).show();
            return;
        }

        // The label is set on the UI thread before the image loads.
        indexButton.setText(pageNames[page]);

        loadThread = new Thread() {
            @Override
            public void run() {
                loadPageImage(page);
            }
        };
        loadThread.start();
    }

    private void bindListeners() {
        pageListView.setOnItemClickListener(this);

        indexButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing opens until loadPageNames has produced at least one name.
                if (pageNames != null && pageNames.length != 0) {

                    if (pagePopup == null) {
                        pagePopup = new PopupWindow(pageListView, ListPopupWindow.MATCH_PARENT, ListPopupWindow.WRAP_CONTENT, true);
                        pagePopup.setTouchable(true);
                        pagePopup.setTouchInterceptor(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Returning false leaves touch handling to the popup itself.
                                return false;
                            }

                        });
                    }

                    // From API 24 the popup is placed by screen coordinates at the left edge, just
                    // below the button. For example, a button at y 300 with height 120 opens the
                    // popup at y 420. Earlier versions anchor it with showAsDropDown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        int[] location = new int[2];
                        indexButton.getLocationOnScreen(location);

                        int x = location[0];
                        int y = location[1];
                        pagePopup.showAtLocation(indexButton, Gravity.NO_GRAVITY, 0, y + indexButton.getHeight());
                    } else {
                        pagePopup.showAsDropDown(indexButton);
                    }
                }

            }

        });
    }

    private void initSeals() {
        loadSeals();
    }

    private void startLoadingPageNames() {
        if (loadThread != null && loadThread.isAlive()) {
            Toast.makeText(getContext(), R.string.tools_thread_is_runing, Toast.LENGTH_SHORT).show();
            return;
        }

        loadThread = new Thread() {
            @Override
            public void run() {
                loadPageNames();
            }
        };
        loadThread.start();
    }

    /**
     * Runs on the UI thread from onCreateView. Device ids fill the chooser in list order, so item
     * which maps to seals.get(which). Back cannot cancel the chooser, so it closes only on a
     * choice or on the cancel button, which finishes the activity.
     */
    private void loadSeals() {
        try {
            seals = sealManager.getDeviceManager().getDevices();

            if (seals.isEmpty()) {
                Toast.makeText(getContext(), R.string.tools_seals_not_found, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else if (seals.size() == 1) {
                selectedSeal = seals.get(0);
                startLoadingPageNames();
            } else {

                List<String> items = new ArrayList<>();
                for (Device2 seal : seals) {
                    items.add(seal.getId());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.belrerix_list_item_1, R.id.tv_text, items);
                AlertDialog alertDialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedSeal = seals.get(which);
                                startLoadingPageNames();
                            }
                        })
                        .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                getActivity().finish();
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            }
        } catch (Exception e) {
            // Any failure while listing devices is handled the same way as finding no devices.
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.tools_seals_not_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Runs on loadThread. pageNames is cleared first, so if getSealCount throws, the UI step
     * sees null and shows the empty message. A count of 3 reads names at indices 0 to 2.
     */
    public void loadPageNames() {
        try {
            if (selectedSeal == null) {
                return;
            }

            // Cleared before the count is read, so a failure leaves null and the UI step shows the
            // empty message.
            pageNames = null;
            int sealCount = selectedSeal.getSealCount();
            pageNames = new String[sealCount];

            for (int i = 0; i < sealCount; ++i) {
                pageNames[i] = selectedSeal.getSealName(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept so that the UI step clears loadThread only when it still refers to this thread.
        final Thread namesThread = Thread.currentThread();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This thread may still be alive when the UI step runs. Clearing loadThread
                    // first stops showPage(0) below from seeing a running load and dropping the
                    // request.
                    if (loadThread == namesThread) {
                        loadThread = null;
                    }
                    if (pageNames == null || pageNames.length == 0) {
                        Toast.makeText(getContext(), R.string.seal_view_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // List positions follow pageNames order, so the position passed to onItemClick
                    // is the seal index.
                    pageListView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, R.id.text1, pageNames));
                    showPage(0);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seal_view, container, false);
        // Provider type 2 is passed as given.
        sealManager = ProviderFactory.createProvider(2);

        dismissProgress();
        // initViews runs before initSeals so that the list view exists when the names arrive.
        // loadSeals may already finish the activity from here.
        initViews(view);
        initSeals();
        bindListeners();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is closed before loading. If a load is still running, showPage drops the
        // choice with a toast.
        if (pagePopup != null) {
            pagePopup.dismiss();
        }

        showPage(position);
    }

}
