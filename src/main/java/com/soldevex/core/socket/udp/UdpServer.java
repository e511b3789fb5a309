/*
 * Listens on a UDP port on its own thread and hands each non-empty datagram to the SocketHandler
 * along with the sender's IP as text. It broadcasts the start action once the socket is bound and
 * then loops until an exception ends it. On that exception it broadcasts an error action whose
 * "msg" extra holds the exception message, closes the socket, and broadcasts the stop action.
 */
package com.soldevex.core.socket.udp;

import android.content.Context;

import com.soldevex.core.socket.SocketData;
import com.soldevex.core.socket.SocketHandler;
import com.soldevex.core.util.ContextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP Broadcast thread handler
 */
public class UdpServer extends Thread {
	private Context context;
	private int port;
	private int maxDataPacketLen;
	private String start;
	private String stop;
	private SocketHandler handler;
	private int protocol;
	
	public UdpServer(Context context,int protocol,int port,int maxDataPacketLen,String start,String stop,SocketHandler handler){
		super("UdpServerThread");
		this.context = context;
		this.port = port;
	    this.maxDataPacketLen = maxDataPacketLen;
	    this.start = start;
	    this.stop = stop;
	    this.handler = handler;
	    this.protocol = protocol;
	}
	
	@Override
	public void run() {
		DatagramSocket socket = null;
		try{
			byte[] data = new byte[maxDataPacketLen]; 
			socket = new DatagramSocket(this.port);
			// One packet and one buffer serve every receive. receive resets the packet length to
			// each datagram's size, so only the first getLength bytes of data belong to the
			// current message.
			DatagramPacket packet = new DatagramPacket(data, data.length);
			
			ContextUtils.broadcast(context, start, null, null);
			while(true){
				InetAddress addr = null;
				socket.receive(packet);
				if(packet!=null&&packet.getAddress()!=null){
					addr = packet.getAddress();
					String ip = addr.toString().trim().replaceAll("/", "");
					if(packet.getLength()>0){
						// The length tells SocketData how many bytes of the reused buffer belong
						// to this datagram.
						SocketData sd = new SocketData(protocol,data,packet.getLength());
						this.handler.received(null, ip, sd);
					}
				}
				// An interrupt during this sleep throws InterruptedException, which the generic
				// catch turns into the error broadcast, and that ends the loop.
				Thread.sleep(20);
			}
		}catch (java.lang.RuntimeException runtime){
        	ContextUtils.broadcast(context, "com.soldevex.core.socket.udp.error", "msg", runtime.getMessage());
        }catch(OutOfMemoryError ex){
        	ContextUtils.broadcast(context, "com.soldevex.core.socket.udp.error", "msg", ex.getMessage());
        }catch (Exception ex) {
        	ContextUtils.broadcast(context, "com.soldevex.core.socket.udp.error", "msg", ex.getMessage());
        }
        if(socket!=null){
        	socket.close();
        }
        ContextUtils.broadcast(context, stop, null, null);
	}
}
