/*
 * Shows an editable invite message built from three string resources and the inherited username,
 * with buttons to choose contacts or share the text through listeners given this activity. Back
 * closes with result code 106 and the up button closes with RESULT_OK.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

public class InviteFriendsActivity extends CashewnutActivity {

    private static String TAG = "InviteFriendsActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // lastInteractionTime and username are not declared here, so they come from
        // CashewnutActivity.
        lastInteractionTime = System.currentTimeMillis();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Button shareButton = (Button) findViewById(R.id.share_button);
        Button contactButton = (Button) findViewById(R.id.choose_contacts);

        EditText inviteInput = (EditText) findViewById(R.id.invite_text);
        String appAddress = getString(R.string.app_link);
        String iLikeCashew = getString(R.string.i_like_this_app_cashew);
        String listenTo = getString(R.string.message_to_my_cashewid);
        // Order is: like text, app link, message text, username, separated by single spaces.
        inviteInput.setText(iLikeCashew + " " + appAddress + " " + listenTo + " " + username);

        contactButton.setOnClickListener(new InviteFriendsClickListener(this));
        // The listener gets the field itself rather than the built string, so it can read the text
        // after the user edits it.
        shareButton.setOnClickListener(new ShareClickListener(this, inviteInput));
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {

        boolean result = true;
        // Only Back is handled here; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(Activity.RESULT_OK);
                // The second call replaces the first, so the caller receives 106, not RESULT_OK.
                setResult(106);
                finish();
            } catch (Exception e) {
                Logger.log(InviteFriendsActivity.TAG + e.getMessage());
            }
        } else result = super.onKeyDown(keyCode, keyEvent);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(106);
                // Here RESULT_OK is set last and replaces 106, so up returns RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
}
