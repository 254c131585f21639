package com.obtazo.library.abs;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity基类, 由AbsActivityManager管理
 */
public abstract class AbsActivity extends AppCompatActivity {
}
