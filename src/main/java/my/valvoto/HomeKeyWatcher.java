/*
 * Turns the system's close-dialogs broadcast into Listener callbacks, telling the home key from
 * recent apps by the intent's "reason" extra. setListener creates the receiver, so register and
 * unregister do nothing until it has been called. The stored context registers that receiver and
 * later unregisters the same one.
 */
package my.valvoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Detects presses of the home key and the recent apps key.
 */
class HomeKeyWatcher {
    private Context context;
    private DialogReceiver receiver;
    private IntentFilter filter;
    private Listener listener;

    public HomeKeyWatcher(Context context){
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(Listener listener){
        this.listener = listener;
        this.receiver = new DialogReceiver();
    }

    public void register(){
        if(this.receiver != null){
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(){
        if(this.receiver != null){
            context.unregisterReceiver(receiver);
        }
    }

    class DialogReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra("reason");
                // Broadcasts with no reason, or arriving before a listener is set, are dropped;
                // reasons other than the two below fall through both checks and do nothing.
                if(reason == null || listener == null) return;
                if(reason.equals("homekey")){
                    listener.onHomeKey();
                } else if(reason.equals("recentapps")){
                    listener.onRecentApps();
                }
            }
        }
    }

    interface Listener {
        void onHomeKey();
        void onRecentApps();
    }
}
