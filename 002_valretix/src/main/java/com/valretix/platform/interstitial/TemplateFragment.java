/*
 * Fragment that, in onCreateView, builds a NativeView from the stored NativeCustomBean and picks
 * its portrait or landscape layout from the activity's orientation. It then hands the NativeView
 * to IToutiaoListener. newInstance sets the bean and the listener, and both have to be in place
 * before onCreateView runs.
 */
package com.valretix.platform.interstitial;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.utils.ContextUtil;

public class TemplateFragment extends Fragment {

    private NativeCustomBean nativeAdBean;
    private IToutiaoListener mListener;


    /**
     * Callback that receives the NativeView once its layout has been built.
     */
    interface IToutiaoListener {
        void onCreateView(NativeView nativeView);
    }

    public static TemplateFragment newInstance(NativeCustomBean bean, IToutiaoListener listener) {
        TemplateFragment fragment = new TemplateFragment();
        fragment.setNativeBean(bean);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(IToutiaoListener listener) {
        mListener = listener;
    }

    public void setNativeBean(NativeCustomBean bean) {
        nativeAdBean = bean;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A new NativeView is built on every onCreateView call. The bean and listener are kept
        // only in fields, not in the arguments Bundle.
        NativeView nativeView = new NativeView(getActivity(), nativeAdBean);
        View view;
        // 1 = portrait
        if (ContextUtil.getOrientation(getActivity()) == 1) {
            view = nativeView.getPortraitView(getActivity());
        } else {
            view = nativeView.getLandscapeView(getActivity());
        }

        // Called after the layout has been chosen, so the listener gets a NativeView whose view
        // already exists.
        if (mListener != null) {
            mListener.onCreateView(nativeView);
        }
        return view;
    }
}
