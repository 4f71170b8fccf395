/*
 * An activity with no lasting screen that serves action intents. SHOW_TOAST shows text, SENDIR
 * sends one of two IR codes in turn, and SEND_MAKRO queues a numbered list of codes, where a
 * "LoadFile" entry instead opens a file in MainActivity. onCreate starts an IrdaServiceThreat,
 * queues commands on it with addOneShotCommand, and then finishes. onDestroy tells the thread to
 * end and stops its HTC control.
 */
package de.meldalor.rcoidpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

public class ShineActivity extends Activity {

    public IrdaServiceThreat IrThreat;
    /**
     * The handler is static, but CustomHandler holds the activity only through a WeakReference.
     */
    private static CustomHandler handler;
    public static final String SHOW_TOAST = "de.MeldaLor.SHOW_TOAST";
    private static final String SENDIR = "de.MeldaLor.SENDIR";
    private static final String SEND_MAKRO = "de.MeldaLor.SEND_MAKRO";


    static class CustomHandler extends Handler {
        WeakReference<ShineActivity> mActivity;

        CustomHandler(ShineActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        myApplication.logD("ShineActivity.onNewIntent()");
        if(SHOW_TOAST.equals(intent.getAction())) {
            Toast.makeText(ShineActivity.this,"++"+intent.getStringExtra("Text"),Toast.LENGTH_LONG).show();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myApplication.logD("ShineActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shine);

        // finish() does not return, so the thread is still started below and finish() runs again
        // at the end.
        if (SHOW_TOAST.equals(this.getIntent().getAction())) {
            Toast.makeText(getApplicationContext(),this.getIntent().getStringExtra("Text"),Toast.LENGTH_LONG).show();
            this.finish();
        }


        IrThreat = new IrdaServiceThreat(this);
        IrThreat.setPriority(Thread.MAX_PRIORITY);
        // This subclass only forwards to super, so messages from the thread are not acted on.
        handler = new CustomHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }};
        IrThreat.handler=handler;
        IrThreat.start();

        // toggleCode alternates the codes. If it is false or IRCode2 is empty, IRCode1 is sent and
        // the flag set to true; otherwise IRCode2 is sent and the flag cleared. Three intents with
        // both codes send 1, 2, 1.
        if (SENDIR.equals(this.getIntent().getAction())) {
            SharedPreferences settings = getSharedPreferences("de.MeldaLor.RCoidPro", 0);
            boolean toggleCode=settings.getBoolean("toggleCode", false);
            if(!toggleCode || this.getIntent().getStringExtra("IRCode2").equals("")) {
                toggleCode=true;
                IrThreat.addOneShotCommand(this.getIntent().getStringExtra("IRCode1"));
            }
            else {
                toggleCode=false;
                IrThreat.addOneShotCommand(this.getIntent().getStringExtra("IRCode2"));
            }
            SharedPreferences.Editor editor=settings.edit();
            editor.putBoolean("toggleCode", toggleCode);
            editor.apply();
        }

        if (SEND_MAKRO.equals(this.getIntent().getAction())) {
            // Codes come from the extras MakroIRCode0 to MakroIRCode(n-1), null entries are
            // skipped, and a missing size of 0 sends nothing.
            int makroSize= this.getIntent().getIntExtra("Makro_Size",0);
            for (int i=0; i < makroSize; i++) {

                String makroIRCode= this.getIntent().getStringExtra("MakroIRCode" + Integer.toString(i));
                if (makroIRCode!=null)
                {
                    myApplication.logD("sende:"+makroIRCode);
                    // Opens the named .rcf file from the RCoid folder on external storage in
                    // MainActivity as a new task. The break drops every entry after it.
                    if (makroIRCode.equals("LoadFile")) {
                        Intent launchIntent = new Intent(this, MainActivity.class);
                        launchIntent.setAction(Intent.ACTION_VIEW);
                        Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/" + this.getIntent().getStringExtra("FileToLoad")  + ".rcf"));
                        launchIntent.setData(fileUri);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        break;
                    }
                    else IrThreat.addOneShotCommand(makroIRCode);
                }
            }
        }
        // The activity closes once the commands are queued; the thread keeps working until
        // onDestroy signals it.
        finish();

    }

    @Override
    protected void onDestroy() {
        myApplication.logD("ShineActivity.OnDestroy()");
        // The flag is set before notify() so that a waiting thread sees it when woken. notify()
        // must be called while holding the thread's monitor.
        IrThreat.comeToEnd=true;
        synchronized (IrThreat) {
            IrThreat.notify();      // ends a thread that waits for a command
        }
        if (IrThreat != null && IrThreat.mHTCControl != null)
        {
            if (IrThreat.mHTCControl.isStarted()) IrThreat.mHTCControl.stop();
        }
        super.onDestroy();
    }

}
