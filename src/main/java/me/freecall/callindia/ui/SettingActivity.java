/*
 * Holds two settings. The auto-record checkbox is written straight into CallSettings on every
 * toggle, and the country row opens the country picker. The country name is read again in onResume
 * so a choice made in the picker shows on return. The toolbar back arrow and the country row use
 * one click handler.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.account.CallSettings;

import net.whatscall.goodcall.R;

/**
 * Auto recording on or off (read by CalloutActivity when talking starts) and the calling country.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected TextView countryName;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(this);
        CheckBox autoRecord = (CheckBox) findViewById(R.id.setting_auto_record);
        // The saved state is set before the listener is attached, so restoring it does not cause
        // an extra write.
        autoRecord.setChecked(CallSettings.peekInstance().isAutoRecordEnabled());
        autoRecord.setOnCheckedChangeListener(this);
        findViewById(R.id.setting_country).setOnClickListener(this);
        countryName = (TextView) findViewById(R.id.setting_country_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The country may have changed in CountrySelectActivity.
        countryName.setText(CallSettings.peekInstance().getCountryName());
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The setting is saved on every toggle, so there is no separate save step when the screen
        // is left.
        CallSettings.peekInstance().putAutoRecordEnabled(checked).commit();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.setting_country) {
            startActivity(new Intent(this, CountrySelectActivity.class));
        } else {
            finish();
        }
    }
}
