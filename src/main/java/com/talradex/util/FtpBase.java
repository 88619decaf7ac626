package com.talradex.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * <pre>
 * 기능 : FTP 기본 베이스 클래스 ( 하위 클래스에서 상속받아 사용 )
 */

public class FtpBase {
	
	/**
	 * This is static, so a PASV request on one instance is visible to every instance.
	 */
	protected static boolean isPasv = false;                          //'true = Mode가 PASV'인 상태
	/**
	 * This is static and shared. The passive methods treat an empty value as no reply to use and
	 * clear it after parsing, so each stored reply serves one transfer.
	 */
	protected static String pasvInfo = "";                          //PASV Mode의 서버 응답 정보
	private Thread acptListenThread;                                 //클라이언트 접속 대기 쓰레드
	private AcptListener acptListener;                               //클라이언트 접속 대기 클래스
	private Socket baseSocket;                                       //FTP 기본 통신용 소켓
	private PrintWriter reqWriter;                                   //FTP 명령 요청용 출력 스트림
	private Thread resListenThread;                                          //FTP 명령의 응답 수신용 리스너 쓰레드
	private ResListener resListener;                                 //FTP 명령의 응답 수신용 리스너 클래스
	private BufferedReader resReader;                                //FTP 명령 응답용 입력 스트림
	private final String SVRADDR;                                             //FTP 서버 주소
	private final int SVRPORT;                                                //FTP 서버 포트번호
	private final String LOGINID;                                     //FTP 로그인 아이디
	private final String LOGINPW;                                     //FTP 로그인 비밀번호
	
	// 기본 생성자
	protected FtpBase(String addr, int port, String usr,String pwd){
		this.SVRADDR = addr;
		this.SVRPORT = port;
		this.LOGINID = usr;
		this.LOGINPW = pwd;
	}
	
	// 이하 메소드
	
	/**
	 * <pre>
	 * 기능  : FTP 서버 접속 ( 기본 소켓 생성, 입출력 스트림 생성, ResListener 쓰레드 동작, FTP Login 명령 실행 )
	 */
	protected void openSvr(){
		// Each piece is created only when missing, so a second call reuses the open connection,
		// and the fields nulled by closeSvr let the next call rebuild it. Failures are printed and
		// never reach the caller.
		try{
			if(this.baseSocket == null || !this.baseSocket.isConnected())
				this.baseSocket = new Socket(this.SVRADDR,this.SVRPORT);
			if(this.reqWriter == null)
				this.reqWriter = new PrintWriter(this.baseSocket.getOutputStream());
			if(this.resReader == null)
				this.resReader = new BufferedReader(new InputStreamReader(this.baseSocket.getInputStream()));
			// The listener is started before USER and PASS are sent.
			this.getSvrMsgs(); //서버메세지 수신 쓰레드 동작
			this.loginSvr(); //FTP 로그인 정보 전송
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 서버 리스너 쓰레드 생성 및 동작
	 */
	private void getSvrMsgs() throws Exception{
		if(this.resListener == null)
			this.resListener = new ResListener(this.resReader);
		if(this.resListenThread == null)
			this.resListenThread = new Thread(this.resListener);
		if(!this.resListenThread.isAlive())
			this.resListenThread.start();
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 로그인 환경 설정 명령
	 * 설명  : FTP 로그인 설정 명령을 FTP 서버에 전송한다.
	 */
	private void loginSvr() throws Exception{
		this.reqWriter.println("USER " + this.LOGINID);
		this.reqWriter.flush();
		this.reqWriter.println("PASS " + this.LOGINPW);
		this.reqWriter.flush();
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 서버 접속 해제 명령
	 * 설명  : FTP 서버 로그아웃 명령을 FTP 서버에 전송한다.
	 *        FTP 동작 완료 시 서버와의 연결 해제 용이
	 */
	private void logoutSvr() throws Exception{
		this.reqWriter.println("QUIT ");
		this.reqWriter.flush();
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 서버 접속 종료 ( 이전 생성된 쓰레드, 소켓, 스트림 해제 )
	 */
	protected void closeSvr(){
		// QUIT goes out while the writer is still open. One try covers every step, so an exception
		// leaves the later resources unreleased.
		try{
			this.logoutSvr();
			if(this.resListener != null)
				this.resListener.stop();
			if(this.resListenThread != null)
				this.resListenThread = null;
			if(this.resListener != null)
				this.resListener = null;
			if(this.resReader != null)
				this.resReader.close();
			if(this.resReader != null)
				this.resReader = null;
			if(this.reqWriter != null)
				this.reqWriter.close();
			if(this.reqWriter != null)
				this.reqWriter = null;
			if(this.baseSocket != null && this.baseSocket.isConnected())
				this.baseSocket.close();
			if(this.baseSocket != null)
				this.baseSocket = null;
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 통신 방식을 변경한다. ( Active / Passive / ASCII / Binary )
	 * 설명  : Active, Passive / ASCII, Binary 를 변경한다.
	 * 파라미터 : type - 방식 변경 FTP 명령 ( TYPE I / TYPE A / PASV ) 
	 */
	protected void cmdChgMode(String type){
		try{
			if(type.equals("PASV"))
				this.isPasv = true;
			this.reqWriter.println(type);
			this.reqWriter.flush();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 명령을 전송한다. ( 같은 명령으로 기능이 중복되므로 최대한 사용을 자제한다. )
	 * 설명  : 전달받은 FTP 명령을 그대로 서버에 전송한다.
	 * 파라미터 : type - 전송할 FTP 명령 ( FEAT / SYST 등 )
	 */
	protected void sendFtpCmd(String type){
		try{
			this.reqWriter.println(type);
			this.reqWriter.flush();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 디렉토리 변경
	 * 설명  : FTP 서버의 작업 디렉토리를 변경한다.
	 * 파라미터 : path - 변경할 작업 디렉토리 ( 폴더 경로 )
	 */
	protected void cmdChgPath(String path){
		try{
			this.reqWriter.println("CWD " + path);
			this.reqWriter.flush();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 디렉토리 목록 취득
	 * 설명  : FTP 서버의 작업 디렉토리 목록을 취득한다.
	 */
	protected void cmdGetPath(){
		try{
			byte[] buff = new byte[1024];
			int dataLength = 0;
			Socket dataSocket = this.openDataSvr("LIST");
			if(dataSocket != null){
				BufferedInputStream buffInputStream = new BufferedInputStream(dataSocket.getInputStream());
				while (true) {
					// Chunks are logged as they arrive, so one listing line can be split across
					// two log entries.
					dataLength = buffInputStream.read(buff);
					if (dataLength <= 0)
						break;
					CommonUtil.printLog("INFO","[FTP] cmdGetPath : "+new String(buff,0,dataLength));
				}
				
				dataSocket.close();
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
	}
	
	/**
	 * <pre>
	 * 기능  : 파일 전송
	 * 설명  : FTP 서버에 파일을 전송한다.
	 *       : Active 기준
	 * 파라미터 : filePath, fileName - 업로드할 파일의 (로컬) 경로, 서버에 저장할 이름
	 */
	public boolean cmdSetFile(String filePath, String fileName){
		boolean isUpload = false;
		byte[] buff = new byte[1024];
		int dataLength = 0;
		
		try{
			// The local file is opened before PORT and STOR are sent, so a missing file fails
			// without touching the server.
			FileInputStream fileInStream = new FileInputStream(filePath);
			Socket dataSocket = this.openDataSvr("STOR "+fileName);
			
			CommonUtil.printLog("INFO","[FTP] openDataSvr.isNull : "+(dataSocket == null));
			
			if(dataSocket != null){
				OutputStream outStream = dataSocket.getOutputStream();
				while(true){
					dataLength = fileInStream.read(buff);
					if(dataLength <= 0)
						break;
					outStream.write(buff,0,dataLength);
				}
				
				dataSocket.close();
				// A true result only means every byte was written and the socket closed; the
				// server's reply to STOR is not checked.
				isUpload = true;
			}
			fileInStream.close();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return isUpload;
	}
	
	/**
	 * <pre>
	 * 기능  : FTP 디렉토리 목록 취득
	 * 설명  : FTP 서버의 작업 디렉토리 목록을 취득한다.
	 *       : Passive 기준
	 */
	protected void cmdPasvGetPath(){
		try{
			if(!this.pasvInfo.equals("")){
				// The stored reply is cleared right after parsing, so it is never reused for a
				// second transfer.
				int dataPort = this.getServerPort(this.pasvInfo);
				this.pasvInfo = "";
			
				this.reqWriter.println("LIST");
				this.reqWriter.flush();
				
				Thread.sleep(200);
				
				// The data connection goes to SVRADDR with the parsed port; the host part of the
				// reply is not used.
				Socket dataSocket = new Socket(this.SVRADDR,dataPort);
				byte[] buff = new byte[1024];
				
				if(dataSocket != null){
					BufferedInputStream buffInputStream = new BufferedInputStream(dataSocket.getInputStream());
					while (true) {
						int dataLength = buffInputStream.read(buff);
						if (dataLength <= 0)
							break;
						CommonUtil.printLog("INFO","[FTP] cmdGetPath : "+new String(buff,0,dataLength));
					}
					
					dataSocket.close();
				}
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
	}
	
	/**
	 * <pre>
	 * 기능  : 파일 전송
	 * 설명  : FTP 서버에 파일을 전송한다.
	 *       : Passive 기준
	 * 파라미터 : filePath, fileName - 업로드할 파일의 (로컬) 경로, 서버에 저장할 이름
	 */
	public boolean cmdPasvSetFile(String filePath, String fileName){
		boolean isUpload = false;
		byte[] buff = new byte[256];
		int tq = 0;
		
		try{
			if(this.pasvInfo.equals("")){
				isUpload = false;
			}else{
				int dataPort = this.getServerPort(this.pasvInfo);
				this.pasvInfo = "";
			
				this.reqWriter.println("STOR "+fileName);
				this.reqWriter.flush();
				
				// Nothing waits for the server's reply to STOR; this constant pause is the only
				// delay before connecting.
				Thread.sleep(200);
				
				FileInputStream fileInStream = new FileInputStream(filePath);
				Socket dataSocket = new Socket(this.SVRADDR,dataPort);
			
				int dataLength = 0;
				if(dataSocket != null){
					OutputStream outStream = dataSocket.getOutputStream();
					while(true){
						dataLength = fileInStream.read(buff);
						if(dataLength <= 0)
							break;
						
						tq += dataLength;
						outStream.write(buff,0,dataLength);
						// The 20 ms pause after each 256-byte chunk caps the upload near 12.8
						// KB/s. A 1 MiB file takes 4096 chunks, so at least about 82 s of sleep.
						Thread.sleep(20);
					}
					
					outStream.flush();
					dataSocket.close();
					isUpload = true;
				}else{
					CommonUtil.printLog("INFO","[FTP] openDataSvr.isNull : "+(dataSocket == null));
				}
				
				fileInStream.close();
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return isUpload;
	}
	
	/**
	 * <pre>
	 * 기능  : 데이터 전송용 소켓 생성
	 * 설명  : PORT 명령으로 데이터 연결을 요청하고 서버의 접속을 기다린다.
	 *       : Active 기준
	 * 파라미터 : cmd - 데이터 연결로 처리할 FTP 명령 ( LIST / STOR 등 )
	 */
	private Socket openDataSvr(String cmd) throws Exception{
		String requestCmd = "";
		// Port 0 lets the system pick any free port, and the backlog of 1 matches the single
		// expected data connection.
		ServerSocket svrAcceptSocket = new ServerSocket(0,1);
		
		requestCmd += "PORT ";
		requestCmd += NetworkUtil.localIpAddress.replace(".", ",");
		requestCmd += ",";
		// The port is split into high and low bytes, so 5000 is sent as 19,136 (19 * 256 + 136).
		requestCmd += (svrAcceptSocket.getLocalPort()/256)&0xff;
		requestCmd += ",";
		requestCmd += svrAcceptSocket.getLocalPort()&0xff;
		requestCmd += "\r";
	
		CommonUtil.printLog("INFO","[FTP] openDataSvr CMD : "+requestCmd+" : "+svrAcceptSocket.getLocalPort());
		
		// The accept thread starts before PORT is sent, so it is already waiting when the server
		// connects.
		this.acptListener = new AcptListener(svrAcceptSocket);
		this.acptListenThread = new Thread(this.acptListener);
		this.acptListenThread.start();
		
		this.reqWriter.println(requestCmd);
		this.reqWriter.flush();
		
		Thread.sleep(200);
		this.reqWriter.println(cmd);
		this.reqWriter.flush();
		
		//데이터 서버 접속을 1초 간격으로 최대 10회 대기
		for(int i=0;i<10;i++){
			CommonUtil.printLog("INFO","[FTP] openDataSvr WAIT : "+(i+1)+"Turn");
			if(this.acptListener.getDataSocket() != null)
				break;
			Thread.sleep(1000);
		}
		
		// This is null when the server did not connect during the roughly 10 s of one-second
		// polling above, and callers then skip the transfer.
		Socket acceptSocket = this.acptListener.getDataSocket();
		
		// The listener thread and the server socket are shut down whether or not a connection
		// arrived. The accepted socket goes back to the caller, which closes it.
		if(this.acptListener != null)
			this.acptListener.exit();
		if(this.acptListenThread != null && this.acptListenThread.isAlive())
			this.acptListenThread.stop();
		if(this.acptListenThread != null)
			this.acptListenThread = null;
		if(this.acptListener != null)
			this.acptListener = null;
		if(svrAcceptSocket != null && !svrAcceptSocket.isClosed())
			svrAcceptSocket.close();
		
		return acceptSocket;
	}
	
	/**
	 * <pre>
	 * 기능  : Passive 데이터 전송용 포트 계산
	 * 설명  : PASV 응답 정보에서 데이터 연결 포트번호를 구한다.
	 *       : Passive 기준
	 * 파라미터 : addrStr - PASV 응답 정보 ( h1,h2,h3,h4,p1,p2 형식 )
	 */
	private int getServerPort(String addrStr){
		// The result is -1 when the reply has fewer than six comma-separated fields or a field is
		// not numeric.
		int port = -1;
		
		try{
			CommonUtil.printLog("INFO","[FTP] getServerPort.addrStr : "+addrStr);
			String[] addrArr = new String[6];
			StringTokenizer strToken = new StringTokenizer(addrStr,",");
			
			for(int i=0;i<6;i++)
				addrArr[i] = strToken.nextToken();
			
			String portStr = "";
			int portLen = 0;
			// Only the first three characters of the last field are kept, and only their digits,
			// so trailing text is dropped: "136)." becomes "136".
			if(addrArr[5].length() < 3)
				portLen = addrArr[5].length();
			else
				portLen = 3;
			
			for(int i=0;i<portLen;i++){ //앞 3자리 중 숫자만 취득
				if(Character.isDigit(addrArr[5].charAt(i)))
					portStr += addrArr[5].charAt(i);
			}
			addrArr[5] = portStr;

			// p1 * 256 + p2, so "19,136" gives 5000.
			port = (Integer.parseInt(addrArr[4]) << 8) + Integer.parseInt(addrArr[5]);
			CommonUtil.printLog("INFO","[FTP] getServerPort.port : "+port);
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return port;
	}
	
}
