package evdavel.camerastation.activity;

import android.app.Activity;

/**
 * The screens that edit the stored devices extend this.
 */
public class BaseActivity extends Activity
{
}
