package net.belrerix.pki.keyx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.adapter.PdfMenuAdapter;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.error.AppLog;

/**
 * Lists PDF areas. Selections and the verify button go to the host activity when it implements
 * PdfAreaCallback.
 */
public class PDFMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    View rootView;

    RecyclerView menuList;

    PdfMenuAdapter adapter;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PDFAreaModel model=adapter.getItem(position);
        if(callback!=null){
            callback.showArea(model);
        }
    }

    private List<PDFAreaModel> models;

    private void initMenuList() {
        adapter=new PdfMenuAdapter();
        adapter.addAll(models);
        adapter.setListener(callback);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        menuList.setLayoutManager(layoutManager);
        menuList.setAdapter(adapter);
    }

    private void initListeners() {
        // The verify button asks the callback to verify the document.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null){
                    callback.verifyPdf();
                }
            }
        });
    }

    private void findViews() {
        menuList=rootView.findViewById(R.id.rv_menu);
        verifyButton=rootView.findViewById(R.id.btn_verify) ;
    }

    private Button verifyButton;

    /**
     * This may be called before the view exists. The list is then kept and loaded by
     * initMenuList. A null list throws on size().
     */
    public void setModels(List<PDFAreaModel> models) {
        this.models = models;
        AppLog.logError("modelSize",models.size()+"");
        if(adapter!=null) {
            adapter.clear();
            adapter.addAll(this.models);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the callback, callback stays null and item and verify
        // actions do nothing. An adapter that already exists gets the new listener.
        if(context instanceof PdfAreaCallback) {
            callback=(PdfAreaCallback)context;
            if(adapter!=null) {
                adapter.setListener(callback);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pdf_menu, container, false);
        // Views must be found first, because the two calls after this use verifyButton and
        // menuList.
        findViews();
        initListeners();
        initMenuList();
        return rootView;
    }

    private PdfAreaCallback callback;
}
