package com.talradex.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.TableInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

	public static String localIpAddress = "127.0.0.1";
	
	/** 접속 IP Address 확인 */
	public static void setLocalIpAddress() {
		try {
			String wlanAddr = "";
			String mnetAddr = "";
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();) {
				NetworkInterface netI = (NetworkInterface) enNetI.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						// A colon marks an IPv6 literal, so only IPv4 addresses pass. Interfaces
						// whose name contains "wlan" fill wlanAddr and all others fill mnetAddr,
						// each keeping only its first match.
						if (inetAddress.getHostAddress().toString().indexOf(":") < 0) {
							String addrName = netI.getName();
							if (addrName.indexOf("wlan") < 0) {
								if (mnetAddr.equals("")) mnetAddr = inetAddress.getHostAddress().toString();
							} else {
								if (wlanAddr.equals("")) wlanAddr = inetAddress.getHostAddress().toString();
							}
							CommonUtil.printLog("INFO", "[NetworkUtil] getLocalAddress name[" + addrName + "] localIpAddress[" + inetAddress.getHostAddress().toString() + "]");
						}
					}
				}
			}
			if (!wlanAddr.equals("")) localIpAddress = wlanAddr;
			else if(!mnetAddr.equals("")) localIpAddress = mnetAddr;
			CommonUtil.printLog("INFO", "[NetworkUtil] setLocalIpAddress localIpAddress[" + localIpAddress + "]");

		} catch (SocketException sEx) {
			CommonUtil.print(sEx);
		} catch (Exception ex) {
			CommonUtil.print(ex);
		}
	}
	
	/** 도메인 IP Address Repository 적재 */
	public void setDomainDbIp(String domain, String ipAddr) {
		try {
			int updateCnt = 0;
			// 작은따옴표 이스케이프 처리
			String whereStr = "DOMAIN='" + String.valueOf(domain).replace("'", "''") + "'";
			ContentValues cntValue = new ContentValues();
			cntValue.put("IPADDR", ipAddr);
			DataWarehouse.dbAdt.connectMng(true);
			// Any update count other than exactly 1 adds DOMAIN to the values and inserts a new
			// row, so a domain seen for the first time gets stored.
			updateCnt = DataWarehouse.dbAdt.dataUpdate("TBL_DOMAIN_MAP", cntValue, whereStr);
			if (updateCnt != 1) {
				cntValue.put("DOMAIN", domain);
				DataWarehouse.dbAdt.dataInsert("TBL_DOMAIN_MAP", cntValue);
			}
			DataWarehouse.dbAdt.connectMng(false);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	/** Repository에서 도메인에 매칭된 IP 반환 */
	public String getDomainDbIp(String domain) {
		String ipAddr = "";
		DataWarehouse.dbAdt.connectMng(true);
		// 작은따옴표 이스케이프 처리
		String whereStr = "DOMAIN='" + String.valueOf(domain).replace("'", "''") + "'";
		Cursor cursor;
		try {
			cursor = DataWarehouse.dbAdt.dataSelect("TBL_DOMAIN_MAP",
					TableInfo.TblDomains.COLS, whereStr, null);
			// Only a single matching row yields IPADDR; zero or several rows leave "" as the
			// result.
			if (cursor.getCount() == 1) {
				ipAddr = DBUtil.getString(cursor, "IPADDR");
			}
			cursor.close();
			DataWarehouse.dbAdt.connectMng(false);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return ipAddr;
	}

	/** 도메인에 매칭된 IP 반환 */
	public String getDomainToIp(String domain) {
		String ipAddr = "";
		DomainVO domainVO = new DomainVO(domain);
		DomainThread domainThread = new DomainThread(domainVO);
		try {
			CommonUtil.printLog("INFO",
					"[NetworkUtil] getDomainToIp [START] [" + domain + "]");
			domainThread.start();
			// Polls up to 100 times at 100 ms each, so the caller waits at most about 10 seconds
			// before giving up on the lookup.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(100);
				if (domainVO.isStop) break;
			}
			if (!domainVO.isStop) {
				// The overridden interrupt also sets the thread's isInterrupted flag, so a lookup
				// that finishes late does not write into domainVO.ipAddr.
				domainThread.interrupt();
			}
			// Only 4-byte IPv4 results are formatted. The & 0xFF turns a signed byte into 0-255,
			// so byte -64 becomes 192.
			if (domainVO.ipAddr != null && domainVO.ipAddr.length == 4) {
				ipAddr += (domainVO.ipAddr[0] & 0xFF) + ".";
				ipAddr += (domainVO.ipAddr[1] & 0xFF) + ".";
				ipAddr += (domainVO.ipAddr[2] & 0xFF) + ".";
				ipAddr += (domainVO.ipAddr[3] & 0xFF) + "";
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		} finally {
			if (ipAddr.split("[.]").length != 4) ipAddr = "127.0.0.1";
		}
		CommonUtil.printLog("INFO", "[NetworkUtil] getDomainToIp ["
				+ domain + "]->[" + ipAddr + "]");
		return ipAddr;
	}

	/**
	 * Holds the domain to resolve and the outcome; isStop turns true once the lookup ends, whether
	 * it succeeded or failed.
	 */
	class DomainVO {
		private String domain = "";
		private byte[] ipAddr = null;
		private boolean isStop = false;

		private DomainVO(String domain) {
			this.domain = domain;
		}
	}

	class DomainThread extends Thread {
		private DomainVO domainVO;
		private boolean isInterrupted = false;

		private DomainThread(DomainVO domainVO) {
			this.domainVO = domainVO;
		}

		public void run() {
			try {
				super.run();
				// getByName blocks during the lookup. The finally block sets isStop even when it
				// throws, so the polling loop can stop early.
				InetAddress ip = InetAddress.getByName(domainVO.domain);
				if (!this.isInterrupted) domainVO.ipAddr = ip.getAddress();
			} catch (Exception e) {
				CommonUtil.print(e);
			} finally {
				domainVO.isStop = true;
			}
		}

		public void interrupt() {
			super.interrupt();
			this.isInterrupted = true;
		}
	}

}
