/*
 * A started service that floats a tappable bubble over other apps, asking the user to return and
 * finish elder-mode setup. Without overlay permission it stops at once. Tapping the bubble brings
 * MainActivity forward and stops the service, and an auto-hide timer stops it after 600000 ms,
 * which is ten minutes.
 */
package com.zendalix.elderprobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class ConfigGuideOverlay extends Service {
    /**
     * Points to the live service between onCreate and onDestroy.
     */
    private static ConfigGuideOverlay instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager; private TextView bubble; private WindowManager.LayoutParams params;
    private final Runnable autoHide = this::stopSelf;

    static void start(Context context) { context.startService(new Intent(context, ConfigGuideOverlay.class)); }
    static void stop(Context context) { context.stopService(new Intent(context, ConfigGuideOverlay.class)); }

    @Override public void onCreate() { super.onCreate(); instance=this; windowManager=(WindowManager) getSystemService(WINDOW_SERVICE); }
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        if(!Settings.canDrawOverlays(this)){stopSelf(); return START_NOT_STICKY;}
        // A repeat start reuses the existing bubble and restarts the ten-minute timer rather than
        // adding a second timer.
        if(bubble==null)createBubble(); handler.removeCallbacks(autoHide); handler.postDelayed(autoHide,600000);
        return START_NOT_STICKY;
    }
    private void createBubble(){
        bubble=new TextView(this); bubble.setText("← 继续完成长辈模式配置"); bubble.setTextSize(16); bubble.setTextColor(Color.WHITE); bubble.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        bubble.setGravity(Gravity.CENTER); bubble.setPadding(dp(18),0,dp(18),0);
        GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.argb(242,0,122,255)); bg.setCornerRadius(dp(48)); bubble.setBackground(bg); bubble.setAlpha(.95f);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one,
        // and NEW_TASK is needed to start it from a service.
        bubble.setOnClickListener(v->{Intent activity=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(activity);stopSelf();});
        // The window is 88 dp tall and sits 44 dp below the top edge, centred. FLAG_NOT_FOCUSABLE
        // keeps it from taking key input from the app underneath.
        params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,dp(88),WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);
        params.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL; params.y=dp(44);
        // If the window manager refuses the view, bubble stays null, so the next start tries again
        // and onDestroy skips the removal.
        try{windowManager.addView(bubble,params);}catch(RuntimeException e){bubble=null;}
    }
    /**
     * The timer is cancelled and the view is removed before the field is cleared, and a removal
     * failure is ignored so destruction always completes.
     */
    @Override public void onDestroy(){instance=null;handler.removeCallbacks(autoHide);if(windowManager!=null&&bubble!=null)try{windowManager.removeView(bubble);}catch(RuntimeException ignored){}bubble=null;super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
