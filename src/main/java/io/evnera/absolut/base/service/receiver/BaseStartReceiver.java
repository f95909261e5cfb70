/*
 * Starts the boot service on every broadcast it receives unless the user-stop flag has been saved
 * in the shared preferences. The flag defaults to false, so the service also starts when the key
 * was never written.
 */
package io.evnera.absolut.base.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.evnera.absolut.EvneraService;
import io.evnera.absolut.base.service.EvneraBootService;

public class BaseStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 한번도 사용자가 직접 서비스를 중지한적이 없으면 서비스를 시작한다.
        SharedPreferences anyFiprefs = context.getSharedPreferences(EvneraService.PREF_NAME, Context.MODE_PRIVATE);
        if(!anyFiprefs.getBoolean(EvneraService.PREF_STOP_KEY, false)) {
            context.startService(new Intent(context, EvneraBootService.class));
        }
    }

}
