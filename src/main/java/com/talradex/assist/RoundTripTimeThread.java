/*
 * Measures network quality by sending UDP probes to the registration server and timing the echoes
 * that come back. The main loop sends 50 probes 20 ms apart, each carrying the current key and its
 * send time. It waits one second, increases the key, and rates the echoes collected. A separate
 * receiver thread, started in the constructor, reads replies from the same socket. It records
 * round-trip times only for replies that carry the current key, adding them to diffArr, which the
 * sender reads and clears. A rating of 0 (best) to 3 (bad) is sent to the dialpad or the call
 * screen only when it changes.
 */
package com.talradex.assist;

import com.talradex.c.SIPControl;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RoundTripTimeThread extends Thread {
    /**
     * Shared by the sending loop and the receiver thread; interrupt closes it to end both.
     */
    private DatagramSocket udpSocket = null;
    /**
     * The receiver reads the key back from the first six characters, so the scheme works only
     * while the key has six digits.
     */
    private int rttDataKey = 100000; //데이터를 변별하기 위한 키. 전송 묶음마다 1씩 증가
    private int networkState = -1; //0(최상) ~ 3(나쁨) 까지 (-1은 초기값)
    /**
     * Round-trip times in milliseconds for the current key, added by the receiver and read and
     * cleared by sendRttData.
     */
    private ArrayList<Long> diffArr = null;
    
    private boolean isDialPad = true;
    
    /**
     * Checked by both loops; set by the overridden interrupt.
     */
    private boolean isInterrupted = false;
    
    public RoundTripTimeThread(boolean isDialPad) {
        try {
            CommonUtil.printLog("INFO", "[RoundTripTimeThread] start!!");
            //isDialPad가 true면 다이얼패드에, false면 콜 화면에 네트워크 상태를 알림
            this.isDialPad = isDialPad;
            
            // If creating the socket fails, the error is only logged and the receiver thread is
            // not started.
            udpSocket = new DatagramSocket();
            diffArr = new ArrayList<Long>();
            
            (new RttRecvThread()).start();
        } catch(Exception e) {
            CommonUtil.print(e);
        }
    }
    
    @Override
    public void run() {
        super.run();
        
        long sendTime = 0;
        DatagramPacket sendPacket = null;
        ByteBuffer sendData = null;
        
        InetAddress addr = null;
        try {
            // The server address is resolved once; if that fails, the thread ends without sending
            // anything.
            addr = InetAddress.getByName(FixValue.IFLIB_REG_SVR_IP);
        } catch (Exception e) {
            CommonUtil.print(e);
            return;
        }
        
        while(true) {
            try {
                if(isInterrupted)
                {
                    break;
                }
                
                for(int i=0; i<50; i++) {
                    // The payload is the key, "KEY" and the send time in milliseconds, and the
                    // unused part of the 32 bytes stays zero.
                    sendData = ByteBuffer.allocate(32);
                    sendTime = System.currentTimeMillis();
                    sendData.put((rttDataKey+"KEY"+sendTime).getBytes());
                    sendPacket = new DatagramPacket(sendData.array(), sendData.array().length, addr, 4617);
                    udpSocket.send(sendPacket);
                    
                    //20ms단위로 50번 시행
                    sleep(20L);
                }
                
                // The one-second wait lets late echoes still count. After the key increases, any
                // reply with the old key is ignored.
                sleep(1000L);
                rttDataKey++;
                sendRttData();
                
            } catch (Exception e) {
                try {
                    // A send failure skips rating this round and retries after one second with the
                    // same key.
                    sleep(1000L);
                } catch (Exception ie) { /* no message */ }
            }
        }
    }
    
    @Override
    public void interrupt() {
        CommonUtil.printLog("INFO", "[RoundTripTimeThread] stop!!");
        // The flag is set before the socket closes, so the receiver's blocked receive fails and
        // its loop sees the flag and exits.
        isInterrupted = true;
        if(udpSocket != null) {
            udpSocket.close();
        }
        super.interrupt();
    }

    public void sendRttData() {
        try {
            // With no replies the divisor is 1 and the average 0. The rating still ends up 3,
            // because the count of 1 is below 46.
            int recvCnt = diffArr.size()==0 ? 1 : diffArr.size();//0으로 나누지 않도록 최소 1
            int recvAvg = 0;
            
            if(diffArr.size()!=0)
            {
                for(int i=0; i<recvCnt; i++) {
                    recvAvg += diffArr.get(i);
                }
            }
            
            diffArr.clear();
            
            recvAvg /= recvCnt;
            
            //50회 전송 중 수신수가 50이고 recvAvg(평균시간)이 100ms 이내 이면 BEST
            //50회 전송 중 수신수가 49이고, recvAvg(평균시간)이 300ms 이내 이면 GOOD
            //50회 전송 중 수신수가 46 이상이고, recvAvg(평균시간)이 1000ms 이내 이면 NORMAL
            //나머지는 BAD
            int state = 3;
            // Examples: 50 replies averaging 80 ms give 0, 49 averaging 250 ms give 1, 48
            // averaging 500 ms give 2, and 49 averaging 400 ms also give 2.
            if(recvCnt==50 && recvAvg < 100) {
                state = 0;
            } else if(recvCnt==49 && recvAvg < 300) {
                state = 1;
            } else if(recvCnt > 45 && recvAvg < 1000) {
                state = 2;
            }
            
            // Nothing is sent while the rating stays the same. The first round always sends,
            // because the field starts at -1.
            if(networkState!=state) {
                networkState = state;
                
                if(isDialPad && DataWarehouse.dialpadHandler!=null) {
                    DataWarehouse.dialpadHandler.obtainMessage(2054, networkState, networkState).sendToTarget();
                } else if(!isDialPad && DataWarehouse.callScreenActHandler!=null && DataWarehouse.voLine[0].getCallState() != SIPControl.CALL_CONNECT) {
                    DataWarehouse.callScreenActHandler.obtainMessage(2000, 2036, state).sendToTarget();
                }
            }
        } catch(Exception e) {
            CommonUtil.print(e);
        }
    }
    
    private class RttRecvThread extends Thread {
        @Override
        public void run() {
            super.run();
            
            boolean isErr = false;
            DatagramPacket recvPacket = null;
            
            try {
                while (!isInterrupted) {
                    // A new zeroed buffer each time keeps bytes from an earlier reply out of this
                    // one.
                    byte[] recvByte = new byte[32];
                    recvPacket = new DatagramPacket(recvByte, recvByte.length);
                    
                    try {
                        udpSocket.receive(recvPacket);
                        isErr = false;
                    } catch(Exception e1) {
                        //수신 실패 시 1초 대기
                        isErr = true;
                    }
                    
                    // After a failed receive the loop waits one second. Parsing the all-zero
                    // buffer then fails quietly, so nothing is recorded.
                    if(isErr) {
                        try {
                            sleep(1000L);
                        } catch(Exception e2) { /* no message */ }
                    }
                    
                    try {
                        String recvData = new String(recvByte);
                        
                        //이전 정상 교환 PACKET INDEX 데이터 인가를 확인
                        try {
                            // Six digits, then "KEY", then the time. Example: "100000KEY" followed
                            // by a send time matches only while rttDataKey is 100000.
                            if (recvData.substring(6, 9).equals("KEY")
                                    && Integer.parseInt(recvData.substring(0, 6)) == rttDataKey) {
                                
                                // trim removes the zero padding, since zero characters count as
                                // whitespace for String.trim. The difference is the round trip in
                                // ms on this device's clock.
                                diffArr.add((System.currentTimeMillis() - Long.parseLong(recvData.substring(9).trim())));
                            }                  
                        } catch (Exception e) { /* no message */}
                    } catch (Exception e) { /* no message */}
                }
            } catch(Exception e) {
                CommonUtil.print(e);
            }
        }
    }
}
