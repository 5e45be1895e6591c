package com.peltenor.appcurl;

import android.util.Log;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * Kiip callback whose failures are only logged under the activity's tag. A finished result,
 * poptart included, is ignored.
 */
class BaseSlidingActivity$2 implements Kiip.Callback {

    final BaseSlidingActivity activity;

    @Override
    public void onFailed(Kiip kiip, Exception exception)
    {
        Log.e(BaseSlidingActivity.TAG, "KIIP Failed to end session", exception);
    }

    @Override
    public void onFinished(Kiip kiip, Poptart poptart)
    {
    }

    BaseSlidingActivity$2(BaseSlidingActivity baseslidingactivity)
    {
        activity = baseslidingactivity;
    }
}
