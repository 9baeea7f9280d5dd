package com.tencent.tauth;

/** Stand-in for the QQ SDK's answer listener (see Tencent). */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
