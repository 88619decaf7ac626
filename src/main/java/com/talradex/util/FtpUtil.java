package com.talradex.util;

/**
 * <pre>
 * 기능 : FTP 클래스
 * 설명 : FtpBase를 상속받아 사용
 */

public class FtpUtil extends FtpBase{
	
	// 기본 생성자
	public FtpUtil(){
		super("203.0.113.7",28,"FTP_USER_PLACEHOLDER","FTP_PASSWORD_PLACEHOLDER");
	}
	
	// 이하 메소드
	
	/**
	 * <pre>
	 * 기능  : FTP 명령 샘플 모음
	 * 설명  : FTP 명령어의 예제를 보여준다.
	 */
	public void ftpSample(){
		//서버 접속
		super.openSvr();
		
		super.cmdChgMode("TYPE I");
		super.cmdChgMode("TYPE A");
		
		super.sendFtpCmd("FEAT");
		super.sendFtpCmd("SYST");
		
		super.cmdChgPath("/path/path/path");
		super.cmdGetPath();
		
		// PASV is sent again before each passive call because each stored reply is used for one
		// transfer only.
		super.cmdChgMode("PASV");
		super.cmdPasvGetPath();
		
		// 이하는 예시
		super.cmdChgMode("PASV");
		super.cmdPasvSetFile("filePath","fileName");
		
		super.cmdSetFile("filePath","fileName");
		
		super.closeSvr();
	}
	
	/**
	 * <pre>
	 * 기능  : 파일 전송 명령 
	 * 설명  : FTP 명령 순서에 의하여 FtpBase로부터 기능 호출( 간단하게 하기 위한 개조 )
	 * 파라미터 : filePath, fileName - 보내는 파일의 경로, 이름 
	 */
	public boolean ftpPushFile(String filePath, String fileName){
		boolean isPushSuc = false;
		try{
			super.openSvr();
			
			// Binary mode sends the file bytes unchanged. Unlike the overload below, commands here
			// go out with no pauses between them.
			super.cmdChgMode("TYPE I");
			
			isPushSuc = super.cmdSetFile(filePath, fileName);
			
			super.closeSvr();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		return isPushSuc;
	}
	
	/**
	 * <pre>
	 * 기능  : 파일 전송 명령 
	 * 설명  : FTP 명령 순서에 의하여 FtpBase로부터 기능 호출( 간단하게 하기 위한 개조 )
	 * 파라미터 : filePath, ftpPath, fileName - 보내는 파일의 경로, 서버 작업 디렉토리, 이름 
	 */
	public boolean ftpPushFile(String filePath, String ftpPath, String fileName){
		boolean isPushSuc = false;
		try{
			super.openSvr();
			
			// Replies are handled on the listener thread, so these pauses are the only spacing
			// between commands.
			Thread.sleep(200);
			
			super.cmdChgMode("TYPE I");
			
			Thread.sleep(200);
			
			super.cmdChgPath(ftpPath);
			
			Thread.sleep(200);
			
			isPushSuc = super.cmdSetFile(filePath, fileName);
			
			Thread.sleep(200);
			
			super.closeSvr();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		return isPushSuc;
	}
	
	/**
	 * <pre>
	 * 기능  : 파일 전송 명령 ( Passive )
	 * 설명  : FTP 명령 순서에 의하여 FtpBase로부터 기능 호출( 간단하게 하기 위한 개조 )
	 * 파라미터 : filePath, ftpPath, fileName - 보내는 파일의 경로, 서버 작업 디렉토리, 이름 
	 */
	public boolean ftpPassiveFile(String filePath, String ftpPath, String fileName){
		boolean isPushSuc = false;
		try{
			super.openSvr();
			
			Thread.sleep(200);
			
			super.cmdChgMode("TYPE I");
			
			Thread.sleep(200);
			
			super.cmdChgPath(ftpPath);
			
			Thread.sleep(200);
			
			super.cmdChgMode("PASV");
			
			// This longer wait lets the PASV reply be stored before cmdPasvSetFile reads it; if
			// pasvInfo is still empty, the upload returns false.
			Thread.sleep(2500);
			
			isPushSuc = super.cmdPasvSetFile(filePath, fileName);
			
			Thread.sleep(200);
			
			super.closeSvr();
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		return isPushSuc;
	}
	
}
