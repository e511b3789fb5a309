/*
 * Sends one UDP datagram holding the message on its own thread, then closes the socket. The socket
 * is bound to the same port it sends to. The destination address comes from a system property and
 * falls back to the limited broadcast address 255.255.255.255.
 */
package com.soldevex.core.socket.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP Broadcast thread handler
 */
public class UdpClient extends Thread {
	
	private int port;
	private int maxDataPacketLen;
	private String msg;
	
	public UdpClient(int port,int maxDataPacketLen,String msg){
		super("UdpClientThread");
		this.port = port;
		this.maxDataPacketLen = maxDataPacketLen;
		this.msg = msg;
	}
	
	@Override
	public void run() {
		DatagramSocket socket = null;
		DatagramPacket packet = null;
		
		try {
			byte[] buffer = new byte[maxDataPacketLen];
			socket = new DatagramSocket(this.port);
			
			packet = new DatagramPacket(buffer, maxDataPacketLen);

			// setData swaps in the message bytes (default charset), so the buffer sized by
			// maxDataPacketLen is not what gets sent, and the message length is not capped by it.
			byte[] data = msg.getBytes();
			packet.setData(data);
			packet.setLength(data.length);
			packet.setPort(port);
			
			packet.setAddress(InetAddress.getByName(System.getProperty("com.soldevex.core.socket.udp.address", "255.255.255.255")));
			
		}catch (java.lang.RuntimeException runtime){
        	runtime.printStackTrace();
        }catch(OutOfMemoryError ex){
        	ex.printStackTrace();
        }catch (Exception e) {
        	e.printStackTrace();
        }

		try {
			socket.send(packet);
			sleep(20);
		}catch(OutOfMemoryError ex){
        }catch (Exception e) {
        }
		
		try {
			socket.close();
		}catch(OutOfMemoryError ex){
        }catch (Exception e) {
        }
	}
}
