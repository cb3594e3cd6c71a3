package me.freecall.callindia.ui;

import androidx.appcompat.app.AppCompatActivity;

public class DailyCheckinActivity extends AppCompatActivity {
}
