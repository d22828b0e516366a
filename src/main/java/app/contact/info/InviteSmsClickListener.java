/*
 * Opens the device's SMS app with an invite message for one number, built by LordaLorHelper from
 * the adapter's activity.
 */
package app.contact.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import app.lordalor.LordaLorHelper;
import lib.voip.log.AppLog;

public class InviteSmsClickListener implements View.OnClickListener {

    public final NumberListAdapter adapter;
    public final String number;

    public InviteSmsClickListener(final NumberListAdapter adapter, final String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onClick(final View clickv) {
        String msgText = LordaLorHelper.getInviteMessage(adapter.activity, number);
        Activity act = adapter.activity;
        String num = number;
        Intent it = null;
        // From KitKat on, the intent is ACTION_SENDTO with an smsto: URI; older releases use
        // ACTION_VIEW with sms:. Both put the text in the sms_body extra.
        if( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT){
            it = new Intent(Intent.ACTION_SENDTO);
            // With an empty number no data URI is set, so the intent carries only the body text.
            if (!TextUtils.isEmpty(num)) it.setData(Uri.parse("smsto:" + num));
            it.putExtra("sms_body", msgText);
        }else{
             it = new Intent(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(num)) it.setData(Uri.parse("sms:"+num));
            it.putExtra("sms_body",msgText);
        }
        // Any exception from starting the activity, such as no app handling the intent, is logged
        // as a warning and the tap has no effect.
        try {
            act.startActivity(it);
        }catch(Exception e){
            AppLog.Logger.warn(e);
        }
    }
}
