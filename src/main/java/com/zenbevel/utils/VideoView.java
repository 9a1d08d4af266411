package com.zenbevel.utils;

import android.content.Context;

/**
 * The platform video view, with a pause that subclasses can wrap without overriding pause().
 */
public class VideoView extends android.widget.VideoView
{
    public VideoView( Context context )
    {
        super( context );
    }

    public void pausePlayback()
    {
        // The call is virtual, so a subclass that overrides pause() changes this too.
        pause();
    }
}
