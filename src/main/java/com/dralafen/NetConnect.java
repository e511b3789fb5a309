/*
 * Keeps one TCP connection to a chat server per process and exchanges frames made of a 2-byte
 * big-endian length (type plus body), a 4-byte big-endian type and a UTF-8 JSON body. sendMsg,
 * joinGroup, broadcastMsg, regist and ping queue a ParamObject on messageList. SendMsgRunnable
 * moves each queued item to messageListcp and writes it with doSendMsg. The thread started by
 * connect cuts incoming bytes into frames, and parseMessage posts each frame to MHandler, whose
 * onRecMsg matches replies to pending items, acknowledges server messages and notifies listeners.
 * HeartCheckRun pings, expires pending items and reconnects after silence; init must set the uid
 * before the connect thread can register.
 */
package com.dralafen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton reached through getInstance rather than through its Activity
 * role.
 */
public class NetConnect extends AppCompatActivity {

	/**
	 * These values go into the 4-byte type field of each frame and come back in replies.
	 */
	public static final int PING_TYPE = 1;//心跳
	public static final int MESSAGE_TYPE = 2;//消息
	public static final int REGISTER_TYPE = 3;//注册
	/**
	 * Created by the first getInstance call; later calls return it and ignore their context.
	 */
	private static NetConnect instance = null;
	/**
	 * 1 MiB caps both the outgoing frame buffer and the buffer that gathers a frame split across
	 * reads.
	 */
	private final int mSize = 1024*1024;
	private Context mContext = null;

	/**
	 * Each socket read fills at most these 2048 bytes; the reader also reuses it to hold bytes
	 * left after a gathered frame.
	 */
	private byte[] mByteBuffer = new byte[2048];

	/**
	 * Shared by all sends. Only the first 6 + body bytes of it are written per frame.
	 */
	byte[] mSendBuffer = new byte[mSize];

	/**
	 * Holds the start of a frame that has not fully arrived; the reader's acount counts its filled
	 * bytes.
	 */
	private byte[] mSaveByteBuffer = new byte[mSize];
	/**
	 * Counter placed in every id from getMsgId.
	 */
	private long msgIdNum = 0;
	private Thread mThread = null;
	private Socket mSocket = null;
	private Thread mSendMsgThread = null;

	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	private Button mButton = null;
	/**
	 * messageList is the inbox filled by callers. messageListcp holds items the sender has taken
	 * and not yet matched to a reply or expired. Each list is locked on itself.
	 */
	private ArrayList<ParamObject> messageList = new ArrayList<ParamObject>();
	private ArrayList<ParamObject> messageListcp = new ArrayList<ParamObject>();
	private ArrayList<INetCallback> mINetCallbackList = new ArrayList<INetCallback>();
	/**
	 * Recently received messages, used by msgCallback to spot repeats by id and group.
	 */
	private ArrayList<ParamObject> mRecMsgList = new ArrayList<ParamObject>();

	/**
	 * Values of mDoNetStatus. REGISTED is set by parseMessage when a register reply arrives, and
	 * only then do non-register frames go out.
	 */
	private final int IDLE = 0;
	private final int SOCKET_CONNECTING = 1;
	private final int SOCKET_CONNECTED = 2;
	private final int REGISTING = 3;
	private final int REGISTED = 4;
	private String mUid = null;
	/**
	 * Written by the reader thread (SOCKET_CONNECTED, REGISTED, IDLE), the sender (REGISTING) and
	 * the heartbeat (SOCKET_CONNECTING).
	 */
	private int mDoNetStatus = IDLE;

	public  String ip = "chat-server.example";
	public int port = 9090;
	/**
	 * Heartbeat ticks since the last expiry scan. A scan runs on every 21st tick, so with 4 s
	 * ticks about every 84 s.
	 */
	private int mMsgCheckoutCount = 0;
	private MHandler mhandler = new MHandler();
	/**
	 * The current heartbeat runner. A heartbeat thread exits once this no longer refers to it.
	 */
	private HeartCheckRun mHeartCheckRun = null;

	/**
	 * Snapshot of the messageListcp size. The public send methods refuse new items while it is
	 * above 2000.
	 */
	private int mMessageListcpSize = 0;
	private NetConnect(Context context){
		mContext = context;
	}
	public static NetConnect getInstance(Context context){
		if (instance == null)
		{
			instance = new NetConnect(context);
		}
		return instance;
	}

	/**
	 * Called on each heartbeat tick. Age is measured in whole seconds from mCt. For example, a
	 * message queued 70 s before a scan has diff 70 > 60, so its callback gets mSendStatus -1 and
	 * it is removed. Pings and register frames keep mCt 0, so their age is the whole epoch time
	 * and they are dropped at the next scan with no callback.
	 */
	private void checkTimeOutMsg(){
		mMsgCheckoutCount++;

		synchronized (messageListcp){
			if(mMsgCheckoutCount > 20){
				mMsgCheckoutCount = 0;
				Iterator<ParamObject> list = messageListcp.iterator();
				ParamObject p;

				long t = System.currentTimeMillis();
				long diff;
				while (list.hasNext()) {
					p = list.next();
					diff = (t - p.mCt)/1000;
					if (p.giveUpTime < 0){
						p.giveUpTime = 0;
					}
					if (diff > p.giveUpTime){
						if (p.mCallback != null){
							p.mSendStatus = -1;
							p.mCallback.onMessage(p);

						}
						list.remove();
						Log.d("NetConnect", "checkTimeOutMsg p.mData=" + p.mData
								+ " p.mType=" + p.mType);
					}
				}
			}
		}
	}

	/**
	 * Tears down any previous socket and reader, then opens a new socket on a new thread; the call
	 * returns at once. ip and port are kept so the heartbeat can reconnect to the same server.
	 */
	public void connect(final String ipAddress , final int port){
		// 断开连接
		if (mInputStream != null){
			try {
				mInputStream.close();
			}
			catch(Exception w){}
			mInputStream = null;
		}
		if (mOutputStream != null){
			try {
				mOutputStream.close();
			}
			catch(Exception w){}
			mOutputStream = null;
		}
		if (mSocket != null){
			try {
				mSocket.close();
			}
			catch(Exception w){}
			mSocket = null;
		}
		if (mThread != null){
			// Interrupting does not unblock a socket read; closing the socket above is what makes
			// a blocked read in the old thread throw.
			mThread.interrupt();
			mThread = null;
		}
		NetConnect.this.ip = ipAddress;
		NetConnect.this.port = port;
		mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					// One heartbeat thread runs until destInit; it survives reconnects and calls
					// connect() itself. It starts before the attempt, so a failed first one is retried.
					if (mHeartCheckRun == null){
						mHeartCheckRun = new HeartCheckRun();
						Thread heartThread = new Thread(mHeartCheckRun);
						heartThread.start();
					}
					Log.d("NetConnect", "new Socket start");
					// Blocking connect on this thread. If it fails, the outer catch sets IDLE and
					// tells listeners -1.
					mSocket = new Socket(ipAddress , port);
					Log.d("NetConnect", "new Socket end");
					mInputStream = mSocket.getInputStream();
					mDoNetStatus = SOCKET_CONNECTED;
					// Queues the register frame; the sender writes it because the state is not yet
					// REGISTED.
					if (mUid != null){
						regist(mUid);
					}
					else
						Log.e("NetConnect", "you shound init first");

					int ret = 0;
					int acount = 0;
					int msLen = 0;
					Log.d("NetConnect", "reading");
					try {
						for (;;){
							// Reassembly loop. acount > 0 means mSaveByteBuffer holds the start of
							// an incomplete frame and new bytes are appended to it; acount == 0
							// means the chunk starts on a frame boundary.
							ret = mInputStream.read(mByteBuffer);
							if (ret == -1) {
								break;
							}

							// Any data counts as life, so the heartbeat's silent-tick count
							// restarts.
							if (mHeartCheckRun != null){
								mHeartCheckRun.reset();
							}

							if (acount > 0){
								int tl = 0;
								int add_len = 0;

								// If the chunk does not fit in the 1 MiB gathering buffer, only
								// the part that fits is appended.
								if (mSize-acount < ret){
									Log.d("NetConnect", "cp erro");
									tl = mSize-acount;
									if (tl > 0){
										add_len = tl;
										System.arraycopy(mByteBuffer , 0 , mSaveByteBuffer,  acount , tl );
										acount += add_len;
									}
								}
								else{
									Log.d("NetConnect", "cp acount=" + acount);
									tl = ret;
									add_len = ret;
									System.arraycopy(mByteBuffer , 0 , mSaveByteBuffer,  acount , tl );
									acount += add_len;
								}

								// The length is read from the collected bytes, as the read that began
								// the frame may have held only one byte of it.
								msLen = bytesToIntBig(mSaveByteBuffer , 0 , 2);
								// One frame is parsed from the collected bytes; anything read after
								// its end is parsed below as a new chunk.
								if (msLen + 2 <= acount){
									Log.d("NetConnect", "parseMessage acount=" + acount);
									parseMessage(mSaveByteBuffer , msLen + 2);
									// ret becomes the count of bytes past the completed frame, and
									// they move to the start of mByteBuffer to be treated as a
									// fresh chunk. For example, acount 10 with msLen 6 parses 8
									// bytes and moves the last 2.
									ret = acount - msLen - 2;
									acount = 0;
									int k = 0;
									// Zeroing means that bytes past ret read as 0 rather than data
									// from an earlier chunk.
									for (k = 0; k < mByteBuffer.length; k ++){
										mByteBuffer[k] = 0;
									}
									System.arraycopy(mSaveByteBuffer , msLen + 2 , mByteBuffer,  0 , ret);
								}
								// Falls through only when no frame is pending and leftover bytes
								// exist; acount is then 0, which the code below relies on.
								if (acount > 0 || ret == 0)
									continue;
							}
							
							// Fresh chunk: its first two bytes give the length of the frame it
							// starts.
							msLen = bytesToIntBig(mByteBuffer , 0 , 2);

							// The chunk holds at least one whole frame. Exactly one is parsed
							// directly; more go to the loop below.
							if (msLen + 2 <= ret){
								if (msLen + 2 == ret){
									parseMessage(mByteBuffer , msLen + 2);
									acount = 0 ;
								}
								else {
									int u_len = msLen + 2;

									// Each remaining frame is copied to offset 0 here, because
									// parseMessage reads a frame from the start of its array.
									byte[] tempSaveBuffer = new byte[ret];
									parseMessage(mByteBuffer , u_len);
									int rever_len = ret - u_len;
									// Each following frame needs at least the 6 header bytes. A
									// length below 4 leaves no room for the type, and a length
									// past the remaining bytes cannot be parsed from this chunk,
									// so the loop stops there and the rest is kept for later reads.
									while (rever_len >= 6){
										Log.d("NetConnect", "rever_len1=" + rever_len);
										
										// Trace for a 30-byte chunk whose first frame has msLen
										// 10: u_len 12, rever_len 18; a next frame of length 8
										// parses 10 bytes, leaving u_len 22 and rever_len 8.
										System.arraycopy(mByteBuffer , u_len , tempSaveBuffer,  0 , rever_len);
										int get_len = bytesToIntBig(tempSaveBuffer , 0 , 2);
										if (get_len < 4 || get_len + 2 > rever_len){
											Log.e("NetConnect", "get_len=" + get_len);
											break;
										}
										parseMessage(tempSaveBuffer , get_len + 2);
				
										rever_len -= get_len + 2;
										u_len += get_len + 2;
									}
									// The unparsed tail becomes the start of the gathered frame
									// and is completed by later reads.
									System.arraycopy(mByteBuffer , u_len , mSaveByteBuffer,  0 , rever_len);
									acount = rever_len;
									Log.d("NetConnect", "rever_len2=" + rever_len);
								}
							}
							else {
								// The chunk is shorter than its frame, so all of it is saved;
								// acount is 0 here, so acount becomes ret.
								System.arraycopy(mByteBuffer , 0 , mSaveByteBuffer,  0 , ret);
								acount += ret;
							}
						}
						// read returned -1: the server closed the stream, so listeners get -1.
						onNetStatusChange(-1);
					}
					catch(Exception e){
						// Also reached when the heartbeat or connect closes the socket under the
						// blocked read.
						Log.e("NetConnect", "read erro=" + e.toString());
						if (mSocket != null){
							mSocket.close();
							mSocket = null;
						}
						onNetStatusChange(-1);
					}
					mDoNetStatus = IDLE;
					Log.d("NetConnect", "退出消息监听");
				}
				catch (IOException e1) {
					mDoNetStatus = IDLE;
					Log.e("NetConnect", " Socket 异常");
					Log.e("NetConnect", "e=" + e1.toString());
					onNetStatusChange(-1);
				}
			}
		});

		mThread.start();
	}
	/**
	 * Ignores null and an empty uid. The same uid again does nothing, and a different uid tears down the old
	 * session first. This method does not connect; connect is called separately.
	 */
	public void init(String uid){
		if (uid == null || uid.isEmpty()){
			return;
		}
		if (mUid != null){
			if (mUid.equals(uid)){
				return;
			}
			else
				destInit();
		}
		newThreadSendCmd();
		mUid = uid;
	}

	/**
	 * The sender thread keeps running; the notify wakes it to find an empty queue, and a later
	 * init reuses it.
	 */
	public void destInit(){
		mUid = null;

		if (mHeartCheckRun != null)
			mHeartCheckRun.reset();
		// The heartbeat thread ends once it is no longer the current one; connect starts a new one.
		mHeartCheckRun = null;
		synchronized (messageList) {
			messageList.clear();
			messageList.notify();
		}
		synchronized (messageListcp) {
			messageListcp.clear();
		}
		mINetCallbackList.clear();

		// 断开连接
		if (mInputStream != null){
			try {
				mInputStream.close();
			}
			catch(Exception w){}
			mInputStream = null;
		}
		if (mOutputStream != null){
			try {
				mOutputStream.close();
			}
			catch(Exception w){}
			mOutputStream = null;
		}
		if (mSocket != null){
			try {
				mSocket.close();
			}
			catch(Exception w){}
			mSocket = null;
		}
		if (mThread != null){
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * A ping carries no body, so its frame is 6 bytes with length 4. Replies clear pending pings
	 * by type in onRecMsg.
	 */
	private int ping(){
		ParamObject msg = new ParamObject();
		msg.mType = PING_TYPE;

		synchronized (messageList) {
			messageList.add(msg);
			messageList.notify();
		}
		return 0;
	}

	/**
	 * Run by the heartbeat before it reconnects. Pings and register frames from the old session
	 * are dropped, and messages already sent (status 1) return to status 2 so they are sent again
	 * once the new session registers.
	 */
	private void resetListMsg(){
		synchronized (messageListcp) {
			Iterator<ParamObject> list = messageListcp.iterator();
			while (list.hasNext()) {
				ParamObject msg = list.next();
				if (msg.mType == PING_TYPE || msg.mType == REGISTER_TYPE){
					list.remove();
				}
				else{
					if (msg.mSendStatus == 1){
						msg.mSendStatus = 2;
					}
				}
			}
		}
	}

	private void newThreadSendCmd(){
		if (mSendMsgThread == null) {
			mSendMsgThread = new Thread(new SendMsgRunnable());
			mSendMsgThread.start();
		}
	}

	private long getMsgTime(){
		return System.currentTimeMillis();
	}

	/**
	 * Concatenates uid, counter and the low six decimal digits of the clock. For example, uid
	 * "u7", counter 12 and millis ending 123456 give "u712123456". The counter goes back to 0
	 * after it passes 2147483600.
	 */
	private String getMsgId(){
		long millis = System.currentTimeMillis();
		int millisPart = (int)(millis%1000000);

		String str = mUid + msgIdNum + millisPart;
		msgIdNum++;

		if (msgIdNum > 2147483600L){
			msgIdNum = 0;
		}
		return str;
	}

	/**
	 * Builds one frame in mSendBuffer and writes it. For "hi" with type 2 the bytes are 00 06, 00
	 * 00 00 02, 'h' 'i', 8 in all. Only an oversize body makes the result -1; a write error or a
	 * missing socket is only logged and still returns 0.
	 */
	private int doSendMsg(String msgStr , int msgType) {
		int ret= 0;
		byte[] arLen = new byte[2];
		byte[] tp = new byte[4];
		int blen = 0;
		try {
			if (msgStr != null && msgStr != ""){
				blen = msgStr.getBytes("UTF-8").length + 4;
			}
			else
				blen = 4;	
		} catch (UnsupportedEncodingException e1) {
		}
		
		// A frame whose length does not fit the 2-byte length field is refused with -1 and nothing
		// is sent.
		if (blen > 0xFFFF){
			ret = -1;
		}
		else {
			int k = 0;
			for (k = 0; k < mSize; k ++){
				mSendBuffer[k] = 0;
			}
			intToBytesBig(arLen,blen , 2);
			intToBytesBig(tp , msgType , 4);

			cpArray(arLen, 0 , mSendBuffer  , 0 ,  arLen.length);
			cpArray(tp, 0 , mSendBuffer  , 2 ,  tp.length);

			int msgLeng = 0;
			if (msgStr != null && msgStr != ""){
				try {
					byte[] msgBytes = msgStr.getBytes("UTF-8");
					cpArray(msgBytes, 0 , mSendBuffer  , 6 , msgBytes.length);
					msgLeng = 6 + msgBytes.length;
				} catch (UnsupportedEncodingException e1) {
				}
			}
			else
				msgLeng = 6;
			// The output stream is taken from the socket on first use and is cleared by connect
			// and destInit.
			if (mSocket != null && mSocket.isConnected()){
				try {
					if (mOutputStream == null)
						mOutputStream = mSocket.getOutputStream();
					
					// Set before the write: the reader may get the register reply (REGISTED) first.
					if (msgType == REGISTER_TYPE){
						mDoNetStatus = REGISTING;
					}
					mOutputStream.write(mSendBuffer, 0, msgLeng);
					mOutputStream.flush();
				} catch (Exception e){
					Log.e("NetConnect", "sendMsg erro =" + e.toString());
				}
			}
			else {
				Log.e("NetConnect", "mSocket not connect");
			}
		}
		return ret;
	}
	/**
	 * Returns one of the state values 0 to 4, unlike getConnectStatus.
	 */
	public int getConnetStatus(){
		return mDoNetStatus;
	}
	
	/**
	 * src must hold one frame from offset 0 and byteLen is its full size including the 2 length
	 * bytes. Runs on the reader thread and passes type and text to MHandler, so onRecMsg runs on
	 * the handler's looper thread.
	 */
	public void parseMessage(byte[] src , int byteLen){
		if (byteLen < 6){
			Log.e("NetConnect", "parseMessage byteLen < 6 byteLen=" + byteLen);
			return;
		}
		if (src == null || byteLen > src.length){
			Log.e("NetConnect", "parseMessage byteLen > src.length byteLen=" + byteLen);
			return;
		}
		
		int tp = bytesToIntBig(src , 2 , 4);
		
		byte[] buffer = new byte[byteLen -6];
		cpArray(src , 6 , buffer , 0 , byteLen-6);
		int cmdType = tp;

		String cmdStr = null;
		try {
			cmdStr = new String(buffer, "UTF-8");
		}
		catch(Exception e){
			Log.e("NetConnect", "e1="+e.toString());
			return;
		}
		// Set here on the reader thread, so the sender may see REGISTED before onRecMsg has
		// handled the reply.
		if (tp == REGISTER_TYPE){
			mDoNetStatus = REGISTED;
		}
		
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putInt("mType", cmdType );
		b.putString("mValue", cmdStr );
		msg.setData(b);
		msg.what = MESSAGE_TYPE;
		mhandler.sendMessage(msg);
	}

	/**
	 * A byteLen of 2 writes only the low 16 bits, so 300 becomes 01 2C and values of 65536 or more lose
	 * their high bits.
	 */
	private byte[] intToBytesBig(byte[] dest , int value , int byteLen){ // value 为非负数
	
		byte[] src = new byte[4];
		if (byteLen == 2){
			src[0] = (byte) ((value >> 8) & 0xFF);
			src[1] = (byte) (value & 0xFF);
			cpArray(src, 0 , dest  , 0 , 2);
		}
		else {
			src[0] = (byte) ((value >> 24) & 0xFF);
			src[1] = (byte) ((value >> 16) & 0xFF);
			src[2] = (byte) ((value >> 8) & 0xFF);
			src[3] = (byte) (value & 0xFF);
			cpArray(src, 0 , dest  , 0 , 4);
		}
		return src;
	}


	/**
	 * Big-endian decode. Any byteLen other than 2 reads 4 bytes. For example, 01 2C gives 300. The
	 * 4-byte form can give a negative value when the top bit is set.
	 */
	private int bytesToIntBig(byte[] src, int offset, int byteLen) {
		int value;
		if (byteLen == 2)
			value = (((src[offset + 0] & 0xFF) << 8)
			| (src[offset + 1] & 0xFF));
		else
			value = (((src[offset] & 0xFF)<<24)
			|((src[offset+1] & 0xFF)<<16)
			|((src[offset+2] & 0xFF)<<8)
			|(src[offset+3] & 0xFF));
		return value;
	}

	/**
	 * A null id is sent as an empty userid. Register replies are matched by frame type, not by the
	 * _cid put here.
	 */
	private int regist(String idStr){
		Log.d("NetConnect", "regist");
		if (idStr == null) 
			idStr = "";

		String jsStr = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("qn", "zsrpush");
			jsonObject.put("platform", "android");
			jsonObject.put("ver", "1.1");	
			jsonObject.put("userid", idStr);
			jsonObject.put("_cid", getMsgId());
			jsStr = jsonObject.toString();

		} catch (JSONException e) {
			Log.d("NetConnect", "JSONObject e=" + e.toString());
		}

		ParamObject msg = new ParamObject();
		msg.mType = REGISTER_TYPE;
		msg.mData = jsStr;

		synchronized (messageList) {
			messageList.add(msg);
			messageList.notify();
		}
		return 0;
	}

	/**
	 * Copies byte by byte; the caller must make sure both ranges fit, or an index exception is
	 * thrown. Always returns 0.
	 */
	private int cpArray(byte[] src , int offset1 , byte[] det , int offset2 , int srcLen)
	{
		int i = 0;
		for (i = 0; i < srcLen ; i++){
			det[offset2+i] = src[offset1 + i];
		}
		return 0;
	}
	public void addNetListener(INetCallback iNetCallback){
		if (iNetCallback != null){
			mINetCallbackList.add(iNetCallback);
		}
	}
	public void rmNetListener(INetCallback iNetCallback){
		if (iNetCallback != null){
			mINetCallbackList.remove(iNetCallback);
		}
	}
	/**
	 * Called with -1 when the link drops and with 0 when a register reply matches. Listeners run
	 * on the calling thread.
	 */
	private void onNetStatusChange(int status){
		int i = 0;
		for (i = 0; i < mINetCallbackList.size(); i ++){
			mINetCallbackList.get(i).onNetStatus(status);
		}
	}
	/**
	 * 0 while a socket object exists and reports connected, otherwise -1.
	 */
	public int getConnectStatus(){
		if (mSocket != null && mSocket.isConnected()){
			return 0;
		}
		else
			return -1;
	}
	/**
	 * Builds a group message (JSON type 4) and queues it. Returns -1 with no socket, when more
	 * than 2000 items are pending, or on a JSON error. The callback later gets the matching reply
	 * with mSendStatus 0, or -1 after giveUpTime.
	 */
	public int broadcastMsg(String groupid , String text  , INetCallback callback){
		if (mSocket == null){
			Log.e("NetConnect", "mSocket == null");
			return -1;
		}
		
		if (mMessageListcpSize > 2000){
			Log.e("NetConnect", "broadcastMsg mMessageListcpSize =" + mMessageListcpSize);
			return -1;
		}
		
		String cid;
		long ct;
		ParamObject msg = new ParamObject();
		try {
			cid = getMsgId();
			ct = getMsgTime();
			
		
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("_cid", cid);
			jsonObject.put("_ct", ct);
			jsonObject.put("userid", mUid);
		
			if (groupid == null)
				groupid = "";
			jsonObject.put("groupid", groupid);
			jsonObject.put("type", 4);
			jsonObject.put("text", text);
			
			msg.mData = jsonObject.toString();
			msg.mCid = cid;
			msg.mCt = ct;
			msg.mType = MESSAGE_TYPE;
			msg.mCallback = callback;
		} catch (JSONException e) {
			Log.e("NetConnect", "JSONObject e=" + e.toString());
			return -1;
		}
		
		synchronized (messageList) {
			messageList.add(msg);
			messageList.notify();
		}

		return 0;
	}
	/**
	 * Same path as broadcastMsg but with JSON type 2 and no sender id or text.
	 */
	public int joinGroup(String groupid , INetCallback callback){

		Log.d("NetConnect", "socket joinGroup groupid=" +groupid );
		if (mSocket == null){
			Log.e("NetConnect", "mSocket == null");
			return -1;
		}
		
		if (mMessageListcpSize > 2000){
			Log.e("NetConnect", "joinGroup mMessageListcpSize =" + mMessageListcpSize);
			return -1;
		}
		
		String cid;
		long ct;
		ParamObject msg = new ParamObject();
		try {
			cid = getMsgId();
			ct = getMsgTime();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("_cid", cid);
			jsonObject.put("_ct", ct);
			if (groupid == null)
				groupid = "";
			jsonObject.put("groupid", groupid);
			jsonObject.put("type", 2);
			
			msg.mData = jsonObject.toString();
			msg.mCid = cid;
			msg.mCt = ct;
			msg.mType = MESSAGE_TYPE;
			msg.mCallback = callback;
		} catch (JSONException e) {
			Log.e("NetConnect", "JSONObject e=" + e.toString());
			return -1;
		}
		
		synchronized (messageList) {
			messageList.add(msg);
			messageList.notify();
		}

		return 0;
	}
	/**
	 * Direct message (JSON type 1) to uid, with a null text sent as an empty string.
	 */
	public int sendMsg(String uid ,  String msgStr , INetCallback callback){
		Log.d("NetConnect", "sendMsg msgStr=" +msgStr );
		if (mSocket == null){
			Log.e("NetConnect", "mSocket == null");
			return -1;
		}
		
		if (mMessageListcpSize > 2000){
			Log.e("NetConnect", "sendMsg mMessageListcpSize =" + mMessageListcpSize);
			return -1;
		}
		
		String cid;
		long ct;
		ParamObject msg = new ParamObject();
		try {
			cid = getMsgId();
			ct = getMsgTime();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("_cid", cid);
			jsonObject.put("_ct", ct);
			jsonObject.put("type", 1);
			jsonObject.put("userid", uid);
			if (msgStr == null)
				msgStr = "";
			jsonObject.put("text", msgStr);
			
			msg.mData = jsonObject.toString();
			msg.mCid = cid;
			msg.mCt = ct;
			msg.mType = MESSAGE_TYPE;
			msg.mCallback = callback;
		} catch (JSONException e) {
			Log.e("NetConnect", "JSONObject e=" + e.toString());
			return -1;
		}
		
		synchronized (messageList) {
			Log.d("NetConnect", "messageList.add");
			messageList.add(msg);
			messageList.notify();
		}

		return 0;
	}
	/**
	 * Queues an acknowledgement (JSON type 16) for a received message. _sid is the received id
	 * turned into a JSON number with Integer.valueOf, and _st and groupId are echoed when present.
	 * retMsg makes the sender write it once and remove it without waiting for a reply.
	 */
	private void msgReturn(ParamObject obj){

		JSONObject jsonObject = null;
		if (obj.mCid != null && obj.mCid != ""){
			try {
				jsonObject = new JSONObject();

				jsonObject.put("_sid",  Integer.valueOf(obj.mCid));
				jsonObject.put("type", 16);
				try {
					if (obj.mCt != 0){
						jsonObject.put("_st",  obj.mCt);
					}
				} catch (JSONException e) {
					Log.w("NetConnect", "msgRetur recObject.getString erro obj.mData1=" + obj.mData);
				}
			} catch (JSONException e) {
				Log.e("NetConnect", "msgRetur recObject.getString erro obj.mData=" + obj.mData);
				return;
			}
		}

		try {
			if (obj.groupId != null && obj.groupId != ""){
				jsonObject.put("groupId",  obj.groupId);
			}
		} catch (JSONException e1) {
			Log.w("NetConnect", "msgRetur get groupId erro=" + obj.mData);
		}
		
		if (mSocket == null){
			Log.e("NetConnect", "mSocket == null");
			return ;
		}
		
		ParamObject msg = new ParamObject();
		msg.mData = jsonObject.toString();
		msg.mType = MESSAGE_TYPE;
		msg.mCid = obj.mCid;
		msg.groupId = obj.groupId;
		msg.retMsg = true;
		if (jsonObject == null)
			Log.e("NetConnect", "jsonObject == null");
		 else{
			synchronized (messageList) {
				Log.d("NetConnect", "messageList.add22");
				messageList.add(msg);
				messageList.notify();
			}
		}
	}
	/**
	 * Every message with an id is acknowledged, even a repeat, because msgReturn runs before the
	 * repeat check. A repeat needs the same id and the same non-null group, so messages without a
	 * group always reach listeners.
	 */
	private void msgCallback(ParamObject obj){
		int i = 0;
		
		if (obj.mCid != null && obj.mCid != ""){
			msgReturn(obj);
			Iterator<ParamObject> paramList = mRecMsgList.iterator();  
			while(paramList.hasNext()){  
				ParamObject paramobj=paramList.next();
				if (paramobj.mCid != "" && paramobj.mCid != null){
					if (paramobj.mCid.equals(obj.mCid)){
						if (paramobj.groupId != "" && 
								paramobj.groupId != null &&
								paramobj.groupId.equals(obj.groupId))
						{
							Log.w("NetConnect" , "去掉重复消息 paramobj.mData=" + paramobj.mData);
							return;
						}
					}
				}
			} 
			
			mRecMsgList.add(obj);
		}
	
		Iterator<INetCallback> cbList = mINetCallbackList.iterator();  
		while(cbList.hasNext()){  
			INetCallback ic=cbList.next();
			ic.onMessage(obj);
		} 
		
		// Trimming keeps the history short: after a 31st entry, the 12 oldest are removed, leaving
		// 19.
		if (mRecMsgList.size() > 30){
			for (i = 0; i < 12; i++)
				mRecMsgList.remove(0);
		}
	}
	/**
	 * Runs on the handler thread for each frame. A reply to something this client sent ends at the
	 * matching pending item. Other frames are read as server messages by their typemsg field.
	 */
	private void onRecMsg(ParamObject obj){
		int typemsg = 0;
		int type = obj.mType;
		try {
			JSONObject recObject = null;
			if (type != NetConnect.PING_TYPE){
				recObject = new JSONObject(obj.mData);
			}

			synchronized (messageListcp) {
				Iterator<ParamObject> listcp = messageListcp.iterator();
				while (listcp.hasNext()) {
					ParamObject param = listcp.next();
					if (type == NetConnect.REGISTER_TYPE){
						if (param.mType == NetConnect.REGISTER_TYPE){
							// Only the first pending register entry is matched. With none pending,
							// the frame goes on to the typemsg handling below.
							onNetStatusChange(0);
							listcp.remove();
							mMessageListcpSize --;
							return;
						}
						continue;
					}
					else if (type == NetConnect.PING_TYPE ) {
						// a heartbeat reply clears the pending pings only
						if (param.mType != NetConnect.PING_TYPE){
							continue;
						}
						listcp.remove();
						mMessageListcpSize --;
						continue;
					}
					String saveId = param.mCid;
					try {
						// A JSON reply without _cid throws here and is logged once for each
						// pending message it is compared with.
						String cid =recObject.getString("_cid");
						// pending ping/register entries carry no id
						if (cid.equals(saveId)){
							if (param.mCallback != null){
								obj.mSendStatus = 0;
								param.mCallback.onMessage(obj);
							}
							listcp.remove();

							mMessageListcpSize --;
							return;
						}
					} catch (JSONException e) {
						Log.e("NetConnect", "json 1not exit _cid v="+ obj.mData);
					}
				}
			}

			if (type != NetConnect.PING_TYPE){
				try {
					typemsg = recObject.getInt("typemsg");
				} catch (JSONException e) {
					Log.w("NetConnect", "json not exit typemsg v="+ obj.mData);
					return;
				}
				// typemsg 1 and 4 carry an id, time, group and text and are acknowledged by
				// msgCallback. typemsg 3 carries no id, so it reaches listeners without an
				// acknowledgement or repeat check.
				if(typemsg == 1 ||  typemsg == 4){
					try {
						obj.mCid = recObject.getString("_sid");
					} catch (JSONException e) {
						Log.w("NetConnect", "json not exit _sid v="+ obj.mData);
						obj.mCid = null;
					}
					try {
						// _st is read as a string and parsed, so a non-numeric value throws and is
						// caught by the outer handler.
						obj.mCt = Long.valueOf(recObject.getString("_st"));
					} catch (JSONException e) {
					}
					try {
						obj.groupId = recObject.getString("groupId");
					} catch (JSONException e) {
					}
					try {
						obj.mData = recObject.getString("text");
					} catch (JSONException e) {
					}
					msgCallback(obj);
				}
				else if (typemsg == 3){
					obj.mCid = null;
					msgCallback(obj);
				}
				else{
					Log.w("NetConnect", "忽略的消息 typemsg=" + typemsg);
				}
			}
		} catch (Exception e1) {
			Log.e("NetConnect", "onRecMsg new JSONObject erro="+ e1.toString());
		}
	}


	/**
	 * One queued or received item. mSendStatus is 2 when waiting to be sent, 1 when sent and
	 * awaiting a reply, 0 on a matched reply and -1 on timeout. giveUpTime is in seconds.
	 */
	public class ParamObject {
		public String mCid = null;
		public long mCt = 0;
		public int mType = 0;
		public String mData = null;
		public INetCallback mCallback = null;
		public long giveUpTime = 60;
		public int mSendStatus = 2;
		public boolean retMsg = false;
		public String groupId = null;

		public ParamObject() {
		}
		public ParamObject(int type , String data) {
			mType = type;
			mData = data;
		}
	}

	/**
	 * Its no-argument constructor binds it to the looper of the thread that creates the singleton.
	 */
	private class MHandler extends Handler {

		public MHandler() {
		}

		@Override
		public void handleMessage( Message msg) 
		{	

			if (msg.what == MESSAGE_TYPE){

				Bundle bundle = msg.getData();
				int type = bundle.getInt("mType");
				String str = bundle.getString("mValue");
				
				ParamObject po = new ParamObject(type , str);
				onRecMsg(po);
			}
		}
	}

	/**
	 * The single sender thread started by init. Its two fields are not read by run.
	 */
	private class SendMsgRunnable implements Runnable {
		private int msgType = 0;
		private String msgStr = null;

		public SendMsgRunnable() {

		}
		/**
		 * Each notify on messageList wakes this loop, and items queued while it was busy are taken
		 * without waiting. It moves every queued item into messageListcp and then walks that list. Until registration succeeds, only REGISTER
		 * frames go out. Items stay in messageListcp until a reply matches them or checkTimeOutMsg
		 * drops them. The exception is ack frames (retMsg), which are sent once and removed.
		 */
		public void run() {
			for (;;) {
				synchronized (messageList) {
					try {
						if (messageList.isEmpty())
							messageList.wait();
					} catch (Exception e) {
						// An interrupt while waiting ends this thread.
						return;
					}
					Iterator<ParamObject> list = messageList.iterator();
					while (list.hasNext()) {
						ParamObject msg = list.next();
						synchronized (messageListcp) {
							messageListcp.add(msg);
						}
						list.remove();
					}
				}
				synchronized (messageListcp) {
					// Refreshes the backlog count that the public send methods check.
					mMessageListcpSize = messageListcp.size();
					Iterator<ParamObject> listcp = messageListcp.iterator();
					
					
					while (listcp.hasNext()){
						ParamObject msg = listcp.next();
						if (mDoNetStatus == REGISTED){
							if (msg.retMsg){
								doSendMsg(msg.mData  , msg.mType);
								mMessageListcpSize --;
								listcp.remove();
							}
							else if (msg.mSendStatus == 2){
								// Marked before the write so a later pass does not send it again
								// while its reply is pending.
								msg.mSendStatus = 1;
								doSendMsg(msg.mData  , msg.mType);
							}
							else {
								Log.d("NetConnect" , "msg.mSendStatus=" + msg.mSendStatus
										+ " msg.mData=" + msg.mData + " msg.mType=" + msg.mType);
							}
						}
						else {
							if (msg.mType == REGISTER_TYPE){
								if (msg.mSendStatus == 2){
									msg.mSendStatus = 1;
									doSendMsg(msg.mData  , msg.mType);
								}
								else {
									Log.d("NetConnect" , "msg.waitReturn2=" + msg.mSendStatus + " msg.mData=" + msg.mData);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * hadTryTime counts ticks since data was last read, and TOTAL_TRY_TIME is the number of silent
	 * ticks allowed.
	 */
	public class HeartCheckRun implements Runnable {
		private int TIME_OUT = 4000;
		private String msgStr;
		private int TOTAL_TRY_TIME = 3;
		private int hadTryTime = 0;

		public void reset(){
			hadTryTime = 0;
		}
		/**
		 * Ticks every 4 s. If three ticks pass with no data read, the socket is closed and
		 * connect() is called again; reset() is called on every read. Otherwise a ping is queued
		 * when registered. A silent link is therefore dropped after about 12 s. The loop ends after
		 * destInit.
		 */
		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						if (mHeartCheckRun != this){
							return;
						}
						if (TOTAL_TRY_TIME <= hadTryTime) {
							Log.d("NetConnect", "time out hadTryTime=" + hadTryTime);
							// Closing the stream and socket makes the reader's blocked read throw,
							// so the old reader ends before connect starts a new one.
							if (mSocket != null) {
								mInputStream.close();
								mInputStream = null;
								mSocket.close();
								mSocket = null;
							}
							hadTryTime = 0;
							// Marks the gap until the new reader sets SOCKET_CONNECTED; pings stop
							// because the state is no longer REGISTED.
							mDoNetStatus = SOCKET_CONNECTING;
							resetListMsg();
							connect(ip , port);
						}
						else {
							if (mDoNetStatus == REGISTED){
								ping();
							}
							checkTimeOutMsg();
							hadTryTime++;
						}
						Thread.sleep(TIME_OUT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
