package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

/**
 * A service that keeps the details a user enters in the user-details capture form. A push
 * provider that also implements this receives them.
 */
public interface PPUserData
{
    /**
     * Saves the details (field name to value); the completion gets null once saved, else the
     * error.
     */
    void saveUserData(Dictionary userData, RunnableWith<Exception> completion);
}
