/*
 * Queues callbacks on one Android Handler, which runs them later: runBlock stores a block in a
 * Message's obj, and MessageHandler runs it on arrival. The shared instance and its Handler are
 * built at class initialization, so blocks run on that thread's Looper.
 */
package com.zenbevel.utils;

import android.os.Handler;
import android.os.Message;

public class Dispatch
{
    
    private static Dispatch                     mInstance       = new Dispatch();
    private Handler                             mHandler        = new MessageHandler();
    
    
    public static Dispatch getInstance()
    {
        if( mInstance == null )
        {
            mInstance = new Dispatch();
        }
        
        return mInstance;
    }
    
    
    public void runBlock( Runnable block, long msgDelay )
    {
        Message m = mHandler.obtainMessage();
        m.obj = block;
        
        // msgDelay is in milliseconds, so run(r) waits 10 ms.
        mHandler.sendMessageDelayed( m, msgDelay );
    }
    
    
    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage( Message m )
        {
            if( m.obj == null )
                return;
            
            // Only this class's own Runnable interface is run, not java.lang.Runnable, so any
            // other obj is ignored.
            if( m.obj instanceof Runnable )
            {
                Runnable r = (Runnable) m.obj;
                r.run();
            }
        }
    }
    
    public interface Runnable
    {
        public void run();
    }
    
    public static void run( Runnable r )
    {
        Dispatch.getInstance().runBlock( r, 10);        
    }
    public static void run( Runnable r, long delay )
    {
        Dispatch.getInstance().runBlock( r, delay );
    }
}
