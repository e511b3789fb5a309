// Stand-in for Tencent LiteAV's TXCloudVideoView (the SDK's video surface): a plain view that the
// pusher's preview and the player render into; it holds nothing to release on onDestroy.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TXCloudVideoView extends View {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
    }
}
