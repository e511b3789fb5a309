// Stand-in for Tencent LiteAV's TXLivePlayer (stream player and decoder): startPlay checks the URL
// against the play type (0 rtmp://, 1 http(s) .flv, 4 http(s) .mp4), then, off the main thread,
// opens a TCP connection to the URL's host and port. Connected: the net status and play-begin
// (2004); not reachable: a network error (-2301). Events reach the listener on the main thread.
// It decodes and draws nothing, so its view, render mode and pause have nothing to act on.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

public class TXLivePlayer {

    private static final int EVT_PLAY_BEGIN = 2004;
    private static final int ERR_NET_DISCONNECT = -2301;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener mListener = null;
    private int mSession = 0;
    private Socket mSocket = null;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setRenderMode(int mode) {
    }

    /** 0 when the connection attempt starts; -1 for no usable URL; -2 when the URL does not fit the type. */
    public int startPlay(String url, int playType) {
        if (url == null || url.trim().isEmpty()) {
            return -1;
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            return -1;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        final String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return -1;
        }
        boolean http = scheme.equals("http") || scheme.equals("https");
        boolean fits;
        if (playType == 0) {
            fits = scheme.equals("rtmp");
        } else if (playType == 1) {
            fits = http && path.endsWith(".flv");
        } else if (playType == 4) {
            fits = http && path.endsWith(".mp4");
        } else {
            fits = false;
        }
        if (!fits) {
            return -2;
        }
        int defaultPort = scheme.equals("rtmp") ? 1935 : scheme.equals("https") ? 443 : 80;
        final int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;

        stopPlay(false);
        final int session = ++mSession;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                final Socket socket = new Socket();
                boolean connected;
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    connected = true;
                } catch (IOException e) {
                    connected = false;
                    closeQuietly(socket);
                }
                final long connectMs = (System.nanoTime() - start) / 1000000L;
                final boolean ok = connected;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session != mSession) {
                            closeQuietly(socket);
                            return;
                        }
                        if (ok) {
                            mSocket = socket;
                            Bundle status = new Bundle();
                            status.putString("SERVER_IP", host + ":" + port);
                            status.putLong("CONNECT_MS", connectMs);
                            if (mListener != null) {
                                mListener.onNetStatus(status);
                                mListener.onPlayEvent(EVT_PLAY_BEGIN, eventParam("play begin"));
                            }
                        } else if (mListener != null) {
                            mListener.onPlayEvent(ERR_NET_DISCONNECT, eventParam("cannot reach " + host + ":" + port));
                        }
                    }
                });
            }
        }, "TXLivePlayer-connect").start();
        return 0;
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Ends the session: a connection still being made is dropped when it finishes. */
    public int stopPlay(boolean clearLastFrame) {
        mSession++;
        if (mSocket != null) {
            closeQuietly(mSocket);
            mSocket = null;
        }
        return 0;
    }

    private Bundle eventParam(String msg) {
        Bundle param = new Bundle();
        param.putString("msg", msg);
        return param;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
