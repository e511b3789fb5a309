package com.dralafen;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that LivePlayView creates for JS. LivePlayManage puts the player's (or, after the
 * preView command, the camera preview's) TXCloudVideoView into it.
 */
public class IPlayLayout extends FrameLayout {

    public IPlayLayout(Context context) {
        super(context);
    }
}
