package com.renratro.android.bangles.common.task;

import com.renratro.android.sync.domain.LoginResults;

/**
 * The outcome of a login: the server's results, or the error message when the login failed.
 */
public class LoginResultsWrapper
{
    public LoginResults loginResults;
    public String errorMessage;

    @Override
    public String toString()
    {
        return "{[LoginResults: " + loginResults + "][ErrorMessage: " + errorMessage + "]}";
    }
}
