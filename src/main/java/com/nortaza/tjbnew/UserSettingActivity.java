/*
 * Menu of four device settings: IP, APN, TCP/UDP and time zone. Each row click stores an index in
 * mchoice and shows a confirmation dialog. The dialog's continue button reads mchoice to pick
 * which settings screen to start, then closes this menu. Cancel only dismisses the dialog and
 * leaves the menu open.
 */
package com.nortaza.tjbnew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class UserSettingActivity extends BaseActivity implements
        View.OnClickListener {
    private View ipsettingview, apnsettingview, udptcpview,timezoneView;

    /**
     * Index of the last tapped row (0 IP, 1 APN, 2 TCP/UDP, 3 time zone); it is set before
     * showMyDialog and read only when the continue button is pressed.
     */
    private int mchoice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usersettings_main);

        ipsettingview = findViewById(R.id.ipsettings);
        apnsettingview = findViewById(R.id.apnsettings);
        udptcpview = findViewById(R.id.udpsettings);
        timezoneView = findViewById(R.id.zonesettings);

        ipsettingview.setOnClickListener(this);
        apnsettingview.setOnClickListener(this);
        udptcpview.setOnClickListener(this);
        timezoneView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ipsettings:
                mchoice = 0;
                showMyDialog();
                break;
            case R.id.apnsettings:
                mchoice = 1;
                showMyDialog();
                break;
            case R.id.udpsettings:
                mchoice = 2;
                showMyDialog();
                break;
            case R.id.zonesettings:
                mchoice = 3;
                showMyDialog();
                break;
            default:
                break;
        }
    }

    private void showMyDialog() {

        AlertDialog.Builder builer = new AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.changesettingnotice)
                .setPositiveButton(R.string.continue_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = null;
                                // The same index order as in onClick decides the screen; for
                                // example, mchoice 3 opens TimeZoneActivity.
                                switch (mchoice) {
                                    case 0:
                                        // ipset
                                        intent = new Intent(UserSettingActivity.this,
                                                IPSetActivity.class);
                                        break;
                                    case 1:
                                        intent = new Intent(UserSettingActivity.this,
                                                APNSetActivity.class);
                                        break;
                                    case 2:
                                        intent = new Intent(UserSettingActivity.this,
                                                TCPOrUDPSetActivity.class);
                                        break;

                                    case 3:
                                        intent = new Intent(UserSettingActivity.this,
                                                TimeZoneActivity.class);
                                        break;

                                    default:
                                        break;
                                }
                                dialog.dismiss();
                                startActivity(intent);
                                // Because this menu is finished here, backing out of the chosen
                                // settings screen does not return to it.
                                finish();
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭alert对话框架
                                dialog.dismiss();
                            }
                        });
        builer.create().show();

    }
}
