/*
 * Builds the app-update dialog: the Builder collects the version text, package size, message and
 * the upload listener, and create() inflates the update layout, fills its three text views and
 * wires the upload button. Nothing is shown by create(); the caller gets the finished dialog back
 * and has to show it. Whether a tap on the content closes the dialog is decided inside create()
 * from the backCancel flag given to the Builder.
 */
package com.soldevex.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dralafen.R;

public class AppUploadDialog extends Dialog {

    public AppUploadDialog(Context context) {
        super(context);
    }

    /**
     * Used by create() with the UploadDialog style, which is where the dialog's theme comes from.
     */
    public AppUploadDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface CallBackChecked {
        void callBackCheckedResult(boolean checkedStatus);
    }

    /**
     * Each setter stores one value and returns the same Builder so calls can be chained; values
     * are read only when create() runs, so a later setter call overrides an earlier one.
     */
    public static class Builder {

        private Context context;
        private DialogInterface.OnClickListener cancelClickListener;
        private String content;
        private String apkSize;
        private String okUpload;
        private DialogInterface.OnClickListener okUploadClickListener;
        private String versionStr;

        private boolean backCancel = false;

        /**
         * backCancel only decides whether tapping the content area dismisses the dialog. The back
         * key cancels either way, because create() always calls setCancelable(true).
         */
        public Builder(Context context, boolean backCancel) {
            this.context = context;
            this.backCancel = backCancel;
        }

        public Builder setClose(android.content.DialogInterface.OnClickListener listener) {
            this.cancelClickListener = listener;
            return this;
        }

        /**
         * Keeps any label set earlier by the two-argument overload; only the listener is replaced.
         */
        public Builder setOkUpload(android.content.DialogInterface.OnClickListener listener) {
            this.okUploadClickListener = listener;
            return this;
        }

        public Builder setOkUpload(String okUpload, android.content.DialogInterface.OnClickListener listener) {
            this.okUpload = okUpload;
            this.okUploadClickListener = listener;
            return this;
        }

        public Builder setMessage(String message) {
            this.content = message;
            return this;
        }

        public Builder setApkSize(String message) {
            this.apkSize = message;
            return this;
        }

        public Builder setVersion(String message) {
            this.versionStr = message;
            return this;
        }

        public AppUploadDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new dialog is built on every call, so one Builder can produce several independent
            // dialogs that share the same listeners.
            final AppUploadDialog dialog = new AppUploadDialog(context, R.style.UploadDialog);
            dialog.setCancelable(true);
            View layout = inflater.inflate(R.layout.dialog_update, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));


            Button mBtn_upload = (Button) layout.findViewById(R.id.dialog_sbtn_upload);

            TextView mTvVersion = (TextView) layout.findViewById(R.id.dialog_tv_version);
            TextView mTvSize = (TextView) layout.findViewById(R.id.dialog_tv_size);
            TextView mTvContent = (TextView) layout.findViewById(R.id.dialog_tv_content);

            View rootContent = layout.findViewById(R.id.ll_root_content);
            // The view is clickable only when backCancel is true, and the handler checks it again,
            // so otherwise taps do nothing.
            rootContent.setClickable(backCancel);
            rootContent.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   if (backCancel) {
                                                       dialog.dismiss();
                                                   }
                                               }
                                           }
            );

            // String concatenation turns an unset field into the text "null" rather than throwing,
            // so each of the three views always gets a string; e.g. without setApkSize the size
            // view reads null.
            mTvVersion.setText("" + versionStr);
            mTvSize.setText("" + apkSize);
            mTvContent.setText("" + content);

            if (cancelClickListener != null) {

            }

            // Without an upload listener the button gets no click handler at all.
            if (okUploadClickListener != null) {
                mBtn_upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is passed as the DialogInterface with BUTTON_POSITIVE as the
                        // which value; nothing here dismisses it, so the listener must call
                        // dismiss itself if the dialog should close.
                        okUploadClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                    }
                });
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }

}
