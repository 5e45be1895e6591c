package com.peltenor.service;

/**
 * Runs when the server has not answered in time: the progress goes and the timeout is shown.
 */
final class RequestTimeoutTask implements Runnable
{
    final PeltenorBaseActivity activity;

    RequestTimeoutTask(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        activity.hideProgress();
        activity.showErrorDialog(activity.getString(StringIds.error_server_timed_out));
    }
}
