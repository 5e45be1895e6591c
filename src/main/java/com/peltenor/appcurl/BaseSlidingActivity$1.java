package com.peltenor.appcurl;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * Kiip callback that ignores failures and passes any poptart from a finished call to the
 * activity's onPoptart.
 */
class BaseSlidingActivity$1 implements Kiip.Callback {

    final BaseSlidingActivity activity;

    @Override
    public void onFailed(Kiip kiip, Exception exception)
    {
    }

    @Override
    public void onFinished(Kiip kiip, Poptart poptart)
    {
        activity.onPoptart(poptart);
    }

    BaseSlidingActivity$1(BaseSlidingActivity baseslidingactivity)
    {
        activity = baseslidingactivity;
    }
}
