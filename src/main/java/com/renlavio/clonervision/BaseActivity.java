/*
 * Shared base for the app's screens. It gives them back navigation from the home/up menu item, a
 * single progress dialog, toasts, and alert, choice and text-entry dialogs. The dialogs report the
 * user's answer through the nested callback interfaces. mProgressDialog holds at most one dialog:
 * showProgress dismisses any showing one before creating the next, and dismissProgress clears the
 * reference.
 */
package com.renlavio.clonervision;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home/up item acts like the back button and is consumed here. Other items go
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This version is always cancelable. The two-argument form lets the caller choose.
     */
    protected void showProgress(String progressText) {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                dismissProgress();
            }
        }
        mProgressDialog = ProgressDialog.show(BaseActivity.this, null, progressText);
        mProgressDialog.setCancelable(true);
    }

    protected void showProgress(String progressText, boolean cancelable) {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                dismissProgress();
            }
        }
        mProgressDialog = ProgressDialog.show(BaseActivity.this, null, progressText);
        mProgressDialog.setCancelable(cancelable);
    }

    /**
     * Nulling the field after dismiss lets showProgress and repeated calls see that nothing is
     * showing.
     */
    protected void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void showToast(String msg) {
        ToastUtil.showMessage(this, msg, 5000);
    }

    protected void showAlert1(String message, String positiveText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * The callback receives true when the single button is pressed. A null callback is allowed.
     */
    protected void showAlert1(String message, String positiveText, final ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
                if (mRCallBack != null) {
                	mRCallBack.callback(true);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog can't be cancelled with back or an outside touch, so the callback fires only
     * through a button: true for positive, false for negative.
     */
    protected void showAlert2(String message, String positiveText, String negativeText, final ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                    mRCallBack.callback(true);
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                    mRCallBack.callback(false);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	/**
	 * Receives the outcome of a confirm dialog: true for positive, false for negative.
	 */
	public interface ResultCallBack {
        void callback(boolean result);

    }

	/**
	 * Receives the index, from zero, of the item chosen in showPopupMenu.
	 */
	public interface ResultCallBack3 {
        void callback(int result);

    }
	/**
	 * Receives which button was pressed and the text in the field when it was pressed.
	 */
	public interface EditCallBack {
        void callback(boolean result, String text);

    }	    
    /**
     * Shows items as a list dialog and passes the tapped index to the callback. For example,
     * tapping the second entry calls callback(1).
     */
    public void showPopupMenu(final String[] items, final ResultCallBack3 mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int item) {
        	   if (mRCallBack != null) {
	            	mRCallBack.callback(item);
	            }
           }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    	    
    /**
     * Shows a single-line text field pre-filled with message. Both buttons pass the current text,
     * so callers must check the boolean to tell a confirm from a cancel.
     */
    protected void showEditDialog(String title, String message, String positiveText, String negativeText, final EditCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(titleView);
        final EditText input = new EditText(this);
        // Tints the field's underline with the black colour resource.
        input.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        input.setText(message);
        input.setSingleLine();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);
        layout.addView(input, params);
        builder.setView(layout);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (mRCallBack != null) {
            	mRCallBack.callback(true, input.getText().toString());
            }
        }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                	mRCallBack.callback(false, input.getText().toString());
                }
            }
        	});
        final AlertDialog alert = builder.create();
        // Keeps the soft keyboard hidden when the dialog first opens.
        alert.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alert.show();
    }
}
