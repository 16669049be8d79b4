/*
 * Runs a settings screen for brightness, contrast and saturation. All three values and the on/off
 * flag iEnableBCS live on the shared GlobalValue application object. A checkbox flips the flag and
 * enables or disables the three seek bars. Each bar maps its progress of 0 to 99 onto a stored
 * value of 1 to 100, which is shown as a percent. Every change is written straight to GlobalValue
 * and then persisted with Utils.SaveSettings, so other screens reading GlobalValue see the new
 * value at once.
 */
package com.renlavio.clonervision;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoDeviceSetting extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bcssettingdialog);
        // Sets the bars' starting enabled state from the stored flag, because the checkbox
        // listener below only runs when the box's state actually changes.
        if(((GlobalValue)getApplication()).iEnableBCS==0)
        {
            findViewById(R.id.brightnessbar).setEnabled(false);
            findViewById(R.id.contrastbar).setEnabled(false);
            findViewById(R.id.saturationbar).setEnabled(false);
        }
        else
        {
            findViewById(R.id.brightnessbar).setEnabled(true);
            findViewById(R.id.contrastbar).setEnabled(true);
            findViewById(R.id.saturationbar).setEnabled(true);
        }
        CheckBox checkBox=(CheckBox)findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((GlobalValue)getApplication()).iEnableBCS=(isChecked?1:0);
                // Saves before refreshing the bars, so the flag is persisted even if the view
                // updates fail.
                Utils.SaveSettings((GlobalValue)VideoDeviceSetting.this.getApplication(),VideoDeviceSetting.this);
                // Same enable/disable rule as in onCreate, now driven by the value just written.
                if(((GlobalValue)getApplication()).iEnableBCS==0)
                {
                    findViewById(R.id.brightnessbar).setEnabled(false);
                    findViewById(R.id.contrastbar).setEnabled(false);
                    findViewById(R.id.saturationbar).setEnabled(false);
                }
                else
                {
                    findViewById(R.id.brightnessbar).setEnabled(true);
                    findViewById(R.id.contrastbar).setEnabled(true);
                    findViewById(R.id.saturationbar).setEnabled(true);
                }
            }
        });
        // The listener is attached first, so if this call changes the box's state, the listener
        // runs, saves the settings again and re-applies the bar states.
        checkBox.setChecked(((GlobalValue)getApplication()).iEnableBCS==1);

        ((SeekBar)findViewById(R.id.brightnessbar)).setMax(99);
        ((SeekBar)findViewById(R.id.brightnessbar)).setProgress(((GlobalValue)getApplication()).iBrightness - 1);
        ((TextView)findViewById(R.id.brightnessnum)).setText(((GlobalValue)getApplication()).iBrightness+"%");
        ((SeekBar)findViewById(R.id.contrastbar)).setMax(99);
        ((SeekBar)findViewById(R.id.contrastbar)).setProgress(((GlobalValue)getApplication()).iContrast - 1);
        ((TextView)findViewById(R.id.contrastnum)).setText(((GlobalValue)getApplication()).iContrast+"%");
        ((SeekBar)findViewById(R.id.saturationbar)).setMax(99);
        ((SeekBar)findViewById(R.id.saturationbar)).setProgress(((GlobalValue)getApplication()).iSaturation - 1);
        ((TextView)findViewById(R.id.saturationnum)).setText(((GlobalValue)getApplication()).iSaturation+"%");
        ((SeekBar)findViewById(R.id.brightnessbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress 0..99 becomes a stored value 1..100, the reverse of the "value - 1" used
            // above; dragging to 49 stores 50 and shows "50%". fromUser is ignored, but the
            // initial setProgress calls ran before this listener was attached, so they do not
            // trigger saves.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((GlobalValue)VideoDeviceSetting.this.getApplication()).iBrightness=progress+1;
                ((TextView)VideoDeviceSetting.this.findViewById(R.id.brightnessnum)).setText(((GlobalValue)VideoDeviceSetting.this.getApplication()).iBrightness+"%");
                // Runs on every progress step, so a single drag saves the settings many times.
                Utils.SaveSettings((GlobalValue)VideoDeviceSetting.this.getApplication(),VideoDeviceSetting.this);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ((SeekBar)findViewById(R.id.contrastbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Contrast follows the same progress + 1 mapping and save-on-every-step rule as
            // brightness.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((GlobalValue)VideoDeviceSetting.this.getApplication()).iContrast=progress+1;
                ((TextView)VideoDeviceSetting.this.findViewById(R.id.contrastnum)).setText(((GlobalValue)VideoDeviceSetting.this.getApplication()).iContrast+"%");
                Utils.SaveSettings((GlobalValue)VideoDeviceSetting.this.getApplication(),VideoDeviceSetting.this);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ((SeekBar)findViewById(R.id.saturationbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Saturation follows the same progress + 1 mapping and save-on-every-step rule as
            // brightness.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((GlobalValue)VideoDeviceSetting.this.getApplication()).iSaturation=progress+1;
                ((TextView)VideoDeviceSetting.this.findViewById(R.id.saturationnum)).setText(((GlobalValue)VideoDeviceSetting.this.getApplication()).iSaturation+"%");
                Utils.SaveSettings((GlobalValue)VideoDeviceSetting.this.getApplication(),VideoDeviceSetting.this);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }
}
