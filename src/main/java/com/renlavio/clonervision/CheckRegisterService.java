/*
 * Background service that, once created, starts a thread which loops forever and checks every 10
 * seconds whether GlobalValue.iRegistation is 1. When it is, it sends the stored Name, Email and
 * SN through HttpRequest.RegisterRequest and sets the state to 2 if the reply contains "<L>1",
 * otherwise to 0, saving settings either way. Binding returns a MsgBinder that hands back this
 * service instance.
 */
package com.renlavio.clonervision;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class CheckRegisterService extends Service {
	
	@Override
    public void onCreate() {
		CheckRegisterThread();
		super.onCreate();
	}
	
	@Override
    public IBinder onBind(Intent intent) {
            return new MsgBinder();
    }
	
	public class MsgBinder extends Binder {
        public CheckRegisterService getService() {
                return CheckRegisterService.this;
        }
	}
	
	public void CheckRegisterThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop has no exit, and each onCreate starts one more such thread.
				for (;;) {
					if(((GlobalValue)getApplication()).iRegistation == 1)//registration pending
					{
						try {
							String rsp = HttpRequest.RegisterRequest(((GlobalValue)getApplication()).Name, ((GlobalValue)getApplication()).Email,((GlobalValue)getApplication()).SN);
							// An empty reply leaves the state at 1, so the request is retried on
							// the next pass.
							if(rsp.length() != 0)
							{
								if(rsp.indexOf("<L>1") != -1)
								{
									((GlobalValue)getApplication()).iRegistation = 2;//success
									Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
								}
								else
								{
									((GlobalValue)getApplication()).iRegistation = 0;//rejected
									Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// The sleep runs on every pass, whether or not a request was made, which
						// sets the 10-second polling interval.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
