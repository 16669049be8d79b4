package com.renlavio.clonervision;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sends name, email and serial to the licence server: a serial that passes Utils.CheckSN is
 * stored with registration pending (1), and CheckRegisterService polls the server with it.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    /**
     * A bad serial is refused and nothing is saved.
     */
    public void onSubmitClicked(View view) {
        String sn = ((EditText) findViewById(R.id.regsn)).getText().toString();
        if (!Utils.CheckSN(sn)) {
            showAlert1(getString(R.string.invalid_sn), getString(R.string.OK));
            return;
        }
        GlobalValue globalValue = (GlobalValue) getApplication();
        globalValue.Name = ((EditText) findViewById(R.id.regname)).getText().toString();
        globalValue.Email = ((EditText) findViewById(R.id.regemail)).getText().toString();
        globalValue.SN = sn;
        globalValue.iRegistation = 1;
        Utils.SaveSettings(globalValue, this);
        showToast(getString(R.string.registration_pending));
        finish();
    }
}
