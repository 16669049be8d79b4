package com.renlavio.clonervision;

import android.content.Context;

public class UpdateManager {

    public UpdateManager(Context context) {
        // Finished by the issue "Vendor services".
    }

    public void checkUpdateInfo(boolean silent) {
        // Finished by the issue "Vendor services".
    }
}
