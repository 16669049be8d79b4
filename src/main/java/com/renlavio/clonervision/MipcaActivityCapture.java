package com.renlavio.clonervision;

import android.app.Activity;

public class MipcaActivityCapture extends Activity {
    // Finished by the issue "Live streaming".
}
