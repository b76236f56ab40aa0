package com.almero.app.skypen_extend.page.customview;

import android.text.InputFilter;
import android.text.Spanned;

public class lFilter extends InputFilter.LengthFilter{
    private int maxLength;
    private int preMaxLength;
    private Callback mCallBack;

    public lFilter(int max, Callback callback) {
        super(max);
        maxLength = max;
        mCallBack = callback;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int destLength = dest.length();
        int srcLength = source.length();
        CharSequence ret = super.filter(source, start, end, dest, dstart, dend);
        if (mCallBack != null) {
            // Notifies when input is cut off at or past the limit, once per length: preMaxLength
            // holds the previous call's length, so repeated attempts at the same full length stay
            // silent.
            if (ret != null && destLength >= maxLength && destLength != preMaxLength && srcLength > 0) {
                mCallBack.lFilterMaxLenght();
            }
        }

        preMaxLength = destLength;

        return ret;
    }

    public interface Callback {
        void lFilterMaxLenght();
    }
}
