package com.lorriza.buchoeonanis.activity;

import android.widget.Toast;

import com.lorriza.buchoeonanis.R;

// Shows the send failure message on the writing screen.
class Writing$15$4 implements Runnable
{
    final Writing$15 parent;

    Writing$15$4(Writing$15 parent)
    {
        this.parent = parent;
    }
    
    /**
     * Toast needs a Looper thread, so post this to the UI thread.
     */
    @Override
    public void run()
    {
        Toast.makeText(parent.this$0, parent.this$0.getResources().getString(R.string.sendfail), Toast.LENGTH_SHORT).show();
    }

}
