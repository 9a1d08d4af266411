/*
 * Process-wide singleton that forwards string reads and writes to the PersistentSettings
 * singleton, with no caching or key mapping of its own.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.PersistentSettings;

public class EndlessAlphabetDataPersister
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EndlessAlphabetDataPersister instance = new EndlessAlphabetDataPersister();

    public static EndlessAlphabetDataPersister getInstance()
    {
        return instance;
    }

    private EndlessAlphabetDataPersister()
    {
    }

    public String getString(String key, String defaultValue)
    {
        return PersistentSettings.getInstance().getString(key, defaultValue);
    }

    public void setString(String key, String value)
    {
        PersistentSettings.getInstance().setString(key, value);
    }
}
