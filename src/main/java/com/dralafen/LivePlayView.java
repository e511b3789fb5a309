/*
 * Registers a React Native view manager named LivePlayView whose native view is an IPlayLayout.
 * Each new view is handed to LivePlayManage as the play layout, so the most recently created
 * instance receives player video. A later preView command hands the same view to the manager as
 * the push layout, which may start a parked camera preview. Only preView and startPush have cases
 * in receiveCommand.
 */
package com.dralafen;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class LivePlayView extends SimpleViewManager<IPlayLayout>  {

    /**
     * Ids exposed to JS through getCommandsMap; only 1 and 2 have cases in receiveCommand, and the
     * rest fall into the empty default.
     */
    private static final int VIDEO_PREVIEW = 1;
    private static final int VIDEO_STARTPUSH = 2;
    private static final int VIDEO_STOPPREVIEW = 3;
    private static final int VIDEO_STOPPUSH = 4;
    private static final int VIDEO_SEEKTOTIME = 5;

    public static final String REACT_CLASS = "LivePlayView";
    private IPlayLayout mPlayLayout = null;
    private Context mContext = null;
    private TXLivePusher mLivePusher = null;
    private TXCloudVideoView mTXCloudVideoView = null;
    @Override
    public String getName() {
        return REACT_CLASS;
    }
    private RCTEventEmitter mEventEmitter;
    @Override
    protected IPlayLayout createViewInstance(ThemedReactContext reactContext) {
        Log.e("hyz", "LivePlayView createViewInstance");
        IPlayLayout playLayout = new IPlayLayout( reactContext);
        // Overwritten by each new view; receiveCommand later uses it to reach the manager.
        mContext = reactContext;
        LivePlayManage.getInstance(mContext).setIPlayLayout(playLayout);
        return playLayout;
    }
    /**
     * Builds a HashMap from five pairs; if a key repeats, the later value wins.
     */
    private <K, V> Map<K,V> CreateMap(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4,
                                      K key5, V value5){
        Map<K,V> map = new HashMap<K,V>();
        map.put(key1,value1);
        map.put(key2,value2);
        map.put(key3,value3);
        map.put(key4,value4);
        map.put(key5,value5);

        return map;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return this.<String, Integer>CreateMap("preView", VIDEO_PREVIEW,
                "startPush", VIDEO_STARTPUSH,


                "stopPreView", VIDEO_STOPPREVIEW,
                "stopPush", VIDEO_STOPPUSH,
                "seekToTime", VIDEO_SEEKTOTIME

        );
    }
    @Override
    public void receiveCommand(IPlayLayout root, int commandId, @Nullable ReadableArray args) {
        Log.d("receiveCommand", "args=" + args);
        switch (commandId) {
            case VIDEO_PREVIEW: {
                // Goes through setIPushLayout, which also starts a preview parked as status 2 by
                // an earlier startPreview call.
                LivePlayManage.getInstance(mContext).setIPushLayout(root);
                break;
            }
            case VIDEO_STARTPUSH: {
                // The first argument, if any, is read as a string and only logged.
                String startTime = args != null && args.size() > 0 ? args.getString(0) : null;
                Log.d("receiveCommand", "startPusher==" + startTime);

                break;
            }
            default: {
            }
        }
    }




}
